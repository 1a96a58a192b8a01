package org.taldavik.modules.seqcore.printing;

import org.biojava.bio.seq.Sequence;

/**
 * Output of a whole sequence in FASTA format.
 */
public interface FASTAPrinter {

    /**
     * Print seq in the output with the FASTA format.
     */
    public void printFASTA(Sequence seq) throws SeqPrinterInterruptException;
}
