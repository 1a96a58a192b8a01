/*
 * Site line for symbol features: the constructor hands the given sites to the SiteLine base, and
 * the line is drawn with the SYMBOL colour id.
 */
package org.taldavik.modules.seqviewer.features;

import java.util.List;

import org.taldavik.ibe.seqviewer.lines.LineContainer;
import org.taldavik.modules.seqviewer.lexer.ViewerTokenId;
import org.taldavik.modules.seqviewer.lines.ViewLine;
import org.taldavik.modules.seqviewer.sequences.FeatureSite;

public class SymbolSiteLine extends SiteLine {

    public SymbolSiteLine(ViewLine parent, LineContainer owner, int order, List<FeatureSite> sites) {
	super("SymbolSiteView", parent, owner, order);
	setSites(sites);
    }

    public ViewerTokenId getColorId() {
	return ViewerTokenId.SYMBOL;
    }
    
}
