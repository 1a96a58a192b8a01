/*
 * Writes a properties report for each supported DNA sequence to a named output tab. The report
 * gives length in kilobases, A/T/C/G and AT/GC percentages, double-stranded molecular weight and
 * molar amount per microgram. The overrides give the base action its minimum length, mode, name
 * and icon, and the base action calls performSeqAction with the chosen node and sequences. Every
 * line goes through one summary printer that wraps the tab's writer, and that writer is closed
 * after the loop.
 */
package org.taldavik.modules.seqcore.actions.properties;

import java.io.PrintWriter;

import org.mellavio.modules.biocore.actions.SeqDNAAction;
import org.mellavio.modules.biocore.sequences.RichIdentifier;
import org.biojava.bio.seq.DNATools;
import org.biojava.bio.seq.Sequence;
import org.biojava.bio.seq.impl.SimpleSequence;
import org.taldavik.ibe.taldavik.output.IOProviderex;
import org.taldavik.modules.seqcore.printing.SeqPrinter;
import org.taldavik.modules.seqcore.printing.SeqPrinterFactory;
import org.taldavik.modules.seqcore.printing.SeqPrinterInterruptException;
import org.taldavik.modules.seqcore.sequences.SeqUtilities;
import org.openide.nodes.Node;
import org.openide.util.HelpCtx;
import org.openide.util.NbBundle;
import org.openide.windows.InputOutput;

public class DNAPropertiesAction extends SeqDNAAction {

    @Override
    protected int getMinLength() {
        return 101;
    }

    @Override
    public HelpCtx getHelpCtx() {
        return HelpCtx.DEFAULT_HELP;
    }

    @Override
    public String getName() {
        return NbBundle.getMessage(DNAPropertiesAction.class, "LBL_dnaproperties");
    }

    @Override
    protected int mode() {
        return 7;
    }

    @Override
    protected String iconResource() {
        return "org/taldavik/modules/seqcore/resources/properties.gif";
    }

