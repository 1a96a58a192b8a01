/*
 * Builds a SiteLine named "LabelingView" that holds the given feature sites and draws them with
 * the LABEL token.
 */
package org.taldavik.modules.seqviewer.features;

import java.util.List;

import org.taldavik.ibe.seqviewer.lines.LineContainer;
import org.taldavik.modules.seqviewer.lexer.ViewerTokenId;
import org.taldavik.modules.seqviewer.lines.ViewLine;
import org.taldavik.modules.seqviewer.sequences.FeatureSite;

/**
 * A site line that shows feature labels.
 */
public class LabelSiteLine extends SiteLine {

    public LabelSiteLine(ViewLine topLine, LineContainer container, int maxLength, List<FeatureSite> sites) {
        super("LabelingView", topLine, container, maxLength);
        setSites(sites);
    }

    @Override
    public ViewerTokenId getColorId() {
        // The LABEL token id picks the colour used for this line's text.
        return ViewerTokenId.LABEL;
    }
}
