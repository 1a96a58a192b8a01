/*
 * Highlights restriction sites and feature locations in the sequence viewer by filling the
 * inherited highlight bag with DNAHighlight ranges drawn with the "sequence-site" attributes. Each
 * entry point first empties the bag, so only the latest request stays visible. For a restriction
 * site the enzyme's recognition sequence is laid over the site's location, block by block when the
 * location is split, and only runs of specific bases are marked while N positions stay as gaps.
 * Feature and plain locations are marked one range per block with no gap handling.
 */
package org.taldavik.modules.seqviewer.highlighting;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.text.AttributeSet;
import javax.swing.text.JTextComponent;

import org.biojava.bio.seq.DNATools;
import org.biojava.bio.symbol.IllegalAlphabetException;
import org.biojava.bio.symbol.Location;
import org.biojava.bio.symbol.Symbol;
import org.biojava.bio.symbol.SymbolList;
import org.biojavax.bio.seq.RichFeature;
import org.biojavax.bio.seq.RichLocation;
import org.taldavik.modules.seqviewer.sequences.FeatureSite;
import org.taldavik.modules.seqviewer.sequences.RestrictionSite;

public class SequenceSiteHighlighter extends BaseHighlighter {
    private static final Logger logger = Logger.getLogger(SequenceSiteHighlighter.class.getName());
    public static final String LAYER_ID = "org.taldavik.modules.seqviewer.highlighting.SequenceSiteHighlighter";
    private final AttributeSet siteAttributes = getAttributeSet("sequence-site");

    public SequenceSiteHighlighter(JTextComponent component) {
        super(component);
        // Registers the instance on the component under LAYER_ID so it can be looked up from the
        // component by that key.
        component.putClientProperty(LAYER_ID, this);
    }

    final void highlightRestrictionSite(RestrictionSite restrictionSite) {
        clearBag();
        if (restrictionSite == null)
            return;

        SymbolList enzymeSite = restrictionSite.getEnzyme().getRecognitionSite();
        RichFeature feature = restrictionSite.getFeature();
        RichLocation location = RichLocation.Tools.enrich(feature.getLocation());
        // Palindromic sites read the same on both strands, so only a non-palindromic enzyme on the
        // negative strand gets its recognition sequence reverse-complemented; if that fails, the
        // forward sequence is kept and the exception is only logged at FINE.
        if (!restrictionSite.getEnzyme().isPalindromic()) {
            if (location.getStrand().equals(RichLocation.Strand.NEGATIVE_STRAND)) {
                try {
                    enzymeSite = DNATools.reverseComplement(enzymeSite);
                } catch (IllegalAlphabetException ex) {
                    logger.log(Level.FINE, "Issue!!", ex);
                }
            }
        }
        // Holds half-open [start, end) document ranges, one per run of consecutive non-N bases;
        // the end is made inclusive when the highlights are built.
        List<int[]> backbone = new ArrayList<int[]>();

        if (location.isContiguous()) {
            int i = restrictionSite.getPosition();
            int e = i;

            // Each outer pass skips leading N symbols, moving both i and e, then extends e over a
            // run of non-N symbols and records [i, e). For site GANTC at position 10 this gives
            // [10,12) and [13,15), so offsets 10-11 and 13-14 are marked and 12, under the N, is
            // not.
            Iterator<Symbol> it = enzymeSite.iterator();
            while (it.hasNext()) {
                Symbol s;
                while (it.hasNext()) {
                    if ((s = it.next()).equals(DNATools.n())) {
                        e++;
                        i++;
                    } else {
                        e++;
                        break;
                    }
                }
                s = null;
                while (it.hasNext()) {
                    if ((s = it.next()).equals(DNATools.n()))
                        break;
                    e++;
                }

                if (i != e)
                    backbone.add(new int[]{i, e});

                // Steps past the N that ended the run so the next run starts after it; when the
                // iterator ran out instead, s holds the last base and the extra step does no harm
                // because the loop then ends.
                if (s != null)
                    e++;
                i = e;
            }
        } else {
            List<Location> locations = new ArrayList<Location>();
            Iterator<Location> iterator = location.blockIterator();
            while (iterator.hasNext())
                locations.add(iterator.next());

            // On the negative strand the block order is reversed, so the recognition sequence is
            // handed out starting from the last block.
            if (location.getStrand().equals(RichLocation.Strand.NEGATIVE_STRAND)) {
                ArrayList<Location> list2 = new ArrayList<Location>(locations);
                for (int i = locations.size() - 1; i >= 0; i--) {
                    list2.set(locations.size() - i - 1, locations.get(i));
                }
                locations = list2;
            }

            // base is a 1-based index into the recognition sequence, matching BioJava's 1-based
            // inclusive subList; each block takes its length in symbols. With blocks 100-102 and
            // 200-203 a 7-base site splits into symbols 1-3 and 4-7, so the block lengths are
            // assumed to add up to the site length.
            int base = 1;
            for (Location l : locations) {
                int length = l.getMax() - l.getMin() + 1;
                SymbolList blkSymbolList = enzymeSite.subList(base, base + length - 1);
                base += length;

                int i = l.getMin();
                int e = i;

                Iterator<Symbol> it = blkSymbolList.iterator();
                while (it.hasNext()) {
                    Symbol s;
                    while (it.hasNext()) {
                        if ((s = it.next()).equals(DNATools.n())) {
                            e++;
                            i++;
                        } else {
                            e++;
                            break;
                        }
                    }
                    s = null;
                    while (it.hasNext()) {
                        if ((s = it.next()).equals(DNATools.n()))
                            break;
                        e++;
                    }

                    if (i != e)
                        backbone.add(new int[]{i, e});

                    if (s != null)
                        e++;
                    i = e;
                }
            }
        }

        // fragment[1] - 1 turns the exclusive end into an inclusive one, the same convention as
        // getMin/getMax in highlightSequenceLocation.
        for (int[] fragment : backbone)
            addAllHighlights(new DNAHighlight(getDocument(), siteAttributes, fragment[0], fragment[1] - 1));
    }

    public void highlightFeatureSequence(FeatureSite fragmentSite) {
        clearBag();

        if (fragmentSite == null)
            return;

        RichFeature feature = fragmentSite.getFeature();
        RichLocation location = RichLocation.Tools
                .enrich(feature.getLocation());
        // highlightSequenceLocation clears the bag again, so the earlier clear only matters for
        // the null case.
        highlightSequenceLocation(location);
    }

    public void highlightSequenceLocation(RichLocation location) {
        clearBag();

        for (Iterator iterator = location.blockIterator(); iterator.hasNext();) {
            Location l = (Location) iterator.next();
            addAllHighlights(new DNAHighlight(getDocument(),
                    siteAttributes, l.getMin(), l.getMax()));
        }
    }

    @Override
    public void clearBag() {
        super.clearBag();
    }
}
