/*
 * Container line that a CDSLiner inserts into a display line. Invalidating it marks its liner
 * dirty, so the next updateLines drops invalid lines from the liner's set.
 */
package org.taldavik.modules.seqviewer.features;

import org.taldavik.ibe.seqviewer.lines.LineContainer;
import org.taldavik.modules.seqviewer.lexer.ViewerTokenId;
import org.taldavik.modules.seqviewer.lines.BasicViewLine;
import org.taldavik.modules.seqviewer.lines.ViewLine;

public class CDSLine extends BasicViewLine {

    public CDSLine(ViewLine parent, LineContainer container, int pos) {
        super("CDSView", parent, container, false);
        setPosition(pos);
    }

    public ViewerTokenId getColorId() {
        return ViewerTokenId.CDS;
    }

    public void invalidate() {
        super.invalidate();

        ((CDSLiner) getContainer()).markDirty();
    }

}
