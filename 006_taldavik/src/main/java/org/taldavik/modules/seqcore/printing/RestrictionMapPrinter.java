/*
 * Prints an ASCII restriction map for DNA or RNA. It detaches the current sub printers and
 * attaches a RestrictionSiteLinePrinter, lays out all lines, and frames them with the display
 * name, an optional summary and a trailing blank line. Stage marks are recorded around each part.
 */
package org.taldavik.modules.seqcore.printing;

import java.io.PrintWriter;

import org.mellavio.modules.biocore.sequences.RichIdentifier;
import org.biojava.bio.seq.DNATools;
import org.biojava.bio.seq.RNATools;
import org.biojava.bio.seq.Sequence;
import org.biojava.bio.symbol.Alphabet;
import org.taldavik.modules.seqcore.sequences.SeqUtilities;

/**
 * This printer draws a restriction map in ASCII.
 */
final class RestrictionMapPrinter
        extends MultiLinePrinter
        implements SeqPrinter.Impl {

    /** lazy initializer. */
    private boolean initialized = false;

    private LinePrinter restrictionPrinter;

    public RestrictionMapPrinter(PrintWriter p) {
        super(p);
    }


    @Override
    public final synchronized void initPrinter() {
        if (!initialized) {
            initialized = true;
        }
    }


    @Override
    public final void print(Sequence s)
            throws SeqPrinterInterruptException {
        resetPrinter();
        seqLength = s.length();

        if (seqLength == 0) // do nothing
            return;

        Detach();
        Alphabet alpha;
        if ((alpha = s.getAlphabet()) == DNATools.getDNA() ||
                alpha == RNATools.getRNA()) {
            // Created on the first nucleic print and reused; any other alphabet throws
            // IllegalArgumentException.
            if (restrictionPrinter == null)
                restrictionPrinter = new RestrictionSiteLinePrinter(getWriter());
            Attach(restrictionPrinter);
        } else {
            throw new IllegalArgumentException();
        }

        adjustFrontSize();
        printAll(s);

        mark(0);
        mark(2);
        //-- print title
        Object o;
        print(RichIdentifier.create(s).getDisplayName());

        // The summary is printed when setting 23 is unset or true; a non-Boolean value there fails
        // the cast.
        if (((o = getValue(23)) == null ||
                ((Boolean) o).booleanValue()))
            println(SeqUtilities.summary(s));
        mark(3);
        mark(6);
        //-- setup sequence printing and draw

        printAllLines();
        mark(7);
        println("");
        mark(1);
    }


}
