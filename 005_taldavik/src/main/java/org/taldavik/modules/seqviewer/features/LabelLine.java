package org.taldavik.modules.seqviewer.features;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.biojavax.bio.seq.RichLocation;
import org.taldavik.ibe.seqviewer.lines.LineContainer;
import org.taldavik.ibe.seqviewer.lines.SequenceTipLocationProvider;
import org.taldavik.modules.seqviewer.LineUtilities;
import org.taldavik.modules.seqviewer.lines.BasicViewLine;
import org.taldavik.modules.seqviewer.lines.ViewLine;
import org.taldavik.modules.seqviewer.sequences.FeatureSite;
import org.taldavik.modules.seqviewer.sequences.FeatureSiteHolder;

/**
 * 
 * This line will be populated by feature names, spread over as many
 *   label sub-lines as needed so that no label is omitted.
 * <br /><br />
 * <em>NOTE:</em> Uses <code>java.lang.StringBuffer</code> to hold
 *   the display string on each line.
 */
public class LabelLine extends BasicViewLine implements SequenceTipLocationProvider, FeatureSiteHolder {

    /**
     * Holds a copy of the list passed to setSites, in its given order; getFeatureSiteAtOffset
     * checks sites in that order.
     */
    private List<FeatureSite> sites;

    /**
     * This method must always return a StringBuffer thats filled with unicode
     * character '\ue120' intead of 0x20 (space).
     * @param width Numof BP in a line
     * @return a StringBuffer of specified width and filled with '\ue120'
     */
    private static StringBuffer createSpacer(final int width) {
        char chars[] = new char[width];
        int index = 0;
        while(index < width) {
            chars[index++] = '\ue120';
        }
        StringBuffer sb = new StringBuffer();
        sb.append(chars);
        return sb;
    }

    /**
     * Create a labelview at specified position.
     */
    public LabelLine(final ViewLine parentLine,
                     final LineContainer container,
                     final int rank) {
        super("LabelView", parentLine, container, false);
        setPosition(rank);
    }

    /**
     * Lays the sites out greedily, one sub-line per pass, taking each site that fits after the
     * last label placed; sites left over go to the next sub-line, so every site ends up on some
     * line.
     */
    public void setSites(final List<FeatureSite> siteList) {
        sites = new ArrayList<FeatureSite>(siteList);
        int width = width();
        int offset = getSequenceStart();
        int level = 1;
        List todo = new ArrayList<FeatureSite>(siteList);
        while (! todo.isEmpty()) {
            int spaceRemaining = width;
            StringBuffer buf = createSpacer(width);
            Iterator iter = todo.iterator();
            List thisLineSites = new ArrayList<FeatureSite>();
            while (iter.hasNext()) {
                FeatureSite site = (FeatureSite) iter.next();
                int position = site.getPosition();
                // lineoffset is essentially the feature labels position relative
                // to the line and not to the sequence
                int lineOffset = position - offset;
                String rep = site.getRepresentation();
                // Only the first label on a line may start before the line; its leading
                // -lineOffset characters are cut off.
                if (lineOffset < 0 && spaceRemaining == width) {
                    // starts before this line, so we'll see if we can left truncate it
                    int siteLevel = site.getLevel();
                    assert LineUtilities.catchAssert(siteLevel >= level);
                    if (siteLevel == 0 || siteLevel == level) {
                        buf.insert(0, rep.substring(-lineOffset, rep.length()));
                        // The +1 leaves one blank column after each label. Example: width 60,
                        // lineOffset 10, rep length 5 gives 44 remaining, so the next label must
                        // start at column 16 or later.
                        spaceRemaining = width - (lineOffset + rep.length() + 1);
                        iter.remove();
                        thisLineSites.add(site);
                    }
                    else {
                        // do nothing, see if anybody else can fit it...
                    }
                }
                else if (lineOffset < width - spaceRemaining) {
                    // this position is taken, scan for another rep
                    // so do nothin here, loop is going to continue
                }
                else if (lineOffset + rep.length() < width) {
                    // it fits nicely
                    buf.insert(lineOffset, rep);
                    spaceRemaining = width - (lineOffset + rep.length() + 1);
                    iter.remove();
                    thisLineSites.add(site);
                }
                else {
                    // ... starts on this line but doesnt fit, right truncate
                    buf.insert(lineOffset, rep.substring(0, width - lineOffset));
                    // Records the sub-line where the truncated label sits so the left-truncating
                    // branch on a later line can check it against its own level.
                    site.setLevel(level); // this site will be placed on this level
                    // truncation might preempt something smaller than this so we
                    // remove and break here.
                    iter.remove();
                    thisLineSites.add(site);
                    // Stops the pass because the truncated label reaches the end of the line,
                    // leaving no room after it.
                    break;
                }
            }
            // when done
            LabelSiteLine labelLine = new LabelSiteLine(this,
                                      getContainer(),
                                      2000 + level++,
                                      thisLineSites);
            // Inserting into the spacer lengthens the buffer, so it is cut back to the line width.
            labelLine.setViewText(buf.substring(0, width));
            insertLine(labelLine, true);
        }
    }

    public List<FeatureSite> getSites() {
        return sites;
    }

    /**
     * Returns the first site whose label covers the offset, or null when none does.
     */
    public FeatureSite getFeatureSiteAtOffset(int offset) {
        int start = getStartOffset();
        int featureOffset = getSequenceStart();
        for (FeatureSite site : sites) {
            int siteStart = start + site.getPosition()- featureOffset;
            int siteEnd = siteStart + site.getRepresentation().length();
            if (offset >= siteStart && offset < siteEnd) {
                return site;
            }
        }
        return null;
    }

    public RichLocation getTipLocation(int offset) {
        FeatureSite site = 
        getFeatureSiteAtOffset(offset);
        return site != null ?
        (RichLocation) site.getFeature().getLocation() :
        null;
    }
    
}