    /**
     * Prints length, base content, molecular weight and molar amounts
     * of each supported sequence to the output window.
     */
    @Override
    protected void performSeqAction(Node node, Sequence[] seqs, boolean multiple) {
        // Show the results in the output window.
        // Create output tab, or find existing one
        InputOutput io = null;
        // With a single selection the tab is titled after the node. With several, it takes the
        // first sequence's name, so seqs must not be empty in that case.
        String title = windowTitle(!multiple ? node.getName() : seqs[0].getName());

        String tabTitle = title + " (" + NbBundle.getMessage(DNAPropertiesAction.class, "LBL_properties") + ")";
        io = IOProviderex.getDefault().getIO(tabTitle, false);

        // Set tab to be the topmost
        io.select();
        // Selects the tab without taking keyboard focus from the window the user is working in.
        io.setFocusTaken(false);

        // Get the output writer
        PrintWriter out = io.getOut();

        // The finally block closes the writer even if an unchecked exception escapes the loop.
        try {
        SeqPrinter summaryPrinter = SeqPrinterFactory.MakeSummarySeqPrinter(out);

            // Loop through input sequences
            for (int i = 0; i < seqs.length; i++) {

                // Unsupported sequences are skipped with no message, so the tab may show fewer
                // entries than were selected.
                if (!isSupported(seqs[i])) {
                    // Pass over if sequences are unsupported
                    continue;
                }

                // A SeqPrinterInterruptException drops the rest of the current sequence's report,
                // but the loop goes on to the next sequence.
                try {
                    RichIdentifier ri = RichIdentifier.create(seqs[i]);

                    // The copy carries the identifier's display name, so the summary header shows
                    // that name instead of the raw sequence name.
                    SimpleSequence out_seq = new SimpleSequence(seqs[i], null, ri.getDisplayName(),
                            null);

                    // Print sequence summary
                    summaryPrinter.setDescription(NbBundle.getMessage(DNAPropertiesAction.class, "LBL_properties"));
                    summaryPrinter.print(out_seq);

                    // Length
                    int len = seqs[i].length();
                    double kb = len / 1000.0;
                    // Rounds to two decimals: 1234 bases gives 1.234, rint(123.4) = 123, so 1.23.
                    // Only values strictly above 1 get the plural unit, so exactly 1.0 prints as
                    // kB.
                    kb = Math.rint(kb * 100) / 100;
                    String df_output = "Length = " + String.valueOf(kb);
                    if (kb > 1) {
                        df_output += " kBs";
                    } else {
                        df_output += " kB";
                    }
                    summaryPrinter.println(df_output);

                    // Getting the base content
                    double a_number = SeqUtilities.SymbolContent(seqs[i], DNATools.a());
                    double t_number = SeqUtilities.SymbolContent(seqs[i], DNATools.t());
                    double c_number = SeqUtilities.SymbolContent(seqs[i], DNATools.c());
                    double g_number = SeqUtilities.SymbolContent(seqs[i], DNATools.g());

                    // The sums are taken before rounding, so AT and GC come from the exact
                    // fractions rather than from two values that were already rounded.
                    double gc_number = g_number + c_number;
                    double at_number = t_number + a_number;


                    // Rounding to nearest 1/10th of one per cent
                    a_number = Math.rint(a_number * 1000) / 10;
                    t_number = Math.rint(t_number * 1000) / 10;
                    c_number = Math.rint(c_number * 1000) / 10;
                    g_number = Math.rint(g_number * 1000) / 10;

                    at_number = Math.rint(at_number * 1000) / 10;
                    gc_number = Math.rint(gc_number * 1000) / 10;

                    df_output = "Content:";
                    summaryPrinter.println(df_output);
                    df_output = "   A = " + String.valueOf(a_number) + "%";
                    df_output += "  T = " + String.valueOf(t_number) + "%";
                    summaryPrinter.println(df_output);
                    df_output = "   C = " + String.valueOf(c_number) + "%";
                    df_output += "  G = " + String.valueOf(g_number) + "%";
                    summaryPrinter.println(df_output);
                    df_output = "  AT = " + String.valueOf(at_number) + "%";
                    df_output += " GC = " + String.valueOf(gc_number) + "%";
                    summaryPrinter.println(df_output);


                    double mw = SeqUtilities.getDSDNAMolecularWeight(seqs[i], false);
                    double kda = mw / 1000;
                    // A weight of 66123 becomes 66.123 and then rounds to 66.12 kDa.
                    kda = Math.rint(kda * 100) / 100;
                    df_output = "MW = " + String.valueOf(kda) + " kDa (no 5' phosphate, dsDNA)";

                    summaryPrinter.println(df_output);

                    summaryPrinter.println("1x OD260 = 50 \u00b5g/ml (dsDNA)");

                    // Molar amount per microgram, in the largest unit giving a value above 0.1
                    double nmol = Math.rint((1e-6 / mw / 1e-9) * 100) / 100.0;
                    if (nmol > 0.1) {
                        df_output = "nmole/\u00b5g = " + String.valueOf(nmol) + " nmol";
                        summaryPrinter.println(df_output);
                    } else {
                        // Continuing the example, 1.515e-11 mol divided by 1e-12 gives 15.15 pmol,
                        // which is printed. Each test compares the rounded value against 0.1.
                        double pmol = Math.rint((1e-6 / mw / 1e-12) * 100) / 100;
                        if (pmol > 0.1) {
                            df_output = "pmole/\u00b5g = " + String.valueOf(pmol) + " pmol";
                            summaryPrinter.println(df_output);
                        } else {
                            double fmol = Math.rint((1e-6 / mw / 1e-15) * 100) / 100;
                            // If even the femtomole value rounds to 0.1 or less, no molar line is
                            // printed at all.
                            if (fmol > 0.1) {
                                df_output = "fmole/\u00b5g = " + String.valueOf(fmol) + " fmol";
                                summaryPrinter.println(df_output);
                            }
                        }
                    }

                    // Print empty line
                    summaryPrinter.println("");

                } catch (SeqPrinterInterruptException e) {
                    // Silent
                }
            }
        } finally {
            // Close output writer
            out.close();
        }
    }
}
