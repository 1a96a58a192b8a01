/*
 * Translates a coding feature of the viewed sequence into amino-acid text and lays that text
 * across the viewer's fixed-width rows, one character per base position. The update method reads
 * the feature's blocks, fuzziness and notes, translates the joined bases codon by codon, and marks
 * stop codons. It then adds arrow or fuzzy markers and cuts the text into one CDSUniline per row.
 * Each CDSUniline is inserted into the CDSLine that the CDSLiner supplies for that row's start.
 * The lock field guards the uniline list shared by update and getLines. Once invalidate is called,
 * the next update removes the unilines instead of rebuilding them.
 */
package org.taldavik.modules.seqviewer.features;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.biojava.bio.BioException;
import org.biojava.bio.seq.DNATools;
import org.biojava.bio.seq.ProteinTools;
import org.biojava.bio.seq.RNATools;
import org.biojava.bio.seq.io.SymbolTokenization;
import org.biojava.bio.symbol.AtomicSymbol;
import org.biojava.bio.symbol.IllegalAlphabetException;
import org.biojava.bio.symbol.IllegalSymbolException;
import org.biojava.bio.symbol.SimpleSymbolList;
import org.biojava.bio.symbol.Symbol;
import org.biojava.bio.symbol.SymbolList;
import org.biojava.bio.symbol.SymbolListViews;
import org.biojavax.Note;
import org.biojavax.RichAnnotation;
import org.biojavax.RichObjectFactory;
import org.biojavax.bio.seq.MultiSourceCompoundRichLocation;
import org.biojavax.bio.seq.Position;
import org.biojavax.bio.seq.RichFeature;
import org.biojavax.bio.seq.RichLocation;
import org.taldavik.ibe.seqviewer.lines.LineEditable;
import org.taldavik.modules.seqviewer.BioFont;
import org.taldavik.modules.seqviewer.SequenceViewerComponent;
import org.taldavik.modules.seqviewer.ViewerDocument;
import org.taldavik.modules.seqviewer.lines.BasicLineContainer;
import org.taldavik.modules.seqviewer.lines.ViewLine;

/**{@code ViewLineContainer} class that draws a whole {@code Feature} in AA
 * letters.
 * One or more {@code CDSUniline}s may be added to one {@code CDSUniliner}. The
 * number is equal to the length of the drawn text curved to the maximum
 * line width used in the {@code SequenceViewerComponent}.
 */
public class CDSUniliner extends BasicLineContainer implements LineEditable{

    private static final Logger LOGGER = Logger.getLogger(CDSUniliner.class.getName());
    private RichFeature richFeature;
    /**
     * Holds Integer.MIN_VALUE until setPosition is called. Each uniline created later takes the
     * value held at that moment.
     */
    private int position = Integer.MIN_VALUE;
    /**
     * Cleared by invalidate. The next update then tears down the drawn unilines instead of
     * rebuilding them.
     */
    private boolean valid = true;
    /**
     * Blocks of the feature's location in iteration order, replaced by each update that passes the
     * location checks.
     */
    private List<RichLocation> locations;
    /**
     * Reset to 1 on every update, then overwritten by a transl_table note if one is present.
     */
    private int translationTable = 1;
    /**
     * One-based offset of the first translated base within the joined blocks. Reset to 1 on every
     * update and overwritten by a codon_start note.
     */
    private int codonStart = 1;
    /**
     * Position where reading begins: the min of the first block on the forward strand, or the max
     * of the first block on the reverse strand.
     */
    private int startPosition = 0;
    /**
     * First position covered by the drawn text. It is one before startPosition (forward) or one
     * after it (reverse) when a leading arrow column is added.
     */
    private int cdsStart = 0;
    /**
     * Number of bases after the last whole codon, from 0 to 2. It is consumed as the trailing
     * columns are written.
     */
    private int trailingPadding = 0;

    private boolean fuzzyStart;
    private boolean fuzzyEnd;
    /**
     * Row width in bases, fixed at construction. Every row start is computed as lineWidth * ((pos
     * - 1) / lineWidth) + 1.
     */
    private int lineWidth;

    private CDSLiner liner;

    private final Object lock = new Object();
    private List<CDSUniline> unilines;

