package org.taldavik.modules.seqviewer.search;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

import javax.swing.text.BadLocationException;

import org.biojava.bio.BioException;
import org.biojava.bio.seq.DNATools;
import org.biojava.bio.symbol.FiniteAlphabet;
import org.biojava.utils.regex.Matcher;
import org.biojava.utils.regex.Pattern;
import org.biojava.utils.regex.PatternFactory;
import org.biojavax.bio.seq.RichSequence;
import org.taldavik.modules.seqviewer.LineUtilities;
import org.taldavik.modules.seqviewer.ViewerDocument;

/**
 * Finds the motif of the find properties (IUPAC codes allowed, and with FIND_REV_COMP its reverse
 * complement too) in the sequence of a viewer document. Matches are given as sequence positions,
 * start inclusive and end exclusive.
 */
final class SequenceFinder {

    private SequenceFinder() {
    }

    /** Positions {start, end, ...} of a search. */
    static final class FindResult {

        private final int[] positions;

        FindResult(int[] positions) {
            this.positions = positions;
        }

        int[] getFoundSequencePositions() {
            return positions;
        }
    }

    /**
     * All matches lying in the sequence positions pos..end, as start/end pairs followed by -1
     * fill; the array is at least as long as presentBlocks.
     */
    static int[] findBlocks(ViewerDocument doc, int pos, int end, Map<String, Object> findProps,
            int[] presentBlocks) throws BadLocationException {
        List<int[]> found = matches(doc.getSequence(), pos, end, findProps);
        // The array always leaves room for at least one -1 pair and never shrinks below
        // presentBlocks, e.g. 3 matches and 4 present entries give max(4, 8) = 8: six positions,
        // then -1, -1.
        int[] blocks = new int[Math.max(presentBlocks.length, 2 * found.size() + 2)];
        int i = 0;
        for (int[] match : found) {
            blocks[i++] = match[0];
            blocks[i++] = match[1];
        }
        while (i < blocks.length) {
            blocks[i++] = -1;
        }
        return blocks;
    }

    /**
     * Forward, the first match between the sequence positions of the document offsets start and
     * end; backwards, the last match ending before the position of start. Null when the document
     * has no sequence, {-1, -1} when nothing is found.
     */
    static FindResult findResult(ViewerDocument doc, int start, int end, Map<String, Object> findProps,
            boolean backwards) throws BadLocationException {
        RichSequence seq = doc.getSequence();
        if (seq == null) {
            return null;
        }
        // The positions are clamped to 1..length before searching.
        int from = Math.max(1, LineUtilities.getSeqPosition(doc, start));
        int to = Math.min(seq.length(), LineUtilities.getSeqPosition(doc, end));
        // Backwards searches 1..from, and the list is ordered by start, so the last entry is the
        // match that starts latest.
        List<int[]> found = backwards ? matches(seq, 1, Math.min(from, seq.length()), findProps)
                : matches(seq, from, to, findProps);
        if (found.isEmpty()) {
            return new FindResult(new int[]{-1, -1});
        }
        return new FindResult(backwards ? found.get(found.size() - 1) : found.get(0));
    }

    private static List<int[]> matches(RichSequence seq, int pos, int end, Map<String, Object> findProps) {
        List<int[]> found = new ArrayList<int[]>();
        Object what = findProps.get(SequenceFindSupport.FIND_WHAT);
        // An empty or missing motif, or pos after end, finds nothing.
        if (seq == null || what == null || what.toString().length() == 0 || pos > end) {
            return found;
        }
        String motif = what.toString().toLowerCase();
        try {
            PatternFactory factory = PatternFactory.makeFactory((FiniteAlphabet) seq.getAlphabet());
            addMatches(found, factory.compile(motif), seq, pos, end);
            if (Boolean.TRUE.equals(findProps.get(SequenceFindSupport.FIND_REV_COMP))) {
                // A motif that is not DNA makes createDNA throw; the catch then keeps the forward
                // matches already found.
                String revComp = DNATools.reverseComplement(DNATools.createDNA(motif)).seqString();
                // A palindromic motif such as "gaattc" is its own reverse complement; searching it
                // again would list each match twice.
                if (!revComp.equals(motif)) {
                    addMatches(found, factory.compile(revComp), seq, pos, end);
                    Collections.sort(found, new Comparator<int[]>() {
                        public int compare(int[] a, int[] b) {
                            // Subtraction cannot overflow here, because both starts are sequence
                            // positions.
                            return a[0] - b[0];
                        }
                    });
                }
            }
        } catch (BioException ex) {
            // not a motif of the sequence's alphabet (RegexException is a BioException)
        }
        return found;
    }

    private static void addMatches(List<int[]> found, Pattern pattern, RichSequence seq, int pos, int end) {
        Matcher matcher = pattern.matcher(seq.subList(pos, end));
        while (matcher.find()) {
            // The matcher counts from the start of the sublist, so both ends are shifted by pos -
            // 1, e.g. pos 10 and a matcher start of 1 give 10.
            found.add(new int[]{matcher.start() + pos - 1, matcher.end() + pos - 1});
        }
    }
}
