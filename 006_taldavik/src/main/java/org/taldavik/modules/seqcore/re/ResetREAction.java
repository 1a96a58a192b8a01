/*
 * Node action that forwards to the default chooser component's reset operation. It runs
 * synchronously and is enabled for any selection, including an empty one.
 */
package org.taldavik.modules.seqcore.re;

import org.openide.nodes.Node;
import org.openide.util.HelpCtx;
import org.openide.util.NbBundle;
import org.openide.util.actions.NodeAction;

/**
 * Resets the enzyme tree
 *
 */
public class ResetREAction extends NodeAction {

    private static final long serialVersionUID = 201006120533000L;

    @Override
    protected boolean asynchronous() {
        return false;
    }

        /**
         * Returns true regardless of which nodes are activated.
         */
        @Override
    protected boolean enable(Node[] activatedNodes) {
        // TODO: Define better test:
        return true;
    }

    public HelpCtx getHelpCtx() {
        return HelpCtx.DEFAULT_HELP;
    }

    public String getName() {
        return NbBundle.getMessage(ResetREAction.class, "LBL_rereset");
    }

    @Override
    protected String iconResource() {
        return "org/taldavik/modules/seqcore/resources/re_reset.gif";
    }

    /**
     * The activated nodes are ignored; the reset is applied through the component returned by
     * findDefault.
     */
    protected void performAction(Node[] activatedNodes) {
        REChooserTopComponent tc = REChooserTopComponent.findDefault();
        tc.triggerResetREAction();
    }
}
