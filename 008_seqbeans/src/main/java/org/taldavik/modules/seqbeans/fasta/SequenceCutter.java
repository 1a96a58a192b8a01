/*
 * Two sequence transformers that each map an array of sequences to a same-length array of cut
 * sequences, keeping the input sequence where a cut does not fit. Truncater takes a fixed-length
 * window counted from the start or from the end. MotifExtractor cuts between the first match of a
 * start motif and the last match of an end motif. Cut results are new SimpleSequence objects named
 * after the source with the 1-based inclusive range appended, such as "seq1[3-6]". Both share one
 * static lock, so no two transforms of either kind run at the same time.
 */
package org.taldavik.modules.seqbeans.fasta;

import java.awt.Toolkit;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import org.biojava.bio.BioException;
import org.biojava.bio.seq.Sequence;
import org.biojava.bio.seq.impl.SimpleSequence;
import org.biojava.bio.symbol.MotifTools;
import org.biojava.bio.symbol.SymbolList;
import org.taldavik.ibe.seqcore.sequences.SeqModifier;

/**
 * Provides functionalities to manage start and end of a sequence.
 */
public abstract class SequenceCutter implements SeqModifier.Transformer {
    private static final Logger LOG = Logger.getLogger(SequenceCutter.class.getName());
    // The lock
    private static final Object LOCK = new Object();

    /**
     * The start cut mode.
     */
	public static String MODE_START = "startcut";

    /**
     * The end cut mode.
     */
	public static String MODE_END = "endcut";

	/**
	 * A sequence transformer that extracts a subsequence of a sequence.
     */
	public static class Truncater extends SequenceCutter {

		private final String mode;
		/**
		 * cutStart is a 1-based position. In start mode it is the first residue of the window; in
		 * end mode it counts from the end, where 1 means the window ends on the last residue.
		 */
		private final int cutStart;
		private final int cutLength;

		public Truncater(String mode, int start, int length) {
			this.mode = mode;
			assert (MODE_START.equals(this.mode) || MODE_END.equals(this.mode));
			this.cutStart = start;
			this.cutLength = length;
		}

		public int getCutStart() {
			return cutStart;
		}

		public int getCutLength() {
			return cutLength;
		}

        /**
         * Transforms the elements of an array of sequences.
         *
         * @param seqs The initial sequences.
         * @return The resulting sequences.
         */
		@Override
        public Sequence[] Transform(final Sequence[] seqs) {
            synchronized (LOCK) {
                // A non-positive start or length rejects the whole call and returns the input
                // array reference itself.
                if (cutStart <= 0 || cutLength <= 0) {
                    LOG.info("Incorrect values for start or length");
                    Toolkit.getDefaultToolkit().beep();
                    return seqs;
                }
                // Initializes the new sequence array.
                Sequence[] inSeqs = seqs;
                // Once the value check passes, null or empty input gives an empty array.
                if (inSeqs == null || inSeqs.length == 0) {
                    return new Sequence[0];
                }
                Sequence[] ret = new Sequence[inSeqs.length];
                for (int i = 0; i < inSeqs.length; i++) {
                    // Extracts the subsequence
                    if (MODE_START.equals(mode)) {
                        Sequence seq = inSeqs[i];
                        int s = cutStart;
                        // Start mode takes cutLength residues from cutStart, inclusive: start 3
                        // and length 4 give 3 to 6.
                        int e = cutStart + cutLength - 1;
                        // Limits if are out of bounds
                        if (s > 0 && e <= seq.length()) {
                            ret[i] = new SimpleSequence(
                                    seq.subList(s, e),
                                    null,
                                    seq.getName() + "[" + s + "-" + e + "]",
                                    null);
                        } else {
                            // A window past the end beeps and keeps the original sequence in that
                            // slot. The other sequences are still cut.
                            Toolkit.getDefaultToolkit().beep();
                            ret[i] = seq;
                        }
                    }
                    // Extracts the sub sequence
                    else if (MODE_END.equals(mode)) {
                        Sequence s1 = inSeqs[i];
                        // End mode counts from the end: e works out to length - cutStart + 1, and
                        // s lies cutLength - 1 before it. For a 10-residue sequence, start 1 and
                        // length 4 give 7 to 10, and start 3 gives 5 to 8.
                        int s = (s1.length() - this.cutStart + 2) - cutLength;
                        int e = s + cutLength - 1;
                        // Limits if outbounds
                        if (s > 0 && e <= s1.length()) {
                            ret[i] = new SimpleSequence(
                                    s1.subList(s, e),
                                    null,
                                    s1.getName() + "[" + s + "-" + e + "]",
                                    null);
                        } else {
                            Toolkit.getDefaultToolkit().beep();
                            ret[i] = s1;
                        }
                    }
                }
                return ret;
            }
		}
	}

