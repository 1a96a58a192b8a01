/*
 * Lists the open reading frames of each supported nucleic sequence as text in an output tab, in
 * the same way as the coding-region listing. For each sequence a summary header is printed first.
 * Tools.findOpenReadingframes then runs on the original sequence and returns a map from Integer
 * position to symbol list. The entries are printed sorted by position with their raw length.
 * Alphabet or symbol errors from the finder are logged and that sequence is skipped, an
 * interrupted print skips only its own sequence, and the shared writer is closed after all
 * sequences.
 */
package org.taldavik.modules.seqcore.actions.orfs;

import java.io.PrintWriter;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.mellavio.modules.biocore.actions.SeqNucleicAction;
import org.mellavio.modules.biocore.sequences.RichIdentifier;
import org.biojava.bio.seq.Sequence;
import org.biojava.bio.seq.impl.SimpleSequence;
import org.biojava.bio.symbol.IllegalAlphabetException;
import org.biojava.bio.symbol.IllegalSymbolException;
import org.biojava.bio.symbol.SymbolList;
import org.biojavax.RichObjectFactory;
import org.biojavax.bio.seq.SimpleRichSequence;
import org.taldavik.ibe.taldavik.output.IOProviderex;
import org.taldavik.modules.seqcore.printing.SeqPrinter;
import org.taldavik.modules.seqcore.printing.SeqPrinterFactory;
import org.taldavik.modules.seqcore.printing.SeqPrinterInterruptException;
import org.taldavik.modules.seqcore.sequences.geneticcodes.Tools;
import org.openide.ErrorManager;
import org.openide.nodes.Node;
import org.openide.util.HelpCtx;
import org.openide.util.NbBundle;
import org.openide.windows.InputOutput;

public class ListORFsAction extends SeqNucleicAction {

    protected int getMinLength() {
        return 6;
    }

    protected int mode() {
        return 7;
    }

    public String getName() {
        return NbBundle.getMessage(ListORFsAction.class, "LBL_listorfs");
    }

    public HelpCtx getHelpCtx() {
        return HelpCtx.DEFAULT_HELP;
    }

    protected void performSeqAction(Node node, Sequence[] seqs,
            boolean onSelectionFlag) {
        // The title uses seqs[0] when acting on a selection, so that array may not be empty then.
        String seqName = windowTitle(
                (onSelectionFlag ? seqs[0].getName() : node.getName()));
        String windowTitle = seqName + " ("
                + NbBundle.getMessage(ListORFsAction.class, "LBL_orfs") + " )";
        InputOutput io = IOProviderex.getDefault().getIO(windowTitle, false);
        // The tab is brought to the front without taking keyboard focus.
        io.select();
        io.setFocusTaken(false);
        PrintWriter out = io.getOut();
        try {
            SeqPrinter mainPrinter =
                    SeqPrinterFactory.MakeSummarySeqPrinter(out);
            // The two printers write to the same PrintWriter, so their output is interleaved in
            // call order.
            SeqPrinter printer = SeqPrinterFactory.MakeSimpleSeqPrinter(out,
                    false, false, true, true, true);
            for (int n = 0; n < seqs.length; n++) {
                if (isSupported(seqs[n])) {
                    try {
                        RichIdentifier selectedName = RichIdentifier.
                                create(seqs[n]);
                        // This rich wrapper, which carries the display name, is used only for the
                        // summary header; the finder below gets the unwrapped sequence.
                        SimpleRichSequence sequence =
                                new SimpleRichSequence(RichObjectFactory.getDefaultNamespace(),
                                selectedName.getDisplayName(),
                                "",0, seqs[n], null);
                        // The description is set again for each sequence because one summary
                        // printer is shared.
                        mainPrinter.setDescription(
                                NbBundle.getMessage(ListORFsAction.class,
                                "LBL_orfs"));
                        mainPrinter.print(sequence);
                        Map orfPositions;
                        try {
                            // Either exception below logs the problem and continues, leaving the
                            // header already printed with nothing under it.
                            orfPositions = Tools.findOpenReadingframes(seqs[n]);
                        } catch (IllegalAlphabetException e) {
                            ErrorManager.getDefault().notify(ErrorManager.
                                    INFORMATIONAL, e);
                            continue;
                        } catch (IllegalSymbolException e) {
                            ErrorManager.getDefault().notify(ErrorManager.
                                    INFORMATIONAL, e);
                            continue;
                        }
                        // The TreeSet puts the Integer start positions in ascending order before
                        // printing.
                        Set pos = new TreeSet(orfPositions.keySet());
                        if (!pos.isEmpty()) {
                            printer.println(pos.size() + " "
                                    + NbBundle.getMessage(ListORFsAction.class,
                                    "MES_orffound"));
                            for (Iterator it = pos.iterator(); it.hasNext();) {
                                int position = ((Integer) it.next()).intValue();
                                SymbolList seq =
                                        (SymbolList) orfPositions.get(
                                        new Integer(position));
                                // The whole length is reported, with no stop-symbol adjustment as
                                // in the coding-region listing.
                                int seqLen = seq.length();
                                // The position and length words come from
                                // ListCodingRegionsAction's bundle, which is the same package
                                // bundle, giving text such as "<WRD_position> 12 - <WRD_length> =
                                // 40 aa".
                                String descr = NbBundle.getMessage(
                                        ListCodingRegionsAction.class,
                                        "WRD_position") + " " + position;
                                descr += " - " + NbBundle.getMessage(
                                        ListCodingRegionsAction.class,
                                        "WRD_length");
                                descr += " = " + seqLen + " aa";

                                // Each frame is printed as a plain sequence with an empty name,
                                // and the position and length text serves as its description.
                                printer.print(new SimpleSequence(
                                        seq, "", descr, null));
                            }
                        } else {
                            printer.println(NbBundle.getMessage(ListORFsAction.class,
                                    "MES_orfnotfound"));
                            // The blank line separates this message from the next sequence's
                            // output.
                            printer.println("");
                        }
                    } catch (SeqPrinterInterruptException e) {
                        ErrorManager.getDefault().notify(ErrorManager.
                                INFORMATIONAL, e);
                    }
                }
            }
        } finally {
            // The writer is closed here even when an unchecked exception leaves the loop.
            out.close();
        }
    }
}
