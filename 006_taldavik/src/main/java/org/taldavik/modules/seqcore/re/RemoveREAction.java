/*
 * Hands the remove request to the default restriction enzyme chooser window, which removes
 * whatever is selected in its own selection pane. The nodes passed to the action play no part in
 * enabling it or in what is removed.
 */
package org.taldavik.modules.seqcore.re;

import org.openide.nodes.Node;
import org.openide.util.HelpCtx;
import org.openide.util.NbBundle;
import org.openide.util.actions.NodeAction;

/**
 * Remove the enzymes selected in the selected-enzymes tree.
 */
public class RemoveREAction extends NodeAction {
    
    private static final long serialVersionUID = 200502041034000L;
    
    protected boolean asynchronous() {
        // Runs on the calling thread instead of a background task.
        return false;
    }
    
    
    protected boolean enable(final Node[] nodes) {
        // Enabled for every selection, even an empty one, because the nodes are never read.
        return true;
    }
    
    
    public HelpCtx getHelpCtx() {
        return HelpCtx.DEFAULT_HELP;
    }
    
    
    public String getName() {
        return NbBundle.getMessage(RemoveREAction.class, "LBL_removere");
    }
    
    
    protected String iconResource() {
        return "org/taldavik/modules/seqcore/resources/removere.gif";
    }
    
    
    /**
     * The chooser window removes what is selected in its own selection pane.
     */
    protected void performAction(final Node[] nodes) {
        final REChooserTopComponent tc = REChooserTopComponent.findDefault();
        // The node argument is ignored, so the chooser's own selection decides the result.
        tc.triggerRemoveREAction();
    }
    
    
}
