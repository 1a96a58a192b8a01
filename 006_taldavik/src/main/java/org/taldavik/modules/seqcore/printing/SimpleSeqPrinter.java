/*
 * Prints a sequence as a title, optional summary, numbering line and sequence lines, using a
 * nucleic or protein sub printer chosen by alphabet. initPrinter caches setting 2 once. print
 * stops early for an empty sequence or summary-only output. Otherwise it takes segmentation from
 * the constructor's explicit choices or the global SeqPrinterSettings, lays out all lines and
 * prints them between stage marks.
 */
package org.taldavik.modules.seqcore.printing;

import java.io.PrintWriter;

import org.mellavio.modules.biocore.sequences.RichIdentifier;
import org.biojava.bio.seq.DNATools;
import org.biojava.bio.seq.ProteinTools;
import org.biojava.bio.seq.RNATools;
import org.biojava.bio.seq.Sequence;
import org.biojava.bio.symbol.Alphabet;
import org.taldavik.modules.seqcore.printing.settings.SeqPrinterSettings;
import org.taldavik.modules.seqcore.sequences.SeqUtilities;

/**
 * <p>Prints a nucleic or protein sequence with its title and summary.</p>
 */
final class SimpleSeqPrinter
        extends MultiLinePrinter
        implements SeqPrinter.Impl {


    /** Lazy initializer. */
    private boolean initialized = false;

    /** Local reference to settings. */
    private Integer numbering;
    /**
     * Set only by the six-argument constructor; when true, print uses segmented and ignores the
     * global settings.
     */
    private boolean explicitSettings;
    private boolean segmented;

    /** Printers*/
    private LinePrinter nucleicPrinter;
    private LinePrinter proteinPrinter;

    public SimpleSeqPrinter(PrintWriter p) {
        super(p);
    }

    public SimpleSeqPrinter(PrintWriter out, boolean title, boolean summary,
                            boolean numbering, boolean segment, boolean spaceProt) {

        this(out);
        // Runs before the overrides below, so numbering first holds setting 2 as it stood; later
        // initPrinter calls, such as the factory's, do nothing.
        initPrinter();
        if (!title)
            setValue(22, new Boolean(false));
        if (!summary)
            setValue(23, new Boolean(false));
        if (!numbering) {
            this.numbering = new Integer(0);
            setValue(2, this.numbering);
        }
        explicitSettings = true;


        segmented = segment;
        setValue(4,
                new Boolean(spaceProt));

        if (spaceProt) {
            setValue(7, new Integer(6));

        } else
            setValue(7, new Integer(1));


    }

    @Override
    public final void initPrinter() {
        if (!initialized) {
            Object o;
            if ((o = getValue(2)) != null)
                numbering = (Integer) o;
            else
                numbering = null;
            initialized = true;
        }
    }


    @Override
    public final void print(Sequence s)
            throws SeqPrinterInterruptException {
        resetPrinter();
        seqLength = s.length();
        // An empty sequence prints only its title and a newline.
        if (seqLength ==
                0) {
            mark(0);
            mark(2);
            //-- print title
            print(RichIdentifier.create(s).getDisplayName());
            mark(3);
            println("");
            mark(1);
            return;
        }
        Object o;
        // Summary-only output: title and summary, plus a blank line when setting 19 is true,
        // without sequence lines.
        if (utilities.isTrue(getValue(23))) {
            mark(0);
            mark(2);
            //-- print title and summary
            print(RichIdentifier.create(s).getDisplayName());
            println(SeqUtilities.summary(s));
            mark(3);

            if (utilities.isTrue(getValue(19)))
                println("");
            mark(1);
            return;
        }

        Detach();
        int factor = 10;
        setValue(0, new Integer(0));

        Alphabet alpha;
        if ((alpha = s.getAlphabet()) == DNATools.getDNA() ||
                alpha == RNATools.getRNA()) {
            // Sub printers are created once and reused; any other alphabet throws
            // IllegalArgumentException.
            if (nucleicPrinter == null)
                nucleicPrinter = new NucleicPrinterImpl(getWriter());
            Attach(nucleicPrinter);

        } else if (alpha == ProteinTools.getAlphabet() ||
                alpha == ProteinTools.getTAlphabet()) {
            if (proteinPrinter == null)
                proteinPrinter = new ProteinTranslationPrinter(getWriter());
            Attach(proteinPrinter);
            // With setting 10 true on a protein, the factor drops from 10 to 3 and setting 0
            // becomes 2.
            if (utilities.isTrue(o = getValue(10))) {
                factor = 3;
                setValue(0, new Integer(2));
            }
        } else {
            throw new IllegalArgumentException();
        }
        SeqPrinterSettings settings =
                SeqPrinterSettings.getDefault();

        // N.B. explicitSettings ignores global settings!
        if (explicitSettings) {
            setValue(8, segmented);
            setValue(9, new Integer(factor));
        } else if (settings.isSegment()) {
            setValue(8,
                    settings.isSegment());
            setValue(9, new Integer(factor));
            // Under global settings a factor of 3 rounds the line size down to a multiple of 3,
            // for example 50 becomes 48; a divisible size sets nothing.
            if (factor == 3) {
                int size = settings.getLineSize();
                int mod = size % 3;
                if (mod != 0)
                    setValue(6,
                            new Integer(size - mod));
            }
        }

        adjustFrontSize();
        printAll(s);

        mark(0);
        mark(2);
        //-- print title
        print(RichIdentifier.create(s).getDisplayName());

        // The summary is printed when setting 23 is unset or false here, since true returned
        // earlier; a non-Boolean value fails the cast.
        if (((o = getValue(23)) == null ||
                ((Boolean) o).booleanValue()))
            println(SeqUtilities.summary(s));

        mark(3);
        mark(4);
        //-- print the numbering line
        setValue(2, numbering);
        printline();
        setValue(2, new Integer(0));

        mark(5);

        mark(6);
        //-- setup sequence printing and print
        printAllLines();
        mark(7);

        // add a blank line separator between blocs of sequence.
        println("");
        mark(1);
    }

}