    CDSUniliner(ViewerDocument vd, CDSLiner li, RichFeature r) {
        super(vd);
        this.liner = li;
        this.richFeature = r;
        lineWidth = vd.getDocWidth() - 1;
    }

    public int CDSStart() {
        return cdsStart;
    }

    public RichFeature getRichFeature() {
        return this.richFeature;
    }

    @Override
    public List<ViewLine> getLines() {
        List<ViewLine> lines;
        synchronized (lock) {
            // Copies the list under the lock and sorts the copy by start offset, so callers can
            // iterate it without holding the lock.
            lines = new ArrayList(unilines);
            Collections.sort(lines, new OffsetComparator());
        }
        return lines;
    }

    public final boolean isValid() {
        return valid;
    }

    @Override
    public final void invalidate() {
        valid = false;
    }

    /**
     * Stores the value for unilines created later and pushes it to every uniline that already
     * exists.
     */
    final void setPosition(int p) {
        this.position = p;
        if (unilines != null) {
            for (ViewLine l : unilines) {
                l.setPosition(p);
            }
        }
    }

    final int getPosition() {
        return this.position;
    }

    /**
     * Rebuilds the drawn text from the feature's current state. Most early returns (compound
     * location, ranged positions, a pseudo note, translation or tokenization errors) exit before
     * the uniline list is touched.
     */
    @Override
    public void update() {
        synchronized (lock) {
            // When invalid, each uniline is removed from its parent row, but only if that row is
            // still valid, and the list is dropped.
            if (!isValid()) {
                if (unilines != null) {
                    try {
                        // Document text is unlocked around the removals; the finally block relocks
                        // it even if a removal throws.
                        this.getDocument().unlockText();
                        for (ViewLine l : unilines) {
                            ViewLine p = (ViewLine) l.getParentElement();
                            if (p.isValid()) {
                                p.removeLine(l);
                            }
                        }
                    } finally {
                        this.getDocument().lockText();
                    }
                    unilines = null;
                }
                return;
            }
            RichLocation loc = (RichLocation) getRichFeature().getLocation();
            // Locations that span several source sequences are not drawn.
            if (loc instanceof MultiSourceCompoundRichLocation) {
                return;
            }
            RichLocation.Strand strand = loc.getStrand();
            assert strand == liner.getStrand();
            boolean fwd = strand.equals(RichLocation.Strand.POSITIVE_STRAND);
            fuzzyStart = false;
            fuzzyEnd = false;
            startPosition = 1;
            List<RichLocation> newLocations = new ArrayList<>();
            Iterator<?> i = loc.blockIterator();
            for (boolean first = true; i.hasNext();) {
                RichLocation block = (RichLocation) i.next();
                Position p = block.getMinPosition(),
                 p2 = block.getMaxPosition();
                // Any block whose min or max is a range (start differs from end) stops the update.
                if (p.getStart() != p.getEnd() || p2.getStart() != p2.getEnd()) {
                    return;
                }
                // On the forward strand, a fuzzy start on the first block's min marks a fuzzy
                // start, and a fuzzy end on the last block's max marks a fuzzy end.
                if (fwd) {
                    if (first) {
                        first = false;
                        if (p.getFuzzyStart()) {
                            fuzzyStart = true;
                        }
                        startPosition = p.getStart();
                    }
                    if (!i.hasNext()) {
                        if (p2.getFuzzyEnd()) {
                            fuzzyEnd = true;
                        }
                    }
                } else {
                    // On the reverse strand, reading begins at the high end. So the first block's
                    // max end gives startPosition and fuzzy start, and the last block's min gives
                    // fuzzy end.
                    if (first) {
                        first = false;
                        if (p2.getFuzzyEnd()) {
                            fuzzyStart = true;
                        }
                        startPosition = p2.getEnd();
                    }
                    if (!i.hasNext()) {
                        if (p.getFuzzyStart()) {
                            fuzzyEnd = true;
                        }
                    }
                }
                newLocations.add(block);
            }
            this.locations = newLocations;

            translationTable = 1;
            codonStart = 1;

            RichAnnotation an = richFeature.getRichAnnotation();
            Set<Note> notes = an.getNoteSet();
            if (!notes.isEmpty()) {
                for (Note note : notes) {
                    // A pseudo note stops the update. Notes are matched by term from the default
                    // ontology. A non-numeric transl_table or codon_start value makes parseInt
                    // throw, which leaves update.
                    if (note.getTerm().equals(RichObjectFactory.getDefaultOntology().getOrCreateTerm("pseudo"))) {
                        return;
                    } else if (note.getTerm().equals(RichObjectFactory.getDefaultOntology().getOrCreateTerm("transl_table"))) {
                        String val = note.getValue();
                        if (val != null && !val.isEmpty()) {
                            translationTable = Integer.parseInt(val);
                        }
                    } else if (note.getTerm().equals(RichObjectFactory.getDefaultOntology().getOrCreateTerm("codon_start"))) {
                        String val = note.getValue();
                        if (val != null && !val.isEmpty()) {
                            codonStart = Integer.parseInt(val);
                        }
                    }
                }
            }
            // Bases of all blocks are joined in block order into one list.
            List<Symbol> symbols = new ArrayList<>();
            for (RichLocation l : locations) {
                symbols.addAll(l.symbols(this.getSequence()).toList());
            }
            // Counts the bases left after the last whole codon. For example, 11 bases with
            // codonStart 1 gives 11 % 3 = 2, and 10 bases with codonStart 2 gives 9 % 3 = 0.
            trailingPadding = (symbols.size() - codonStart + 1) % 3;

            SymbolList aalist;
            SymbolList triplets;
            try {
                // Takes the bases from codonStart up to the last whole codon, so the sublist
                // length is a multiple of three.
                SimpleSymbolList sl = new SimpleSymbolList(this.getSequence().getAlphabet(),
                 symbols.subList(codonStart - 1, symbols.size() - trailingPadding));

                // Converts the DNA to RNA, groups it into codon triplets and translates them with
                // the genetic code table. Alphabet errors are logged and abort the update.
                triplets = SymbolListViews.windowedSymbolList(DNATools.toRNA(sl), 3);
                aalist = SymbolListViews.translate(triplets,
                 RNATools.getGeneticCode(translationTable));
            } catch (IllegalAlphabetException | IllegalSymbolException ex) {
                LOGGER.log(Level.INFO, null, ex);
                return;
            }
            StringBuilder aastr;
            try {
                // The code below indexes this string as three characters per residue: residue i
                // (1-based) occupies indices 3i-3 to 3i-1.
                SymbolTokenization toke = ProteinTools.getTAlphabet().getTokenization("alternate");
                aastr = new StringBuilder(toke.tokenizeSymbolList(aalist));
            } catch (BioException ex) {
                LOGGER.log(Level.INFO, null, ex);
                return;
            }

//Reverse
            if (!fwd) {
                // On the reverse strand, the whole builder is reversed later. Swapping the first
                // and third character of each residue now keeps each residue's letters in reading
                // order after that reversal, for example "ABC" becomes "CBA" and reads "ABC" again
                // once reversed.
                for (int i1 = 0; i1 <= aalist.length() - 1; i1++) {
                    char ch = aastr.charAt(3 * i1);
                    aastr.setCharAt(3 * i1, aastr.charAt(3 * i1 + 2));
                    aastr.setCharAt(3 * i1 + 2, ch);
                }
            }

            for (int i1 = 1;
                    i1 <= aalist.length();
                    i1++) {
                // Each stop residue's three columns become a stop marker followed by two dots. The
                // codon is read from the triplet list at the same index.
                if (aalist.symbolAt(i1) == ProteinTools.ter()) {

                    Symbol s1, s2, s3;
                    AtomicSymbol codon = (AtomicSymbol) triplets.symbolAt(i1);
                    List<Symbol> syms = codon.getSymbols();
                    s1 = syms.get(0);
                    s2 = syms.get(1);
                    s3 = syms.get(2);

                    // UAG, UGA and UAA get their own markers. Any other codon translated to a stop
                    // gets CDS_STOP.
                    if (s1 == RNATools.u() && s2 == RNATools.a() && s3 == RNATools.g()) {
                        aastr.setCharAt(i1 * 3 - 3, BioFont.AMBER);
                        aastr.setCharAt(i1 * 3 - 2, BioFont.DOT);
                        aastr.setCharAt(i1 * 3 - 1, BioFont.DOT);
                    } else if (s1 == RNATools.u() && s2 == RNATools.g() && s3 == RNATools.a()) {
                        aastr.setCharAt(i1 * 3 - 3, BioFont.OPALE);
                        aastr.setCharAt(i1 * 3 - 2, BioFont.DOT);
                        aastr.setCharAt(i1 * 3 - 1, BioFont.DOT);
                    } else if (s1 == RNATools.u() && s2 == RNATools.a() && s3 == RNATools.a()) {
                        aastr.setCharAt(i1 * 3 - 3, BioFont.OCHRE);
                        aastr.setCharAt(i1 * 3 - 2, BioFont.DOT);
                        aastr.setCharAt(i1 * 3 - 1, BioFont.DOT);
                    } else {
                        aastr.setCharAt(i1 * 3 - 3, BioFont.CDS_STOP);
                        aastr.setCharAt(i1 * 3 - 2, BioFont.DOT);
                        aastr.setCharAt(i1 * 3 - 1, BioFont.DOT);
                    }
                }

            }

            // needArrow stays true when the prefix logic below writes no leading marker, for
            // example forward with codonStart 1 at position 1. It then requests an arrow at the
            // wrap point of a circular sequence.
            boolean needArrow = true;
            boolean needFuzzyEnd = fuzzyEnd;
            cdsStart = startPosition;
            // Used only as the builder's initial capacity.
            int len = symbols.size() + trailingPadding;
            //Arrow head addjustment for sub_range
            if (fwd) {
                // Example: a forward CDS starting at 11 with codonStart 1 moves cdsStart to 10,
                // leaving one column before the first codon for the arrow.
                if (codonStart == 1 && startPosition > 1) {
                    cdsStart--;
                    len++;
                    needArrow = true;
                } else if (codonStart > 1) {
                    len += codonStart - 1;
                }
            } else {
                if (codonStart == 1 && startPosition < this.getSequence().length()) {
                    cdsStart++;
                    len++;
                    needArrow = true;
                } else if (codonStart > 1) {
                    len += codonStart - 1;
                }
            }

            StringBuilder builder = new StringBuilder(len);

            // Leading columns keep one character per base. codonStart 2 puts the marker in its one
            // skipped base column. codonStart 3 puts a space and then the marker in its two
            // skipped columns. A fuzzy start uses FUZZY in place of the arrow.
            if (!fuzzyStart) {
                if (codonStart == 1) {
                    if (fwd && startPosition > 1 || !fwd && startPosition < this.getSequence().length()) {
                        builder.append(fwd ? BioFont.CDS_ARROW_FORWARD : BioFont.CDS_ARROW_BACKWARD);
                        needArrow = false;
                    }
                } else if (codonStart == 2) {
                    builder.append(fwd ? BioFont.CDS_ARROW_FORWARD : BioFont.CDS_ARROW_BACKWARD);
                    needArrow = false;
                } else if (codonStart == 3) {
                    builder.append(' ');
                    builder.append(fwd ? BioFont.CDS_ARROW_FORWARD : BioFont.CDS_ARROW_BACKWARD);
                    needArrow = false;
                }
            } else {
                if (codonStart == 1) {
                    if (fwd && startPosition > 1 || !fwd && startPosition < this.getSequence().length()) {
                        builder.append(BioFont.FUZZY);
                        needArrow = false;
                    }
                } else if (codonStart == 2) {
                    builder.append(BioFont.FUZZY);
                    needArrow = false;
                } else if (codonStart == 3) {
                    builder.append(' ');
                    builder.append(BioFont.FUZZY);
                    needArrow = false;
                }
            }
            builder.append(aastr);
            // A fuzzy end takes the first trailing padding column if there is one. Otherwise
            // needFuzzyEnd stays true and the marker is placed one position past the end during
            // layout.
            if (needFuzzyEnd && trailingPadding > 0) {
                builder.append(BioFont.FUZZY);
                trailingPadding--;
                needFuzzyEnd = false;
            }
            while (trailingPadding > 0) {
                builder.append(' ');
                trailingPadding--;
            }
            // After optional reversal, aaseq runs in ascending position order, one character per
            // position from the low end of the drawn span. Its length equals the total block
            // length plus any arrow column.
            String aaseq = fwd ? builder.toString() : builder.reverse().toString();

            if (!aaseq.isEmpty()) {
                unilines = new ArrayList<>();
            }
            // p1 and p2 bound the span still to be copied, previousStart is the start of the
            // current row, and aaOffset indexes into aaseq.
            int p1 = 0, p2 = 0, previousStart = 0, aaOffset = 0;

            Iterator<RichLocation> bi = locations.iterator();
            RichLocation r2 = null, r1 = null;
            CDSLine line = null;
            StringBuilder uniSB = null;

            try {
                this.getDocument().unlockText();
                if (fwd) {
                    while (bi.hasNext()) {
                        r1 = r2;
                        r2 = bi.next();
                        // The first block starts at cdsStart, so the arrow column before the CDS
                        // is copied too.
                        p1 = r2.getMinPosition().getStart();
                        if (r1 == null) {
                            p1 = cdsStart;
                        }
                        p2 = r2.getMaxPosition().getEnd();
                        boolean end = false;
                        while (end == false) {
                            // stakeo grigtine, kuri atitiks nurodytam koordinatem
                            int oldStart = previousStart;
                            // Example: with lineWidth 60, p1 = 130 lies in the row starting at 60
                            // * (129 / 60) + 1 = 121.
                            previousStart = lineWidth * ((p1 - 1) / lineWidth) + 1;
                            // On a row change, the filled builder is emitted for the old row. On
                            // the first pass it is null, so addUnilineAt does nothing.
                            if (oldStart != previousStart) {
                                addUnilineAt(oldStart, uniSB);
                                uniSB = null;
                            }

                            if (uniSB == null) {
                                uniSB = createBlankBuilder(lineWidth);
                            }

                            // When a fuzzy-ended feature ends at the last position of a circular
                            // sequence, the fuzzy marker wraps to position 1. If the current row
                            // is not row 1, that marker is emitted on a separate row-1 uniline.
                            if (needFuzzyEnd && r1 == null && this.fuzzyEnd && this.getSequence().getCircular()
                             && loc.getMax() == this.getSequence().length()) {
                                uniSB.setCharAt(0, BioFont.FUZZY);
                                if (previousStart != 1) {
                                    addUnilineAt(1, uniSB);
                                    uniSB = createBlankBuilder(lineWidth);
                                }
                                needFuzzyEnd = false;
                            }

                            int gridLen;
                            // Copies up to the row end or the block end, whichever comes first.
                            // Example: with lineWidth 60, a row start of 121 and p1 = 130, a block
                            // reaching 200 copies 121 + 60 - 130 = 51 columns, to position 180.
                            if (p2 > previousStart - 1 + lineWidth) {
                                gridLen = previousStart + lineWidth - 1 - p1 + 1;
                            } else {
                                gridLen = p2 - p1 + 1;
                            }

                            uniSB.replace(p1 - previousStart, p1 - previousStart + gridLen,
                             aaseq.substring(aaOffset, aaOffset + gridLen));
                            aaOffset += gridLen;
                            p1 += gridLen;
                            end = p1 == p2 + 1;
                        }
                    }

                    // After the last block, p1 is one past the CDS end. The fuzzy marker goes
                    // there if it fits this row's width. Otherwise it starts a new row at p1,
                    // unless p1 lies beyond the sequence end, in which case no marker is drawn.
                    if (needFuzzyEnd) {
                        line = liner.getOrCreateLine(previousStart);
                        int w = line.width();
                        if (p1 - previousStart < w) {
                            uniSB.setCharAt(p1 - previousStart, BioFont.FUZZY);
                        } else {
                            if (p1 <= this.getSequence().length()) {
                                addUnilineAt(previousStart, uniSB);
                                uniSB = createBlankBuilder(lineWidth);
                                previousStart = p1;
                                uniSB.setCharAt(0, BioFont.FUZZY);
                            }
                        }
                        needFuzzyEnd = false;
                    }

                    assert !needFuzzyEnd;

                    // A pending forward arrow is drawn only on circular sequences, at the
                    // sequence's last position. If that position lies in another row, the current
                    // row is emitted first.
                    if (needArrow) {
                        if (this.getSequence().getCircular()) {
                            int endLen = this.getSequence().length();
                            int endStart = lineWidth * ((endLen - 1) / lineWidth) + 1;
                            if (endStart == previousStart) {
                                uniSB.setCharAt(endLen - previousStart, BioFont.CDS_ARROW_FORWARD);
                                needArrow = false;
                            } else {
                                addUnilineAt(previousStart, uniSB);
                                uniSB = createBlankBuilder(lineWidth);
                                previousStart = endStart;
                                uniSB.setCharAt(endLen - previousStart, BioFont.CDS_ARROW_FORWARD);
                                needArrow = false;
                            }
                        } else {
                            needArrow = false;
                        }
                    }
                    assert !needArrow;

                    // Emits the last row that was filled.
                    addUnilineAt(previousStart, uniSB);

                } else { //!fwd

                    // Reverse layout walks from the high end of each block downward, so it
                    // consumes aaseq from its last character backward.
                    int ptr = aaseq.length() - 1;
                    while (bi.hasNext()) {
                        r1 = r2;
                        r2 = bi.next();
                        p2 = r2.getMaxPosition().getEnd();
                        if (r1 == null) {
                            // The first block starts at cdsStart, which includes the arrow column
                            // after the CDS's high end.
                            p2 = cdsStart;
                        }
                        p1 = r2.getMinPosition().getStart();
                        boolean end = false;
                        while (end == false) {

                            int oldStart = previousStart;
                            CDSLine oldLine = line;
                            // Each row's builder width comes from its CDSLine, so rows of
                            // different widths are filled correctly.
                            previousStart = lineWidth * ((p2 - 1) / lineWidth) + 1;
                            line = liner.getOrCreateLine(previousStart);
                            if (oldStart != previousStart) {
                                addUniline(oldLine, uniSB);
                                uniSB = null;
                            }

                            if (uniSB == null) {
                                uniSB = createBlankBuilder(line.width());
                            }

                            // A fuzzy end that reaches position 1 on a circular sequence wraps to
                            // the last position. If the current row is the last row, it is marked
                            // unless the feature itself reaches that position; otherwise the
                            // marker is emitted on the last row's line.
                            if (needFuzzyEnd && r1 == null && loc.getMin() == 1) {
                                if (this.getSequence().getCircular()) {
                                    int bound = line.width() + previousStart - 1;
                                    if (bound == this.getSequence().length()) {
                                        if (loc.getMax() != bound) {
                                            uniSB.setCharAt(line.width() - 1, BioFont.FUZZY);
                                        }
                                    } else {
                                        int lastLen = this.getSequence().length();
                                        int lastStart = lineWidth * ((lastLen - 1) / lineWidth) + 1;
                                        CDSLine lastLine = liner.getOrCreateLine(lastStart);
                                        uniSB.setCharAt(lastLine.width() - 1, BioFont.FUZZY);
                                        addUniline(lastLine, uniSB);
                                        uniSB = createBlankBuilder(line.width());
                                    }
                                }
                                needFuzzyEnd = false;
                            }

                            int num;

                            // Example: with lineWidth 60, the block 50..130 fills 10 columns in
                            // row 121, then 60 columns in row 61, then 11 columns in row 1 (81
                            // bases in total).
                            if (p1 < previousStart) {
                                num = p2 - previousStart + 1;
                            } else {
                                num = p2 - p1 + 1;
                            }
                            uniSB.replace(p2 - previousStart - num + 1, p2 - previousStart + 1,
                             aaseq.substring(ptr - num + 1, ptr + 1));
                            ptr -= num;
                            p2 -= num;
                            end = p2 == p1 - 1;

                        }
                    }

                    // A pending reverse arrow, or FUZZY when the start is fuzzy, wraps to position
                    // 1 of a circular sequence. In row 1 it is skipped if the feature itself
                    // covers position 1.
                    if (needArrow && this.getSequence().getCircular()) {
                        char c = fuzzyStart ? BioFont.FUZZY : BioFont.CDS_ARROW_BACKWARD;
                        if (previousStart == 1) {
                            if (loc.getMin() != 1) {
                                uniSB.setCharAt(0, c);
                            }
                        } else {
                            addUniline(line, uniSB);
                            previousStart = 1;
                            line = liner.getOrCreateLine(previousStart);
                            uniSB = createBlankBuilder(line.width());
                            uniSB.setCharAt(0, c);
                        }
                        needArrow = false;
                    }
                    assert !needArrow;

                    // After the last block, p2 is one below the CDS's low end. The fuzzy marker
                    // goes there, or in the last column of the row that holds p2 when it lies in a
                    // lower row. Nothing is drawn when p2 is 1 or less.
                    if (needFuzzyEnd) {
                        liner.getOrCreateLine(previousStart).width();
                        if (p2 - previousStart >= 0) {
                            uniSB.setCharAt(p2 - previousStart, BioFont.FUZZY);
                            needFuzzyEnd = false;
                        } else {
                            if (p2 <= 1) {

                            } else {
                                addUnilineAt(previousStart, uniSB);
                                previousStart = lineWidth * ((p2 - 1) / lineWidth) + 1;
                                line = liner.getOrCreateLine(previousStart);
                                uniSB = createBlankBuilder(line.width());
                                uniSB.setCharAt(line.width() - 1, BioFont.FUZZY);
                                needFuzzyEnd = false;
                            }
                        }
                    }
                    assert !needFuzzyEnd;

                    addUniline(line, uniSB);

                }
            } finally {
                // Listeners are notified and the text is relocked even when layout throws.
                this.fireLineChange();
                this.getDocument().lockText();
            }
        }
    }

