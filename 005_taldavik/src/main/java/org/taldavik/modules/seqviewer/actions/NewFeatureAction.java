/*
 * Adds a new feature to the parent sequence of a nucleotide selection through a modal dialog. The
 * action is enabled only when exactly one supported selection sequence is given; performSeqAction
 * then shows a FeatureUI with a create and a cancel option and, on create, builds the feature
 * inside an atomic edit of the parent, colours it when its colour is valid, refreshes feature
 * colouring and moves the caret to the start of the new location.
 */
package org.taldavik.modules.seqviewer.actions;

import java.awt.Dialog;
import java.awt.Toolkit;
import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JButton;

import org.mellavio.modules.biocore.actions.SeqNucleicAction;
import org.mellavio.modules.biocore.sequences.SelectionSequence;
import org.mellavio.modules.biocore.sequences.SeqType;
import org.biojava.bio.BioException;
import org.biojava.bio.seq.Feature;
import org.biojava.bio.seq.Sequence;
import org.biojavax.bio.seq.RichFeature;
import org.biojavax.bio.seq.RichSequence;
import org.taldavik.ibe.seqcore.sequences.Colorable;
import org.taldavik.modules.seqcore.sequences.features.ColorUtilities;
import org.taldavik.modules.seqcore.sequences.features.ui.FeatureUI;
import org.taldavik.modules.seqformat.source.SeqEditSupport;
import org.taldavik.modules.seqviewer.LineUtilities;
import org.openide.DialogDescriptor;
import org.openide.DialogDisplayer;
import org.openide.awt.Mnemonics;
import org.openide.nodes.Node;
import org.openide.util.HelpCtx;
import org.openide.util.NbBundle;

public class NewFeatureAction extends SeqNucleicAction {

    private static final Logger logger = Logger.getLogger(NewFeatureAction.class.getName());

    protected int mode() {
        return 8;
    }

    protected int getMinLength() {
        return 1;
    }

    @Override
    public HelpCtx getHelpCtx() {
        return HelpCtx.DEFAULT_HELP;
    }

    @Override
    public String getName() {
        return NbBundle.getMessage(NewFeatureAction.class, "LBL_newfeature");
    }

    @Override
    protected String iconResource() {
        return "org/taldavik/modules/seqviewer/resources/newfeature.gif"; // NOI18N
    }

    /**
     * A sequence is supported only when the inherited check passes and it is a SelectionSequence.
     */
    @Override
    protected boolean isSupported(Sequence seq) {
        if (!super.isSupported(seq)) {
            return false;
        }
        if (!(seq instanceof SelectionSequence)) {
            return false;
        }
        return true;
    }

    /**
     * Counts supported, non-null entries and enables only when the count is exactly 1. For
     * example, two selection sequences give 2 and disable the action, while a null entry plus one
     * selection sequence gives 1 and enables it.
     */
    protected boolean isSupported(Sequence[] seqs) {
        if (seqs == null || seqs.length == 0) {
            return false;
        }
        // disable if more than one element selected
        int count = 0;
        for (Sequence seq : seqs) {
            if (seq != null && isSupported(seq)) {
                count++;
            }
        }
        if (count == 1) {
            return true;
        }
        return false;
    }

    protected void performSeqAction(Node node, final Sequence[] seqs, boolean isShowing) {

        if (seqs.length == 0) {
            return;
        }

        // Only the first element is used; when it is not a SelectionSequence, or is a protein,
        // nothing happens.
        Sequence seq = seqs[0];
        if (!(seq instanceof SelectionSequence)) {
            return;
        }

        SelectionSequence selSeq = (SelectionSequence) seq;
        final RichSequence richSequence = selSeq.getParent();

        if (SeqType.isPROTEIN(selSeq)) { // AA
            return;
        }

        String title = NbBundle.getMessage(NewFeatureAction.class, "LBL_NewFeatureTitle");
        // FeatureUI starts from the selection, and its template is read only after the dialog
        // closes.
        FeatureUI featureui = new FeatureUI(selSeq, "");
        JButton button = new JButton();
        // The button is made ineligible to become the root pane default button.
        button.setDefaultCapable(false);
        Mnemonics.setLocalizedText(button, NbBundle.getMessage(NewFeatureAction.class, "LBL_create"));
        // The dialog is modal, so setVisible below blocks until the user closes it; the create
        // button is the initial value.
        DialogDescriptor desc = new DialogDescriptor(
                featureui,
                title,
                true,
                new Object[] {button, DialogDescriptor.CANCEL_OPTION},
                button,
                0,
                null, null);

        Dialog dialog = DialogDisplayer.getDefault().createDialog(desc);
        dialog.setVisible(true);

        // getValue holds the option that closed the dialog; cancel or closing the window yields
        // something other than button, and no feature is made.
        if (desc.getValue() == button) {
            // Declared final so the runnable below can read it.
            final Feature.Template template = featureui.getFeatureTemplate();
            SeqEditSupport.BioExceptionalRunnable atomic
                    = new SeqEditSupport.BioExceptionalRunnable() {
                @Override
                public void run() {
                    try {
                        // Colour is applied only when the feature can carry a symbol colour, the
                        // colour passes isValidColor and the parent is Colorable; feature
                        // colouring is refreshed whenever the parent is Colorable, even if no
                        // colour was applied.
                        Feature feature = richSequence.createFeature(template);
                        int symbolColor;
                        if (ColorUtilities.isSymbolColorable((RichFeature) feature)) {
                            symbolColor = ColorUtilities.getSymbolColor((RichFeature) feature);
                            if (ColorUtilities.isValidColor(symbolColor)) {
                                if (richSequence instanceof Colorable) {
                                    ((Colorable) richSequence).color(symbolColor, null, (RichFeature) feature);
                                }
                            }
                        }
                        if (richSequence instanceof Colorable) {
                            ((Colorable) richSequence).refreshColor(Colorable.FEATURE);
                        }
                    } catch (BioException ex) {
                        // A failed creation is logged with the parent's name and beeps; the
                        // runnable does not rethrow.
                        logger.log(Level.INFO, richSequence.getName(), ex);
                        Toolkit.getDefaultToolkit().beep();
                    }
                }

            };
            try {
                // An IOException from the atomic invocation is logged under the selection's name
                // and beeps.
                SeqEditSupport.invokeAtomicOnSequence(richSequence, atomic);
            } catch (IOException ex) {
                logger.log(Level.INFO, seq.getName(), ex);
                Toolkit.getDefaultToolkit().beep();
            }
            // The caret is moved to the template's minimum position even if creating the feature
            // failed above.
            LineUtilities.setCaret(template.location.getMin());
        }

    }
}
