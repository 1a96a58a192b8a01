/*
 * A single CDS row for one feature, owned by a CDSUniliner. setViewText records the spans of
 * translated characters as highlight ranges. The tip location is the whole location of the
 * container's feature. Invalidating the row reports a location change for that feature to the
 * parent line's FeaturePiper, so the row is rebuilt on the next update.
 */
package org.taldavik.modules.seqviewer.features;

import java.util.ArrayList;
import java.util.List;

import javax.swing.text.AttributeSet;

import org.biojava.utils.ChangeEvent;
import org.biojavax.bio.seq.RichFeature;
import org.biojavax.bio.seq.RichLocation;
import org.taldavik.ibe.seqviewer.lines.LineContainer;
import org.taldavik.ibe.seqviewer.lines.LineSelectable;
import org.taldavik.ibe.seqviewer.lines.SequenceTipLocationProvider;
import org.taldavik.modules.seqviewer.BioFont;
import org.taldavik.modules.seqviewer.highlighting.Highlightable;
import org.taldavik.modules.seqviewer.lexer.ViewerTokenId;
import org.taldavik.modules.seqviewer.lines.BasicViewLine;
import org.taldavik.modules.seqviewer.lines.ViewLine;

public class CDSUniline extends BasicViewLine implements LineSelectable,
         SequenceTipLocationProvider, Highlightable {

    private List<int[]> highlightLocations;

    public CDSUniline(ViewLine parent, LineContainer container, int pos) {
        super("CDSSingleView", parent, container, true);
        setPosition(pos);

        // ensure it's never null, to avoid checking
        highlightLocations = new ArrayList<int[]>();
    }

    public ViewerTokenId getColorId() {
        return ViewerTokenId.CDS;
    }

    /**
     * Scans the text for runs that start at a letter, digit, stop glyph or dot. A run continues
     * until a space, or a character at or above 256 that is not one of those glyphs. Each run is
     * stored as {start, end} with end exclusive; for example, two spaces followed by MKV and a
     * space give {2, 5}.
     */
    public void setViewText(String viewText) {
        super.setViewText(viewText);

        for (int i = 0; i < viewText.length(); i++) {
            char c = viewText.charAt(i);
            if (c == BioFont.AMBER || c == BioFont.OCHRE ||
                 c == BioFont.OPALE || c == BioFont.DOT ||
                 (c != ' ' && Character.isLetterOrDigit(c))) {

                int start = i;

                while (++i < viewText.length()) {
                    c = viewText.charAt(i);
                    if (c == ' ' || c >= 256) {
                        if (c != BioFont.AMBER && c != BioFont.OCHRE &&
                             c != BioFont.OPALE && c != BioFont.DOT) {

                            break;
                        }
                    }
                }

                highlightLocations.add(new int[] { start, i });
            }
        }
    }

    public List<int[]> getHighlightLocations(AttributeSet attrs) {
        return highlightLocations;
    }

    public void invalidate() {
        super.invalidate();

        RichFeature feature = ((CDSUniliner)
             getContainer()).getRichFeature();
        ChangeEvent ev = new ChangeEvent(feature,
             RichFeature.LOCATION);
        ((FeaturePiper) getParent().getContainer()).changeFeature(feature,
             ev, false);
    }

    public RichLocation getTipLocation(int pos) {
        RichLocation loc = null;
        CDSUniliner culiner = (CDSUniliner) getContainer();
        RichFeature feature = culiner.getRichFeature();

        loc = (RichLocation) feature.getLocation();

        return loc;
    }

}
