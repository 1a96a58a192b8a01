/*
 * Prints the complementary strand of a DNA or RNA sequence as a sub printer. print computes the
 * reverse complement and reverses its text again, leaving seqText for the inherited line printing.
 * When setting 18 is true, printline adds a row of '|' marks at stage 4 before each line.
 */
package org.taldavik.modules.seqcore.printing;

import java.io.PrintWriter;

import org.biojava.bio.BioException;
import org.biojava.bio.seq.DNATools;
import org.biojava.bio.seq.RNATools;
import org.biojava.bio.seq.Sequence;
import org.biojava.bio.symbol.SymbolList;
import org.taldavik.modules.seqcore.sequences.SeqUtilities;
import org.openide.ErrorManager;

/**
 * This printer prints the reverse complement of a DNA or RNA sequence. It is meant
 * to be attached to another printer as a sub printer.
 */
final class ReverseComplementPrinter
        extends LinePrinter
        implements SeqPrinter.Impl {

    public ReverseComplementPrinter(PrintWriter out) {
        super(out);
        // Flags reverse layout for the inherited printing code.
        reversePrinting = true;
    }

    @Override
    public final void initPrinter() {
    }

    @Override
    public final void resetPrinter() {
        super.resetPrinter();
    }

    @Override
    public final boolean printline()
            throws SeqPrinterInterruptException {
        Object o;
        if (stage == 4 &&
                (utilities.isTrue(o = getValue(18))
                )) {
            int inc = getLineSize();
            // On the last line the mark row covers only the remaining bases, for example 5 marks
            // when 5 remain, and is skipped when none remain.
            if (seqCount + inc > seqLength)
                inc = seqLength - seqCount;
            if (inc != 0) {
                print(getFrontText());
                printBlocs(utilities.SingleString(inc, '|'));
                println("");
            }

        }
        return super.printline();
    }


    @Override
    public final void print(Sequence s)
            throws SeqPrinterInterruptException {
        try {
            SymbolList seq;
            // Any alphabet other than DNA or RNA throws IllegalArgumentException; BioException is
            // wrapped and annotated.
            if (s.getAlphabet() == DNATools.getDNA())
                seq = DNATools.reverseComplement(s);
            else if (s.getAlphabet() == RNATools.getRNA())
                seq = RNATools.reverseComplement(s);
            else
                throw new IllegalArgumentException();

            //reverse and complement
            seqText = SeqUtilities.sequenceString(seq);
        } catch (BioException be) {
            SeqPrinterInterruptException pe = new SeqPrinterInterruptException();
            ErrorManager.getDefault().annotate(pe, be);
            throw pe;
        }
        // Reversing the reverse complement puts each complementary base in the column of the base
        // it pairs with.
        seqLength = s.length();
        // reverse the text for printing
        seqText = utilities.ReverseString(seqText);
    }


}
