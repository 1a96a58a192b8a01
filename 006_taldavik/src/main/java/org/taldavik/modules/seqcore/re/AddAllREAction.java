package org.taldavik.modules.seqcore.re;

import org.openide.nodes.Node;
import org.openide.util.HelpCtx;
import org.openide.util.NbBundle;
import org.openide.util.actions.NodeAction;

/**
 * Replace the selected enzymes with the enzymes selected in the available tree<br/>
 *
 */
public class AddAllREAction extends NodeAction {

    private static final long serialVersionUID = 200502060852000L;

    @Override
    protected boolean asynchronous() {
        // The action runs on the thread that invokes it, not in the background.
        return false;
    }

    @Override
    protected boolean enable(Node[] activatedNodes) {
        // The action is always enabled whatever nodes are active, because it works on the chooser
        // window, not on the selection.
        return true;
    }

    public HelpCtx getHelpCtx() {
        return HelpCtx.DEFAULT_HELP;
    }

    public String getName() {
        return NbBundle.getMessage(AddAllREAction.class, "LBL_addallre");
    }

    @Override
    protected String iconResource() {
        return "org/taldavik/modules/seqcore/resources/addallre.gif";
    }

    protected void performAction(Node[] activatedNodes) {
        // Delegates to the singleton chooser window, which does the actual replacement.
        REChooserTopComponent tc = REChooserTopComponent.findDefault();
        tc.triggerAddAllREAction();
    }
}
