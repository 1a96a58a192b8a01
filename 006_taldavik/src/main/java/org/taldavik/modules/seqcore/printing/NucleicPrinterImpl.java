/*
 * Loads a sequence for a printer and prints nothing itself: it only keeps the sequence length and
 * its text as produced by SeqUtilities.
 */
package org.taldavik.modules.seqcore.printing;

import java.io.PrintWriter;

import org.biojava.bio.seq.Sequence;
import org.taldavik.modules.seqcore.sequences.SeqUtilities;

/**
 * Builds nucleic acid sequence. Basic class for nucleic acid printing process.
 * 
 */

public class NucleicPrinterImpl extends LinePrinter implements SeqPrinter.Impl {

    public NucleicPrinterImpl(PrintWriter out) {
	super(out);
    }

    @Override
    public void initPrinter() {
    }

    @Override
    public void resetPrinter(){
        super.resetPrinter();
    }

    @Override
    public void print(Sequence sequence) throws SeqPrinterInterruptException {
        // These fields are what LinePrinter's own line output later reads.
        seqLength = sequence.length();
	seqText = SeqUtilities.sequenceString(sequence);

    }
}
