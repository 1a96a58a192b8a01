/*
 * Rewraps the body of each selected FASTA record by asking its binding to print the record again
 * with its current symbols. The new text then follows the line width and letter case of the
 * current settings. The action is enabled only when every selected node carries a writable record.
 * It runs synchronously, with one atomic user edit per record.
 */
package org.taldavik.modules.fasta.ui;

import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.mellavio.modules.seqformat.model.ElementImpl;
import org.mellavio.modules.seqformat.source.SrcEditSupport;
import org.mellavio.modules.seqformat.source.SrcException;
import org.taldavik.ibe.taldavik.dialogs.Dialogs;
import org.taldavik.modules.fasta.model.FastaBinding;
import org.taldavik.modules.fasta.source.FastaSeqElement;
import org.openide.nodes.Node;
import org.openide.util.HelpCtx;
import org.openide.util.NbBundle;
import org.openide.util.actions.CookieAction;

/**
 * Wraps the body of the selected FASTA records again at the line width of the settings.
 */
public class JustifySequenceAction extends CookieAction {

    private static final Logger LOG = Logger.getLogger(JustifySequenceAction.class.getName());

    protected int mode() {
        // With MODE_ALL, every selected node must give the cookie.
        return MODE_ALL;
    }

    protected Class<?>[] cookieClasses() {
        return new Class<?>[] { FastaSeqElement.class };
    }

    @Override
    protected boolean enable(Node[] nodes) {
        if (!super.enable(nodes)) {
            return false;
        }
        // Beyond the base check, every record must be writable, since the action rewrites its
        // text.
        for (Node node : nodes) {
            FastaSeqElement el = node.getLookup().lookup(FastaSeqElement.class);
            if (el == null || !SrcEditSupport.isWriteable(el)) {
                return false;
            }
        }
        return true;
    }

    /** Each record is printed again with its own symbols. */
    protected void performAction(Node[] nodes) {
        for (Node node : nodes) {
            final FastaSeqElement el = node.getLookup().lookup(FastaSeqElement.class);
            if (el == null) {
                continue;
            }
            // Each record gets its own atomic edit. A failure on one record is logged and shown in
            // the status line, and the loop goes on with the next.
            try {
                SrcEditSupport.invokeAtomicAsUser(el, new SrcEditSupport.ExceptionalRunnable() {
                    public void run() throws SrcException {
                        // Passing the record's own symbols changes no data; the binding prints a
                        // copy, and that rewraps the body.
                        ElementImpl impl = (ElementImpl) el.getCookie(ElementImpl.class);
                        ((FastaBinding.Seq) impl.getBinding()).changeSymbols(el.getSymbols());
                    }
                });
            } catch (IOException e) {
                LOG.log(Level.INFO, "", e);
                Dialogs.notifyStatus(e.getLocalizedMessage());
            }
        }
    }

    public String getName() {
        return NbBundle.getMessage(JustifySequenceAction.class, "LBL_JustifySequence");
    }

    public HelpCtx getHelpCtx() {
        return HelpCtx.DEFAULT_HELP;
    }

    @Override
    protected boolean asynchronous() {
        // The action runs on the calling thread, so the document has changed by the time
        // performAction returns.
        return false;
    }
}
