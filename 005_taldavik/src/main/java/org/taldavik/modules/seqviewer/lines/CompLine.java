/*
 * A leaf line named "CompView" that sits at position -20 among its siblings and is lexed as
 * SEQUENCE rather than TEXT.
 */
package org.taldavik.modules.seqviewer.lines;

import org.taldavik.ibe.seqviewer.lines.LineContainer;
import org.taldavik.modules.seqviewer.lexer.ViewerTokenId;

public class CompLine extends BasicViewLine implements DNALine {
    public CompLine(ViewLine root, LineContainer container) {       
        super("CompView", root, container, true);
        setPosition(-20);
    }

    @Override
    public ViewerTokenId getColorId() {
        return ViewerTokenId.SEQUENCE;
    }
}
