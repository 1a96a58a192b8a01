/*
 * Displays the sequence itself as a DNA line at z position 0, between the rows above and below it,
 * colored with the SEQUENCE token.
 */
package org.taldavik.modules.seqviewer.lines;

import org.taldavik.ibe.seqviewer.lines.LineContainer;
import org.taldavik.modules.seqviewer.lexer.ViewerTokenId;

public class SensLine extends BasicViewLine implements DNALine
{
    public SensLine(ViewLine line, LineContainer container) {
        super("SensView",line,container,true);
        setPosition(0);
    }

    @Override
    public ViewerTokenId getColorId()
    {
        return ViewerTokenId.SEQUENCE;
    }
    
    

}
