/*
 * Nucleic-sequence action that starts an inverse (reverse-complement) edit of the line under the
 * caret in the only plain sequence viewer of a node. The isSupported overrides limit the action to
 * exactly one supported SelectionSequence. performSeqAction moves to the event thread, finds the
 * viewer component and the leaf line at the caret, and asks that line's LineEditable container to
 * run the "edit-inverse" command inside ViewerDocument.editViewer. The presenter methods delegate
 * menu, popup and toolbar creation to ActionPresenterProvider.
 */
package org.taldavik.modules.seqviewer.actions;

import java.awt.Component;
import java.util.logging.Logger;

import javax.swing.JEditorPane;
import javax.swing.JMenuItem;
import javax.swing.SwingUtilities;

import org.mellavio.modules.biocore.actions.SeqNucleicAction;
import org.mellavio.modules.biocore.sequences.SelectionSequence;
import org.biojava.bio.seq.Sequence;
import org.biojava.utils.ChangeVetoException;
import org.taldavik.ibe.seqviewer.ViewerCookie;
import org.taldavik.ibe.seqviewer.lines.LineContainer;
import org.taldavik.ibe.seqviewer.lines.LineEditable;
import org.taldavik.modules.seqformat.source.SeqEditSupport;
import org.taldavik.modules.seqviewer.LineUtilities;
import org.taldavik.modules.seqviewer.SequenceViewerComponent;
import org.taldavik.modules.seqviewer.SequenceViewerSupport;
import org.taldavik.modules.seqviewer.ViewerDocument;
import org.taldavik.modules.seqviewer.lines.ViewLine;
import org.openide.nodes.Node;
import org.openide.util.HelpCtx;
import org.openide.util.NbBundle;
import org.openide.util.actions.ActionPresenterProvider;
import org.openide.util.actions.Presenter;

/**
 * sense action <-> inverse (revcomp) action complement action toggle options should be independent.
 *
 * 0+0=0 (do nc, invert) 0+1=1 (do nc, complement) 1+0=1 (do c, do not invert) 1+1=0 (do c, invert)
 *
 */
public class EditInverseSequenceAction extends SeqNucleicAction implements Presenter.Menu, // contains getMenuPresenter
        Presenter.Popup, Presenter.Toolbar {

    static Logger logger =
            Logger.getLogger(EditInverseSequenceAction.class.getName());

    /**
     * Default constr.
     *
     *
     */
    public EditInverseSequenceAction() {
    }

    public String getName() {
        return NbBundle.getMessage(EditInverseSequenceAction.class, "CTL_EditRevcompSequenceAction");
    }

    public HelpCtx getHelpCtx() {
        return HelpCtx.DEFAULT_HELP;
    }

    protected String iconResource() {
        return "org/taldavik/modules/seqviewer/resources/edit.png";
    }

    protected int mode() {
        return 8;
    }

    protected int getMinLength() {
        return 1;
    }

    protected boolean isSupported(Sequence sequence) {
        // A sequence must pass the SeqNucleicAction check and must also be a SelectionSequence.
        if (!super.isSupported(sequence)) {
            return false;
        }
        if (!(sequence instanceof SelectionSequence)) {
            return false;
        }
        return true;
    }

    protected boolean isSupported(Sequence[] seqs) {
        if (seqs == null || seqs.length == 0) {
            return false;
        }
        int supportedSeqCount = 0;
        // Null entries are skipped, and the action applies only when exactly one entry is
        // supported; two qualifying sequences therefore disable it.
        for (Sequence s : seqs)
            if (s != null && isSupported(s)) {
                supportedSeqCount++;
            }
        if (supportedSeqCount == 1) {
            return true;
        }
        return false;
    }

    @Override
    protected void performSeqAction(final Node node, Sequence[] seqs, boolean isNegative) {
        // The work is deferred to the event thread because it reads the caret and Swing
        // components; the target line comes from the caret position, not from the seqs argument.
        SwingUtilities.invokeLater(new Runnable() {

            public final void run() {
                ViewerCookie vc = (ViewerCookie) node.getLookup().lookup(ViewerCookie.class);
                if (vc == null || !(vc instanceof SequenceViewerSupport)) {
                    return;
                }
                ViewerDocument viewDoc = (ViewerDocument) ((SequenceViewerSupport) vc).getDocument();
                // Only a single plain viewer is accepted; if there is none, or more than one open
                // view of the document, the edit is abandoned.
                SequenceViewerComponent[] componentsPlain = SequenceViewerComponent.viewers((SequenceViewerSupport) vc, true);
                if (componentsPlain == null || componentsPlain.length != 1) {
                    return;
                }
                final SequenceViewerComponent component = componentsPlain[0];
                JEditorPane pane = component.getEditorPane();
                int dot = pane.getCaret().getDot();
                // The leaf line that contains the caret offset decides which container receives
                // the edit command.
                final ViewLine leafLine = LineUtilities.getLeafLine(viewDoc, dot);

                final LineContainer container = leafLine.getContainer();
                // A line with no container, or with a container that is not LineEditable, is left
                // unchanged; the null test is already covered by instanceof.
                if (container != null && container instanceof LineEditable) {
                    // The edit is wrapped as a BioExceptionalRunnable, so a ChangeVetoException
                    // from editLine is passed to editViewer rather than caught here.
                    viewDoc.editViewer(new SeqEditSupport.BioExceptionalRunnable() {

                        public final void run() throws ChangeVetoException {
                            ((LineEditable) container).editLine(component, "edit-inverse");
                        }
                    });
                }
            }
        });
    }

    public JMenuItem getMenuPresenter() {
        // Each presenter is built by the default ActionPresenterProvider from this action, so the
        // menu, popup and toolbar entries share the name, icon and enablement defined above.
        return ActionPresenterProvider.getDefault().createMenuPresenter(this);
    }

    public JMenuItem getPopupPresenter() {
        return ActionPresenterProvider.getDefault().createPopupPresenter(this);
    }

    public Component getToolbarPresenter() {
        return ActionPresenterProvider.getDefault().createToolbarPresenter(this);
    }
}
