/*
 * Lists the coding regions found in each supported nucleic sequence as text in an output tab.
 * performSeqAction names the tab after the first selected sequence or the node. For each sequence
 * it prints a summary header and gets a map from Integer position to symbol list from
 * Tools.findCodingRegions. It then prints the entries in ascending position order, each with its
 * length in amino acids. Both printers share one PrintWriter, which is closed once the loop ends,
 * and a sequence that the finder rejects or whose printing is interrupted is logged and skipped
 * while the rest go on.
 */
package org.taldavik.modules.seqcore.actions.orfs;

import java.io.PrintWriter;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.mellavio.modules.biocore.actions.SeqNucleicAction;
import org.mellavio.modules.biocore.sequences.RichIdentifier;
import org.biojava.bio.seq.ProteinTools;
import org.biojava.bio.seq.Sequence;
import org.biojava.bio.seq.impl.SimpleSequence;
import org.biojava.bio.symbol.IllegalAlphabetException;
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

public class ListCodingRegionsAction extends SeqNucleicAction {

    protected int getMinLength() {
        return 6;
    }

    protected int mode() {
        return 7;
    }

    public String getName() {
        return NbBundle.getMessage(ListCodingRegionsAction.class,
                "LBL_listcrs");
    }

    public HelpCtx getHelpCtx() {
        return HelpCtx.DEFAULT_HELP;
    }

    protected void performSeqAction(Node node, Sequence[] seqs,
            boolean onSelectionFlag) {
        // With onSelectionFlag set, the title comes from seqs[0], so the array must hold at least
        // one sequence in that case.
        String seqName = windowTitle(
                (onSelectionFlag ? seqs[0].getName() : node.getName()));
        String windowTitle = seqName + " ("
                + NbBundle.getMessage(ListCodingRegionsAction.class,
                "LBL_crs") + " )";
        InputOutput io = IOProviderex.getDefault().getIO(windowTitle, false);
        // select brings the tab forward, while setFocusTaken(false) leaves keyboard focus where
        // the user had it.
        io.select();
        io.setFocusTaken(false);
        PrintWriter out = io.getOut();
        try {
            // Both printers are created once and reused for every sequence in the loop.
            SeqPrinter mainPrinter =
                    SeqPrinterFactory.MakeSummarySeqPrinter(out);
            SeqPrinter printer = SeqPrinterFactory.MakeSimpleSeqPrinter(
                    out, false, false, true, true, true);
            for (int n = 0; n < seqs.length; n++) {
                // Sequences that isSupported rejects are passed over with no output at all.
                if (isSupported(seqs[n])) {
                    try {
                        RichIdentifier selectedName = RichIdentifier.
                                create(seqs[n]);
                        // Wraps the raw symbols in a rich sequence that carries the display name
                        // from RichIdentifier, an empty accession and version 0, so the summary
                        // header shows that name.
                        SimpleRichSequence sequence =
                                new SimpleRichSequence(RichObjectFactory.getDefaultNamespace(),
                                selectedName.getDisplayName(),
                                "",0, seqs[n], null);
                        // The description is reset before each print because the same summary
                        // printer serves every sequence.
                        mainPrinter.setDescription(
                                NbBundle.getMessage(ListCodingRegionsAction.class,
                                "LBL_crs"));
                        mainPrinter.print(sequence);
                        Map crPositions;
                        try {
                            crPositions = Tools.findCodingRegions(sequence);
                        } catch (IllegalAlphabetException e) {
                            ErrorManager.getDefault().notify(ErrorManager.
                                    INFORMATIONAL, e);
                            // The summary header has already been printed, so a sequence skipped
                            // here shows a header with no region listing under it.
                            continue;
                        }
                        // Copying the keys into a TreeSet sorts the Integer positions in ascending
                        // order, since the map's own key order is not relied on.
                        Set pos = new TreeSet(crPositions.keySet());
                        if (!pos.isEmpty()) {
                            printer.println(pos.size() + " "
                                    + NbBundle.getMessage(
                                    ListCodingRegionsAction.class,
                                    "MES_crfound"));
                            for (Iterator it = pos.iterator(); it.hasNext();) {
                                int position = ((Integer) it.next()).intValue();
                                // A new Integer equal to the key finds the entry, because map
                                // lookup uses equals rather than identity.
                                SymbolList seq =
                                        (SymbolList) crPositions.get(
                                        new Integer(position));
                                int seqLen = seq.length();
                                // a trailing stop symbol is not counted in the length
                                if (seq.symbolAt(seqLen) == ProteinTools.ter()) {
                                    seqLen--;
                                }
                                // Builds text such as "<WRD_position> 42 - <WRD_length> = 100 aa",
                                // with the two words taken from the bundle.
                                String descr = NbBundle.getMessage(
                                        ListCodingRegionsAction.class,
                                        "WRD_position") + " " + position;
                                descr += " - " + NbBundle.getMessage(
                                        ListCodingRegionsAction.class,
                                        "WRD_length");
                                descr += " = " + seqLen + " aa";

                                // The full symbol list is printed, trailing stop included; only
                                // the reported length leaves the stop out.
                                printer.print(new SimpleSequence(
                                        seq, "", descr, null));
                            }
                        } else {
                            printer.println(NbBundle.getMessage(
                                    ListCodingRegionsAction.class,
                                    "MES_crnotfound"));
                            // The blank line keeps the next sequence's header apart from this
                            // message.
                            printer.println("");
                        }
                    } catch (SeqPrinterInterruptException e) {
                        ErrorManager.getDefault().notify(ErrorManager.
                                INFORMATIONAL, e);
                    }
                }
            }
        } finally {
            // Closing in finally releases the tab's writer even if an unchecked exception escapes
            // the loop.
            out.close();
        }
    }
}