	/**
	 * A sequence transformer motif extractor.
	 */
	public static class MotifExtractor extends SequenceCutter {

		private SymbolList startMotif;
		private SymbolList endMotif;
		private boolean includeStart;
		private boolean includeEnd;
		/**
		 * Compiled from the motifs in the constructor. A pattern is null when its motif is null,
		 * empty or yields a regex that fails to compile, and then that side is not cut.
		 */
		private Pattern startPattern;
		private Pattern endPattern;

		public MotifExtractor(SymbolList startMotif, boolean includeStart,
				SymbolList endMotif, boolean includeEnd) {
			this.startMotif = startMotif;
			this.endMotif = endMotif;
			this.includeStart = includeStart;
			this.includeEnd = includeEnd;

			if (startMotif != null && startMotif.length() != 0) {
				try {
					String regex = MotifTools.createRegex(startMotif);
					startPattern = Pattern.compile(regex, Pattern.CASE_INSENSITIVE
							| Pattern.MULTILINE);
				} catch (PatternSyntaxException ex) {
					startPattern = null;
				}
			}
			if (endMotif != null && endMotif.length() != 0) {
				try {
					String regex = MotifTools.createRegex(endMotif);
					endPattern = Pattern.compile(regex, Pattern.CASE_INSENSITIVE
							| Pattern.MULTILINE);
				} catch (PatternSyntaxException ex) {
					endPattern = null;
				}
			}
		}

        /**
         * Transforms the elements of an array of sequences.
         *
         * @param seqs The initial sequences.
         * @return The resulting sequences.
         * @throws org.biojava.bio.BioException
         */
		@Override
        public Sequence[] Transform(final Sequence[] seqs) throws BioException {
            synchronized (LOCK) {

                Sequence[] inSeqs = seqs;
                if (inSeqs == null || inSeqs.length == 0) {
                    return new Sequence[0];
                }
                Sequence[] ret = new Sequence[inSeqs.length];

                // For "ATGCCCTAA" with start ATG and end TAA, both excluded: s = 0+1+3 = 4 and e =
                // 6, giving CCC named "[4-6]". Including both gives 1 to 9.
                for (int i = 0; i < inSeqs.length; i++) {
                    // Continues if length of the sequence is 0.
                    if (inSeqs[i].length() == 0) {
                        // An empty sequence has no residues to search and is passed through.
                        ret[i] = inSeqs[i];
                        continue;
                    }

                    // The whole sequence as a string. Matcher offsets are 0-based, while subList
                    // positions are 1-based.
                    String seq = inSeqs[i].subStr(1, inSeqs[i].length());
                    // The presumptive indexes
                    int s = 1;
                    // The defaults span the whole sequence, so a side without a pattern, or whose
                    // motif is not found, is not cut.
                    int e = inSeqs[i].length();
                    // If there is a start motif.
                    if (startPattern != null) {
                        Matcher match = startPattern.matcher(seq);
                        // Only the first start match counts. Its 0-based start plus 1 is the
                        // 1-based first residue of the motif, and skipping the motif adds its
                        // length.
                        if (match.find()) {
                            // Adds one because starts at zero.
                            s = match.start() + 1;
                            // Skips the motif when it is not included
                            if (!includeStart) {
                                s += startMotif.length();
                            }
                        }
                    }
                    // If there is an end motif
                    if (endPattern != null) {
                        Matcher match = endPattern.matcher(seq);
                        // Every match is visited, so e ends at the last one. A 0-based match start
                        // equals the 1-based position just before the motif, so excluding it needs
                        // no adjustment; including it adds the motif length.
                        while (match.find()) {
                            e = match.start();
                            if (includeEnd) {
                                e += endMotif.length();
                            }
                        }
                    }
                    // The indexes check.
                    if (s < e) {
                        // Extraction of the sequence
                        ret[i] = new SimpleSequence(
                                inSeqs[i].subList(s, e),
                                null,
                                inSeqs[i].getName() + "[" + s + "-" + e + "]",
                                null);
                    } else {
                        // When s is not below e, for example when the last end match comes before
                        // the start match, the sequence is kept uncut.
                        ret[i] = inSeqs[i];
                    }
                }
                return ret;
            }
		}
	}
}
