/*
 * Draws restriction sites above each sequence line, as a sub printer. print stores the sequence.
 * At stage 6, printline queries that sequence's restriction-site features within the current line
 * window. It prints stacked enzyme-name lines and a row of '|' marks, then the inherited line
 * output. print must run before printline, which reads the stored sequence.
 */
package org.taldavik.modules.seqcore.printing;

import java.io.PrintWriter;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import org.biojava.bio.molbio.RestrictionEnzyme;
import org.biojava.bio.molbio.RestrictionSite;
import org.biojava.bio.seq.DNATools;
import org.biojava.bio.seq.Feature;
import org.biojava.bio.seq.FeatureFilter;
import org.biojava.bio.seq.RNATools;
import org.biojava.bio.seq.Sequence;
import org.biojava.bio.symbol.Location;
import org.biojava.bio.symbol.LocationTools;
import org.taldavik.modules.seqcore.sequences.features.FeatureLocationFilter;
import org.taldavik.modules.seqcore.sequences.features.RestrictionSiteFeatureFilter;

/**
 * This printer draws the restriction sites above the sequence lines. It is meant
 * to be attached to another printer as a sub printer.
 */
final class RestrictionSiteLinePrinter
        extends LinePrinter
        implements SeqPrinter.Impl {
    private Sequence sequence;

    public RestrictionSiteLinePrinter(PrintWriter out) {
        super(out);
    }

    @Override
    public final void initPrinter() {
    }

    @Override
    public final void resetPrinter() {
        super.resetPrinter();
    }

    /**
     * One site in the current line; position is a zero-based column, and placed records whether
     * its label already went onto a label line.
     */
    final class SiteLabel {
        private int position;
        private String label;
        boolean placed = false; // for drawing

        SiteLabel(int position, String label) {
            this.position = position;
            this.label = label;
        }
    }

    /**
     * Orders labels by ascending column; the subtraction stays small because columns lie within
     * one line.
     */
    final static class SitePositionComparator
            implements Comparator {
        @Override
        public final int compare(Object o1, Object o2) {
            SiteLabel l1 = (SiteLabel) o1;
            SiteLabel l2 = (SiteLabel) o2;
            return l1.position - l2.position;
        }
    }

    private static SitePositionComparator positionComparator
            = new SitePositionComparator();


    /**
     * Returns a buffer of i spaces, the blank canvas for one drawn line.
     */
    private static StringBuffer spaceBuffer(int i) {
        char[] buff = new char[i];
        for (int j = 0; j < buff.length; ++j) {
            buff[j] = ' ';
        }
        StringBuffer retBuffer = new StringBuffer(i);
        retBuffer.append(buff);
        return retBuffer;
    }


    @Override
    public final boolean printline()
            throws SeqPrinterInterruptException {
        if (stage == 6) {
            initStage();
            // The window is the line size cut to what remains; line size 60, seqLength 130 and
            // seqCount 120 give increm 10.
            int increm = getLineSize();
            if (increm > seqLength - seqCount) {
                increm = seqLength - seqCount;
            }

            List siteLabels = new LinkedList();

            // The location is one-based and inclusive, covering bases seqCount + 1 through
            // seqCount + increm.
            Location siteLocation =
                    LocationTools.makeLocation(seqCount + 1, seqCount + increm);
            FeatureLocationFilter.byMin locfilt =
                    new FeatureLocationFilter.byMin(siteLocation);
            FeatureFilter filter = new RestrictionSiteFeatureFilter();
            FeatureFilter canFilt = new FeatureFilter.And(locfilt, filter);

            for (Iterator i = sequence.filter(canFilt).features(); i.hasNext(); ) {
                Feature feat = (Feature) i.next();
                if (feat instanceof RestrictionSite) {
                    // Turns the one-based feature start into a zero-based column; with seqCount 60
                    // a site starting at base 75 lands in column 14.
                    int pos = feat.getLocation().getMin() - 1 - seqCount;
                    RestrictionSite rs = (RestrictionSite) feat;
                    RestrictionEnzyme enz = rs.getEnzyme();
                    siteLabels.add(new SiteLabel(pos, enz.getName()));
                }
            }
            if (!siteLabels.isEmpty()) {
                // draw sites
                StringBuffer upBuffer = spaceBuffer(increm);
                Collections.sort(siteLabels, positionComparator);
                {
                    int lastPos = 0;
                    for (Iterator i = siteLabels.iterator(); i.hasNext(); ) {
                        SiteLabel sl = (SiteLabel) i.next();
                        // After sorting, several sites at one column yield a single '|'.
                        if (sl.position >= lastPos) {
                            upBuffer.setCharAt(sl.position, '|');
                            lastPos = sl.position + 1;
                        }
                    }
                }
                // draw labels on a stack of lines
                List bufferStack = new LinkedList();
                boolean remains = true;
                // Each pass builds one label line. It places every unplaced label at or after
                // lastLabelPos and moves lastLabelPos past that label plus one space. Labels that
                // do not fit wait for the next pass. With AB at column 2 and XYZ at column 3, AB
                // goes on the first line and XYZ on the second.
                while (remains) {
                    // new line
                    int lastLabelPos = 0;
                    remains = false;
                    StringBuffer buffer = spaceBuffer(increm);
                    // draw all site labels that can fit
                    for (Iterator i = siteLabels.iterator(); i.hasNext(); ) {
                        SiteLabel sl = (SiteLabel) i.next();
                        if (!sl.placed) {
                            if (sl.position >= lastLabelPos) {
                                // insert shifts the following characters, so the line grows by the
                                // label length instead of overwriting spaces.
                                buffer.insert(sl.position, sl.label);
                                lastLabelPos =
                                        sl.position + sl.label.length() + 1;
                                sl.placed = true;
                            } else {
                                remains = true;
                            }
                        }
                    }
                    // insert last line at the bottom of the stack
                    bufferStack.add(0,
                            getFrontText() + buffer.toString());
                }
                // display labels
                for (Iterator i = bufferStack.iterator(); i.hasNext(); ) {
                    // Label lines were added at index 0, so they print in reverse build order and
                    // the first line built ends up directly above the site marks.
                    String str = (String) i.next();
                    this.println(str);
                }
                // display sites
                this.println(getFrontText() + upBuffer.toString());
            }
        }
        // The inherited printline runs after the site lines at every stage.
        return super.printline();
    }


    @Override
    public final void print(Sequence s)
            throws SeqPrinterInterruptException {
        // Only DNA or RNA is accepted; the sequence is kept for the feature queries in printline.
        if (s.getAlphabet() != DNATools.getDNA() &&
                s.getAlphabet() != RNATools.getRNA())
            throw new IllegalArgumentException();
        seqLength = s.length();
        seqText = s.seqString();
        sequence = s;
    }

}
