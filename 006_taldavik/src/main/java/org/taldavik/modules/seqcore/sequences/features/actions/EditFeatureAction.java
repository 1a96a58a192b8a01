/*
 * Edits one feature through the feature dialog and swaps the old feature for the edited one.
 * Checks run in order: the selected node must provide a feature cookie, the feature must sit on a
 * RichSequence, and that sequence must not be protein. After OK, the removal, the re-creation from
 * the dialog's template and the recolouring are wrapped into one atomic edit. That edit is queued
 * on the event thread instead of running at once.
 */
package org.taldavik.modules.seqcore.sequences.features.actions;

import java.awt.EventQueue;
import java.awt.Toolkit;
import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.biojava.bio.BioException;
import org.biojava.bio.seq.Feature;
import org.biojava.utils.ChangeVetoException;
import org.biojavax.bio.seq.RichFeature;
import org.biojavax.bio.seq.RichSequence;
import org.mellavio.modules.biocore.sequences.SeqType;
import org.taldavik.ibe.seqcore.sequences.Colorable;
import org.taldavik.modules.seqcore.sequences.features.ColorUtilities;
import org.taldavik.modules.seqcore.sequences.features.RichFeatureCookie;
import org.taldavik.modules.seqcore.sequences.features.ui.FeatureUI;
import org.taldavik.modules.seqformat.source.SeqEditSupport;
import org.openide.DialogDescriptor;
import org.openide.DialogDisplayer;
import org.openide.nodes.Node;
import org.openide.util.HelpCtx;
import org.openide.util.NbBundle;
import org.openide.util.actions.CookieAction;

/**
 * Opens the feature dialog on one feature; on OK the feature is replaced by
 * the edited one in a single atomic edit of its sequence.
 */
public class EditFeatureAction extends CookieAction {

    private static final Logger logger = Logger.getLogger(EditFeatureAction.class.getName());

    @Override
    protected Class<?>[] cookieClasses() {
        return new Class<?>[]{RichFeatureCookie.class};
    }

    @Override
    protected int mode() {
        // Enabled only when exactly one selected node carries a RichFeatureCookie, which is why
        // only nodes[0] is read below.
        return CookieAction.MODE_EXACTLY_ONE;
    }

    @Override
    public HelpCtx getHelpCtx() {
        return HelpCtx.DEFAULT_HELP;
    }

    @Override
    public String getName() {
        return NbBundle.getMessage(EditFeatureAction.class, "LBL_editfeature");
    }

    @Override
    protected String iconResource() {
        return "org/taldavik/modules/seqcore/resources/editfeature.gif"; // NOI18N
    }

    @Override
    protected boolean asynchronous() {
        return false;
    }

    @Override
    protected void performAction(Node[] nodes) {
        // Looked up again because the cookie may not be present on the node at call time; without
        // it the action does nothing.
        RichFeatureCookie cookie = nodes[0].getLookup().lookup(RichFeatureCookie.class);
        if (cookie == null) {
            return;
        }
        final RichFeature feature = cookie.getFeature();
        // A feature not attached to a RichSequence cannot be replaced, so the action ends quietly.
        if (!(feature.getParent() instanceof RichSequence)) {
            return;
        }
        final RichSequence parent = (RichSequence) feature.getParent();
        // The feature dialog is built for nucleic acids only, as in the new feature action.
        if (SeqType.isPROTEIN(parent)) {
            return;
        }

        // The dialog is prefilled from the current feature and its sequence.
        FeatureUI featureui = new FeatureUI(parent, feature);
        DialogDescriptor desc = new DialogDescriptor(featureui, getName());
        // Closing or cancelling the dialog leaves the feature unchanged.
        if (DialogDisplayer.getDefault().notify(desc) != DialogDescriptor.OK_OPTION) {
            return;
        }
        // A wrong location has been reported by the dialog and gives no template.
        final RichFeature.Template template = featureui.getFeatureTemplate();
        if (template == null) {
            return;
        }

        SeqEditSupport.BioExceptionalRunnable atomic = new SeqEditSupport.BioExceptionalRunnable() {
            @Override
            public void run() throws ChangeVetoException {
                try {
                    // Removal comes first, and creating from the template then yields a new
                    // feature object. Nodes bound to the old feature no longer refer to a feature
                    // of the sequence.
                    parent.removeFeature(feature);
                    Feature edited = parent.createFeature(template);
                    // Same recolouring as for a new feature.
                    if (ColorUtilities.isSymbolColorable((RichFeature) edited)) {
                        int symbolColor = ColorUtilities.getSymbolColor((RichFeature) edited);
                        if (ColorUtilities.isValidColor(symbolColor)) {
                            if (parent instanceof Colorable) {
                                ((Colorable) parent).color(symbolColor, null, (RichFeature) edited);
                            }
                        }
                    }
                    // The feature colouring of a Colorable sequence is refreshed even when no
                    // symbol colour was applied.
                    if (parent instanceof Colorable) {
                        ((Colorable) parent).refreshColor(Colorable.FEATURE);
                    }
                } catch (BioException ex) {
                    // A BioException is logged and beeped here rather than thrown as a veto, so
                    // the atomic edit itself completes.
                    logger.log(Level.INFO, parent.getName(), ex);
                    Toolkit.getDefaultToolkit().beep();
                }
            }
        };
        // A viewer highlighter runs this action under the viewer document's read lock; the edit
        // takes the write lock, so it runs once the caller has returned.
        EventQueue.invokeLater(new Runnable() {
            @Override
            public void run() {
                try {
                    // Any other failure of the atomic edit arrives as an IOException and is
                    // handled just below.
                    SeqEditSupport.invokeAtomicOnSequence(parent, atomic);
                } catch (IOException ex) {
                    // The sequence name serves as the log message, and the beep is the only
                    // feedback.
                    logger.log(Level.INFO, parent.getName(), ex);
                    Toolkit.getDefaultToolkit().beep();
                }
            }
        });
    }
}
