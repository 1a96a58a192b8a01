/*
 * Copies one sequence taken from the selected nodes to the system clipboard. It offers a sequence
 * flavor built by SequenceTransfer together with a plain-text flavor of the residues. Nodes are
 * scanned in selection order, and the first one whose SeqProvider yields at least one sequence
 * decides what is copied.
 */
package org.taldavik.modules.seqcore.sequences.features.actions;

import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.DataFlavor;
import java.io.IOException;

import org.biojava.bio.seq.Sequence;
import org.mellavio.modules.biocore.sequences.SeqProvider;
import org.taldavik.ibe.seqcore.datatransfer.SequenceTransfer;
import org.openide.nodes.Node;
import org.openide.util.HelpCtx;
import org.openide.util.Lookup;
import org.openide.util.NbBundle;
import org.openide.util.actions.CookieAction;
import org.openide.util.datatransfer.ExClipboard;
import org.openide.util.datatransfer.ExTransferable;

/**
 * Copies the sequence of the selected node to the clipboard, both as a
 * sequence and as plain text.
 */
public class CopyFeatureSequenceAction extends CookieAction {

    @Override
    protected Class<?>[] cookieClasses() {
        return new Class<?>[]{SeqProvider.class};
    }

    @Override
    protected int mode() {
        // Enabled when at least one selected node offers a SeqProvider.
        return CookieAction.MODE_ANY;
    }

    @Override
    public HelpCtx getHelpCtx() {
        return HelpCtx.DEFAULT_HELP;
    }

    @Override
    public String getName() {
        return NbBundle.getMessage(CopyFeatureSequenceAction.class, "LBL_copyfeatureseq");
    }

    @Override
    protected boolean asynchronous() {
        return false;
    }

    @Override
    protected void performAction(Node[] nodes) {
        // The clipboard holds one sequence: the first one the selected nodes provide.
        for (Node node : nodes) {
            SeqProvider provider = node.getLookup().lookup(SeqProvider.class);
            if (provider == null) {
                continue;
            }
            Sequence[] sequences = provider.getSequences();
            // A provider that returns null or an empty array is passed over in favour of the next
            // node.
            if (sequences == null || sequences.length == 0) {
                continue;
            }
            // Only the first sequence of a provider is copied, even when it offers several.
            final Sequence sequence = sequences[0];
            ExTransferable transferable = ExTransferable.create(SequenceTransfer.createTransferable(sequence));
            // Adding a string flavor lets plain text editors paste the residues as well.
            transferable.put(new ExTransferable.Single(DataFlavor.stringFlavor) {
                @Override
                protected Object getData() throws IOException {
                    // The text is produced only when a paste asks for this flavor, not at copy
                    // time.
                    return sequence.seqString();
                }
            });
            // The clipboard is found through the default lookup.
            Clipboard clipboard = Lookup.getDefault().lookup(ExClipboard.class);
            clipboard.setContents(transferable, null);
            // Returning here stops the scan once a sequence has been copied.
            return;
        }
    }
}
