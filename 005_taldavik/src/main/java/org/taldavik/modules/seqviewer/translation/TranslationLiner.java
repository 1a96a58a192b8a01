package org.taldavik.modules.seqviewer.translation;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.TreeMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.biojava.bio.BioException;
import org.biojava.bio.seq.DNATools;
import org.biojava.bio.seq.ProteinTools;
import org.biojava.bio.seq.io.SymbolTokenization;
import org.biojava.bio.symbol.Location;
import org.biojava.bio.symbol.SymbolList;
import org.biojava.bio.symbol.SymbolListViews;
import org.biojava.bio.symbol.TranslationTable;
import org.biojava.utils.ChangeEvent;
import org.biojavax.bio.seq.RichFeature;
import org.biojavax.bio.seq.RichSequence;
import org.taldavik.ibe.seqcore.sequences.Translatable;
import org.taldavik.modules.seqcore.sequences.geneticcodes.CodesSettings;
import org.taldavik.modules.seqviewer.ViewerDocument;
import org.taldavik.modules.seqviewer.features.FeaturePiper;
import org.taldavik.modules.seqviewer.lines.ViewLine;

/**
 * Shows the "translated" extra feature of one frame (1..3 forward, 4..6 reverse) as one-letter
 * amino acids under or over the DNA. Codons of frame f start at the positions p with
 * p mod 3 == f mod 3 (f - 3 for the reverse frames); the amino acid is written over the first base
 * of its codon as read on its strand: p forward, p + 2 reverse.
 */
public class TranslationLiner extends FeaturePiper {

    private static final Logger logger = Logger.getLogger(TranslationLiner.class.getName());

    private final int frame;
    private final List<ViewLine> lines = new ArrayList<ViewLine>();

    public TranslationLiner(ViewerDocument doc, int frame) {
        // Translations are read from the extra features of the sequence.
        super(doc, Translatable.KEY_TRANSLATED, true);
        this.frame = frame;
    }

    /** Layer id of the frame's liner. */
    public static String frameToID(int frame) {
        return TranslationLiner.class.getName() + "#" + frame;
    }

    /** Z position of the frame's lines. */
    public static int frameToZpos(int frame) {
        switch (frame) {
            case 1: return ViewLine.TRANSLATION_FR1_ZPOS;
            case 2: return ViewLine.TRANSLATION_FR2_ZPOS;
            case 3: return ViewLine.TRANSLATION_FR3_ZPOS;
            case 4: return ViewLine.TRANSLATION_FR4_ZPOS;
            case 5: return ViewLine.TRANSLATION_FR5_ZPOS;
            case 6: return ViewLine.TRANSLATION_FR6_ZPOS;
        }
        // Only frames 1..6 have a z position.
        throw new IllegalArgumentException("Wrong frame: " + frame);
    }

    @Override
    protected boolean acceptFeature(RichFeature feature) {
        return Translatable.Tools.isTranslatedFeature(feature)
                && Translatable.Tools.getFrame(feature) == frame;
    }

    /** Reachable from the translation lines of this package. */
    @Override
    protected void changeFeature(RichFeature feature, ChangeEvent ev, boolean remove) {
        super.changeFeature(feature, ev, remove);
    }

    /** The frame's feature, or null when the frame is not translated. */
    public RichFeature getRichFeature() {
        Set<RichFeature> features = getFeatures();
        // Only the first feature in location order is drawn, so a frame shows one translation.
        return features.isEmpty() ? null : features.iterator().next();
    }

    @Override
    public List<ViewLine> getLines() {
        synchronized (getlineLock()) {
            return new ArrayList<ViewLine>(lines);
        }
    }

