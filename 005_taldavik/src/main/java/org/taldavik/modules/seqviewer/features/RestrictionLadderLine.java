/*
 * Draws one ladder row under the restriction rows: spaces the width of the view, with a ladder
 * mark at each column where a restriction site starts within this line's stretch of sequence.
 */
package org.taldavik.modules.seqviewer.features;

import java.util.List;

import org.taldavik.ibe.seqviewer.lines.LineContainer;
import org.taldavik.modules.seqviewer.BioFont;
import org.taldavik.modules.seqviewer.lexer.ViewerTokenId;
import org.taldavik.modules.seqviewer.lines.BasicViewLine;
import org.taldavik.modules.seqviewer.lines.ViewLine;
import org.taldavik.modules.seqviewer.sequences.RestrictionSite;

final class RestrictionLadderLine extends BasicViewLine {
    private List<RestrictionSite> sites;
    
    public RestrictionLadderLine(ViewLine parent, LineContainer container, int order, List<RestrictionSite> sites) {
	super("RestrictionLadderView", parent, container, true);
	setPosition(20001);
	this.sites = sites;
    }
    
    public final ViewerTokenId getColorId() {
	return ViewerTokenId.RESTRICTION;
    }
    
    public final String getViewText() {
	int width = width();
	int sequenceStart = getSequenceStart();
	char[] setWidth = new char[width];
	for (int i = 0; i < width; i++) {
	    setWidth[i] = ' ';
	}
	StringBuffer viewLine = new StringBuffer();
	viewLine.append(setWidth);
	StringBuffer sb = viewLine;
	int lastRestriction = 0;
	
	for (RestrictionSite site : sites) {
	    RestrictionSite rs = (RestrictionSite) site;
	    int sitePosition = rs.getPosition() - sequenceStart;
	    // Columns are taken relative to this line's sequence start, and marks that fall off the
	    // line are dropped. A site whose column comes before the column after the last mark is
	    // also skipped, so two sites in one column give one mark. Example: start 100, width 10,
	    // sites 103, 103, 108 give marks at columns 3 and 8.
	    if (sitePosition >= lastRestriction && sitePosition >= 0 && sitePosition < width) {
		sb.setCharAt(sitePosition, BioFont.RELADDER);
		lastRestriction = sitePosition+1;
	    }
	}
	return sb.toString();
    }
}
