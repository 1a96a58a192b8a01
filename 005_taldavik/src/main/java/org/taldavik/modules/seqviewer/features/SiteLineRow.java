/*
 * Lays out restriction-site labels for one view line as stacked text rows, with an optional ladder
 * row first. setSites packs labels left to right into a row and leaves any that overlap for the
 * next row, which becomes a child RestrictionSiteLine ordered by its level. A label cut off at the
 * right edge stores its level on the site, so the row on the following line carries it on at the
 * same level.
 */
package org.taldavik.modules.seqviewer.features;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.taldavik.ibe.seqviewer.lines.LineContainer;
import org.taldavik.modules.seqviewer.lines.BasicViewLine;
import org.taldavik.modules.seqviewer.lines.ViewLine;
import org.taldavik.modules.seqviewer.options.ViewerSettings;
import org.taldavik.modules.seqviewer.sequences.FeatureSite;
import org.taldavik.modules.seqviewer.sequences.RestrictionSite;

final class SiteLineRow extends BasicViewLine {
    private List<RestrictionSite> sites;
    
    private static StringBuffer createBlankRow(int width) {
        char[] setWidth = new char[width];
	for (int i = 0; i < width; i ++) {
	    setWidth[i] = ' ';
	}
        
	StringBuffer viewLine = new StringBuffer();
        viewLine.append(setWidth);
        
        return viewLine;
    }
    
    public SiteLineRow(ViewLine parent, LineContainer c, int order) {
	super("RestrictionView", parent, c, false);
	setPosition(20000);
    }
    
    public final void setSites(List<RestrictionSite> sites) {
	// Copy kept for getSites, so later changes to the caller's list do not show here.
	this.sites = new ArrayList<RestrictionSite>(sites);
	int width = width();
	int sequenceStart = getSequenceStart();
        // The level gives each row its child order, 20000 + level, and is matched against the
        // stored level of carried-over sites. It starts at 2 when a ladder row comes first.
        int level = 1;
        StringBuffer viewLine;

	if (ViewerSettings.getDefault().isDrawRELadder()) {
	    RestrictionLadderLine ladder = new RestrictionLadderLine(this, getContainer(), 20001, sites);
	    insertLine(ladder, true);
            level ++;
	}
        
	List<RestrictionSite> allSites = new ArrayList<RestrictionSite>(sites);
	while (!allSites.isEmpty()) {
	    int lastRestriction = 0;
	    viewLine = createBlankRow(width);
            
	    Iterator<RestrictionSite> i = allSites.iterator();
	    List<FeatureSite> restrictionEnzymes = new ArrayList<FeatureSite>();
	    
	    while (i.hasNext()) {
		RestrictionSite rs = (RestrictionSite) i.next();
                
		int siteStart = rs.getPosition() - sequenceStart;
		String representation = rs.getRepresentation();
                
                // Only the first label of a row may be a site that began on an earlier line. It is
                // placed when its stored level is 0 or equals this row's level, and only the part
                // past the line start is shown. Example: siteStart -3 with a 5-character label
                // puts its last 2 characters at columns 0 and 1, and the next free column is 3.
                if ((siteStart < 0) && (lastRestriction == 0)) {
                    int siteLevel = rs.getLevel();
                    if ((siteLevel == 0) || (siteLevel == level)) {
                        viewLine.insert(0, representation.substring(-siteStart,
                                representation.length()));
                        lastRestriction = siteStart + representation.length() + 1;
                        i.remove();
                        restrictionEnzymes.add(rs);
                    }
                    continue;
                }
                
		// A label must leave one blank column after the previous label. A site that would overlap
		// stays in the list for a later row.
		if (siteStart < lastRestriction) {
                    continue;
		}
		
		if (siteStart + representation.length() < width) {
		    viewLine.insert(siteStart, representation);
		    lastRestriction = siteStart + representation.length() + 1;
		    i.remove();
		    restrictionEnzymes.add(rs);
                    continue;
		}
                
                // The label runs past the edge. The part that fits is shown, its level is stored
                // for the next line, and nothing more can go on this row.
                viewLine.insert(siteStart, representation.substring(0, width - siteStart));
                rs.setLevel(level);
                i.remove();
                restrictionEnzymes.add(rs);
                break;
            }
            RestrictionSiteLine siteLine = new RestrictionSiteLine(this, getContainer(), 20000 + level ++,
                    restrictionEnzymes);
            // Inserting into the blank row pushes the padding to the right, so the text is cut
            // back to the view width.
            siteLine.setViewText(viewLine.substring(0, width));
            insertLine(siteLine, true);
        }
    }

    public final List<RestrictionSite> getSites() {
	return sites;
    }
}
