package org.taldavik.modules.seqcore.re;

import java.util.Collection;
import java.util.Iterator;

import org.openide.nodes.Node;
import org.openide.util.HelpCtx;
import org.openide.util.NbBundle;
import org.openide.util.actions.NodeAction;

/**
 * Triggers the restrict action of the <code>REChooserTopComponent</code>.
 *
 */
public class RestrictREAction extends NodeAction {

    private static final long serialVersionUID = 2009090910031000L;

    @Override
    protected boolean asynchronous() {
        return false;
    }

    @Override
    protected boolean enable(Node[] activatedNodes) {
        // Enabled if any selected PreferredActionRENode holds at least one REItem leaf; an empty
        // selection gives false.
        for (int i = 0; i < activatedNodes.length; i++) {

            if (activatedNodes[i] instanceof RENode.PreferredActionRENode) {
                Node.Cookie c = ((RENode) activatedNodes[i]).getCookie(REContainer.class);
                if (c == null) { // no container for this node
                    continue;
                } else if (!(c instanceof REContainer)) { // no container for this node
                    return true; // assume that no actual container means... just show it      
                } else { // check if restriction enzyme is a subtree
                    REContainer f = (REContainer) c;
                    Collection<REContainer> leafs = f.getAllLeafContainers();

                    for (Iterator<REContainer> it = leafs.iterator(); it.hasNext();) {
                        REContainer tmp = it.next();
                        if (tmp instanceof REItem) {
                            return true;// at least one leaf is an enzyme
                        }
                    }
                }
            }
        }

        return false;
    }

    public HelpCtx getHelpCtx() {
        return HelpCtx.DEFAULT_HELP;
    }

    public String getName() {
        return NbBundle.getMessage(RestrictREAction.class, "LBL_restrictre");
    }

    @Override
    protected String iconResource() {
        return "org/taldavik/modules/seqcore/resources/restrictre.gif";
    }

    protected void performAction(Node[] activatedNodes) {
        // The selection only decides enablement; the restriction itself runs on the chooser
        // window's own state.
        REChooserTopComponent tc = REChooserTopComponent.findDefault();
        tc.triggerRestrictREAction();
    }
}