    /**
     * Removes the old lines, then adds one translation line to every sequence line the feature's
     * blocks touch.
     */
    @Override
    protected void updateLines() {
        synchronized (getlineLock()) {
            try {
                // The text is unlocked while lines change; the finally locks it again and fires
                // the change even on the early return.
                getDocument().unlockText();
                for (ViewLine line : lines) {
                    ViewLine parent = line.getParent();
                    // Only a line whose parent is still valid is detached; the others are just
                    // dropped from the list.
                    if (line.isValid() && parent != null && parent.isValid()) {
                        parent.removeLine(line);
                    }
                }
                lines.clear();

                RichFeature feature = getRichFeature();
                RichSequence seq = getSequence();
                if (feature == null || seq == null || seq.length() == 0) {
                    return;
                }
                // Row r covers sequence positions r*width+1..(r+1)*width, e.g. with width 60,
                // position 61 is in row (61-1)/60 = 1.
                int width = getDocumentWidth() - 1;
                char[] text = new char[seq.length()];
                Arrays.fill(text, ' ');
                TreeMap<Integer, List<Location>> blocksByRow = new TreeMap<Integer, List<Location>>();
                for (Iterator<?> it = feature.getLocation().blockIterator(); it.hasNext();) {
                    Location block = (Location) it.next();
                    int min = Math.max(1, block.getMin());
                    int max = Math.min(seq.length(), block.getMax());
                    // A block lying wholly outside the sequence is skipped after clipping.
                    if (min > max) {
                        continue;
                    }
                    translateBlock(seq, min, max, text);
                    // A block spanning several rows is listed for each of them, e.g. with width
                    // 60, block 50..130 is listed for rows 0, 1 and 2.
                    for (int row = (min - 1) / width; row <= (max - 1) / width; row++) {
                        List<Location> rowBlocks = blocksByRow.get(row);
                        if (rowBlocks == null) {
                            rowBlocks = new ArrayList<Location>();
                            blocksByRow.put(row, rowBlocks);
                        }
                        rowBlocks.add(block);
                    }
                }

                ViewLine root = getDocument().getViewLineRootElement();
                for (Integer row : blocksByRow.keySet()) {
                    // Rows come in ascending order, so once one has no sequence line, none of the
                    // later rows do either.
                    if (row >= root.getElementCount()) {
                        break;
                    }
                    ViewLine sequenceLine = (ViewLine) root.getElement(row);
                    int start = row * width;
                    // The last row may be shorter than width.
                    int end = Math.min(start + width, text.length);
                    TranslationLine line = new TranslationLine(sequenceLine, this, frame, frameToZpos(frame));
                    line.setLocations(blocksByRow.get(row));
                    line.setViewText(new String(text, start, end - start));
                    sequenceLine.insertLine(line, true);
                    lines.add(line);
                }
            } finally {
                fireLineChange();
                getDocument().lockText();
            }
        }
    }

    /**
     * Writes the amino acids of the whole codons of this frame lying in min..max into text
     * (0-based by sequence position); an ambiguous codon gives 'X', a stop '*'.
     */
    private void translateBlock(RichSequence seq, int min, int max, char[] text) {
        int phase = frame > 3 ? frame - 3 : frame;
        // This is the smallest p >= min with p mod 3 == phase mod 3; Java's % can be negative,
        // hence + 3. E.g. phase 2 and min 10: (2-10)%3 = -2, (-2+3)%3 = 1, so first = 11.
        int first = min + ((phase - min) % 3 + 3) % 3;
        // A span too short for one whole codon draws nothing.
        if (first + 2 > max) {
            return;
        }
        // This ends the span on the last whole codon, e.g. first 11 and max 30: 20/3*3 = 18, so
        // last = 28 and the codons cover 11..28.
        int last = first + (max - first + 1) / 3 * 3 - 1;
        try {
            SymbolTokenization aaToken = ProteinTools.getTAlphabet().getTokenization("token");
            TranslationTable table = CodesSettings.getCurrentTranslationTable();
            SymbolList dna = seq.subList(first, last);
            if (frame > 3) {
                // Reversed, the first codon read is the one ending at last, which is why the
                // positions below count down from last.
                dna = DNATools.reverseComplement(dna);
            }
            // The DNA is made RNA and cut into triplets for the translation table; count is
            // (last-first+1)/3.
            SymbolList codons = SymbolListViews.windowedSymbolList(DNATools.toRNA(dna), 3);
            int count = codons.length();
            for (int i = 1; i <= count; i++) {
                char aa = 'X';
                try {
                    aa = aaToken.tokenizeSymbol(table.translate(codons.symbolAt(i))).charAt(0);
                } catch (BioException ex) {
                    // ambiguous codon
                }
                // the i-th codon read on the reverse strand starts at last - 3(i-1)
                int pos = frame > 3 ? last - 3 * (i - 1) : first + 3 * (i - 1);
                // E.g. first 11 and last 28: forward, codon 6 is written at 26; reverse, codon 1
                // is written at 28 and codon 6 at 13.
                text[pos - 1] = aa;
            }
        } catch (BioException ex) {
            // A failure here leaves this block blank, and the other blocks are still drawn.
            logger.log(Level.INFO, "Translation not drawn", ex);
        }
    }
}