    /**
     * Attaches the builder's text, cut to the width of the row starting at previousStart, as a new
     * uniline. A null builder means nothing was filled and is skipped.
     */
    private void addUnilineAt(int previousStart, StringBuilder uniSB) {
        if (uniSB == null) {
            return;
        }
        CDSLine line = liner.getOrCreateLine(previousStart);
        CDSUniline l = new CDSUniline(line, this, position);
        unilines.add(l);
        l.setViewText(uniSB.substring(0, line.width()));
        line.insertLine(l, true);
    }

    /**
     * Same as addUnilineAt, but for a row whose CDSLine is already known.
     */
    private void addUniline(CDSLine line, StringBuilder uniSB) {
        if (uniSB == null) {
            return;
        }
        CDSUniline l = new CDSUniline(line, this, position);
        unilines.add(l);
        l.setViewText(uniSB.substring(0, line.width()));
        line.insertLine(l, true);
    }

    /**
     * Returns a builder of the given length filled with spaces, so untouched columns render blank.
     */
    private static StringBuilder createBlankBuilder(int length) {
        char[] ca = new char[length];
        for (int i = 0; i < length; i++) {
            ca[i] = ' ';
        }
        StringBuilder sb = new StringBuilder(length);
        sb.append(ca);
        return sb;
    }

    /**
     * Orders lines by ascending start offset, using the difference of the two offsets.
     */
    final class OffsetComparator implements Comparator {

        public final int compare(Object a, Object b) {
            ViewLine l1 = (ViewLine) a, l2 = (ViewLine) b;
            return l1.getStartOffset() - l2.getStartOffset();
        }
    }

    /**
     * The action "delete" removes the feature from the sequence and returns its lowest position. A
     * BioException is logged, triggers a beep and returns 0, and any other action returns 0.
     */
    @Override
    public int editLine(SequenceViewerComponent comp, Object whatToDo) {
        if ("delete".equals(whatToDo)) {
            try {
                this.getSequence().removeFeature(richFeature);
                return richFeature.getLocation().getMin();
            } catch (BioException ex) {
                LOGGER.log(Level.INFO, this.getSequence().getName(), ex);
                java.awt.Toolkit.getDefaultToolkit().beep();
                return 0;
            }
        }
        return 0;
    }

    /**
     * Reports every action as editable, whatever the component or action.
     */
    @Override
    public boolean canEdit(SequenceViewerComponent comp, Object whatToDo) {
        return true;
    }
}
