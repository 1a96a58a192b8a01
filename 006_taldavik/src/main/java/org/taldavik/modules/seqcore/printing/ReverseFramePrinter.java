/*
 * Translates the complementary strand in one frame and lays it out under the forward sequence.
 * print reverse-complements DNA or RNA and wraps it in a SimpleSequence under the same name.
 * ProteinTranslationPrinter.print translates it, and the text is then reversed and padded. Protein
 * input throws UnsupportedOperationException, other alphabets IllegalArgumentException.
 */
package org.taldavik.modules.seqcore.printing;

import java.io.PrintWriter;

import org.biojava.bio.seq.DNATools;
import org.biojava.bio.seq.ProteinTools;
import org.biojava.bio.seq.RNATools;
import org.biojava.bio.seq.Sequence;
import org.biojava.bio.seq.impl.SimpleSequence;
import org.biojava.bio.symbol.IllegalAlphabetException;
import org.biojava.bio.symbol.SymbolList;
import org.openide.ErrorManager;

/**
 * <p>Title: ReverseFramePrinter</p>
 * <p>Description: Allows the display of a protein translation of the
 * reverse complement of a sequence seen by a SimpleSeqPrinter.
 */
final class ReverseFramePrinter
        extends ProteinTranslationPrinter
        implements SeqPrinter.Impl {

    //----- Constructor -----------------------------------------------------

    public ReverseFramePrinter(PrintWriter out,
                               int f) {
        super(out, f);
        // Makes the inherited printBlocs take its reverse branch and bloc shift.
        reversePrinting = true;
    }


    //----- methods ---------------------------------------------------------

    @Override
    public final void print(Sequence seq)
            throws SeqPrinterInterruptException {
        try {
            if (seq.getAlphabet() == DNATools.getDNA()) {
                SymbolList rev = DNATools.reverseComplement(seq);
                super.print(new SimpleSequence(rev, null, seq.getName(), null));
            } else if (seq.getAlphabet() == RNATools.getRNA()) { // similar
                SymbolList rev = RNATools.reverseComplement(seq);
                super.print(new SimpleSequence(rev, null, seq.getName(), null));
            } else if (seq.getAlphabet() == ProteinTools.getAlphabet() ||
                    seq.getAlphabet() == ProteinTools.getTAlphabet())
                throw new UnsupportedOperationException(
                        "direct printing of proteins not implemented yet");
            else
                throw new IllegalArgumentException();

        } catch (IllegalAlphabetException iae) {
            SeqPrinterInterruptException pe = new SeqPrinterInterruptException();
            ErrorManager.getDefault().annotate(pe, iae);
            throw pe;
        }
        Object o;
        if (utilities.isTrue(o = getValue(10)

        ))
            seqText = utilities.invertStringby3(seqText, 0);
        seqText = utilities.ReverseString(seqText);
        // The reverse-strand translation dropped (seqLength - frameOffset) % 3 bases at its end,
        // the first forward bases, so as many spaces are prepended: length 10 with frameOffset 0
        // gives one space, with frameOffset 1 none.
        seqText = utilities.SingleString((seqLength - frameOffset) % 3, ' ') +
                seqText;
    }

}
