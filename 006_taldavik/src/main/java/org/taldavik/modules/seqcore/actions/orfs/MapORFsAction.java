/*
 * Draws an open-reading-frame map for each supported nucleic sequence in an output tab. Each
 * sequence is wrapped as a rich sequence named by its RichIdentifier and passed to the single
 * printer that SeqPrinterFactory.MakeORFPrinter creates. That printer does all the frame finding
 * and layout, and the shared writer is closed once every sequence is done.
 */
package org.taldavik.modules.seqcore.actions.orfs;

import java.io.PrintWriter;

import org.mellavio.modules.biocore.actions.SeqNucleicAction;
import org.mellavio.modules.biocore.sequences.RichIdentifier;
import org.biojava.bio.seq.Sequence;
import org.biojavax.RichObjectFactory;
import org.biojavax.bio.seq.SimpleRichSequence;
import org.taldavik.ibe.taldavik.output.IOProviderex;
import org.taldavik.modules.seqcore.printing.SeqPrinter;
import org.taldavik.modules.seqcore.printing.SeqPrinterFactory;
import org.taldavik.modules.seqcore.printing.SeqPrinterInterruptException;
import org.openide.ErrorManager;
import org.openide.nodes.Node;
import org.openide.util.HelpCtx;
import org.openide.util.NbBundle;
import org.openide.windows.InputOutput;

public class MapORFsAction extends SeqNucleicAction {

    protected int getMinLength() {
        return 6;
    }

    /**
     * This value goes to the superclass hook, in the same way as the coding-region map and unlike
     * the list actions.
     */
    protected int getMaxLength() {
        return 20000;
    }

    protected int mode() {
        return 7;
    }

    public String getName() {
        return NbBundle.getMessage(MapORFsAction.class, "LBL_maporfs");
    }

    public HelpCtx getHelpCtx() {
        return HelpCtx.DEFAULT_HELP;
    }

    protected void performSeqAction(Node node, Sequence[] seqs,
            boolean onSelectionFlag) {
        // When acting on a selection, seqs[0] supplies the title, so the array may not be empty.
        String seqName = windowTitle(
                (onSelectionFlag ? seqs[0].getName() : node.getName()));
        String windowTitle = seqName + " ("
                + NbBundle.getMessage(MapORFsAction.class, "LBL_orfs") + " )";
        InputOutput io = IOProviderex.getDefault().getIO(windowTitle, false);
        io.select();
        io.setFocusTaken(false);
        PrintWriter out = io.getOut();
        try {
            // A single printer serves every sequence in the loop below.
            SeqPrinter printer = SeqPrinterFactory.MakeORFPrinter(out);

            for (int n = 0; n < seqs.length; n++) {
                if (isSupported(seqs[n])) {
                    try {
                        RichIdentifier selectedName = RichIdentifier.
                                create(seqs[n]);
                        String name = selectedName.getDisplayName();
                        // The printer receives the original symbols under the display name, with
                        // an empty accession and version 0.
                        printer.print(new SimpleRichSequence(RichObjectFactory.getDefaultNamespace(),
                                name, "", 0, seqs[n], null));
                    } catch (SeqPrinterInterruptException e) {
                        ErrorManager.getDefault().notify(ErrorManager.
                                INFORMATIONAL, e);
                    }
                }
            }
        } finally {
            // The writer is released in finally regardless of how the loop ends.
            out.close();
        }
    }

}
