/*
 * Node action that forwards to the default chooser component's remove-all operation. It runs
 * synchronously and is enabled for any selection, including an empty one.
 */
package org.taldavik.modules.seqcore.re;

import org.openide.nodes.Node;
import org.openide.util.HelpCtx;
import org.openide.util.NbBundle;
import org.openide.util.actions.NodeAction;

/**
 * Remove all selected restriction enzymes<br/>
 *
 */
public class RemoveAllREAction extends NodeAction {

    private static final long serialVersionUID = 200502060851000L;

    @Override
    protected boolean asynchronous() {
        return false;
    }

    @Override
    protected boolean enable(Node[] activatedNodes) {
        // Always enabled; the selected nodes are not inspected.
        return true;
    }

    public HelpCtx getHelpCtx() {
        return HelpCtx.DEFAULT_HELP;
    }

    public String getName() {
        return NbBundle.getMessage(RemoveAllREAction.class, "LBL_removeallre");
    }

    @Override
    protected String iconResource() {
        return "org/taldavik/modules/seqcore/resources/removeallre.gif";
    }

    /**
     * The activated nodes are ignored; the work happens on the chooser component returned by
     * findDefault.
     */
    protected void performAction(Node[] activatedNodes) {
        REChooserTopComponent tc = REChooserTopComponent.findDefault();
        tc.triggerRemoveAllREAction();
    }
}
