/*
 * Context action that asks the shared chooser component to add enzymes. It fires only when a
 * selected preferred-action node still holds an unselected enzyme item among its leaf containers.
 * The action is always enabled and runs synchronously, and the check happens inside performAction,
 * so choosing it with nothing left to add does nothing.
 */
package org.taldavik.modules.seqcore.re;

import java.util.Collection;
import java.util.Iterator;

import org.openide.nodes.Node;
import org.openide.util.HelpCtx;
import org.openide.util.NbBundle;
import org.openide.util.actions.NodeAction;

public class AddREAction extends NodeAction {
    
    private static final long serialVersionUID = 200502041033000L;
    
    /**
     * Returning false makes NodeAction run performAction on the calling thread instead of in a
     * background task.
     */
    protected boolean asynchronous() {
        return false;
    }
    
    
    protected boolean enable(final Node[] nodes) {
        return true;
    }
    
    
    public HelpCtx getHelpCtx() {
        return HelpCtx.DEFAULT_HELP;
    }
    
    
    public String getName() {
        return NbBundle.getMessage(AddREAction.class, "LBL_addre");
    }
    
    
    protected String iconResource() {
        return "org/taldavik/modules/seqcore/resources/addre.gif";
    }
    
    
    protected void performAction(final Node[] nodes) {
        boolean present = false;
        
        search :
            for (int i = 0; i < nodes.length; i++) {
                
                // Only nodes of the preferred-action kind take part. Any other selected node is
                // skipped.
                if ((nodes[i] instanceof RENode.PreferredActionRENode) == false) {
                    continue;
                }
                
                Node.Cookie cookie = (Node.Cookie) ((RENode) nodes[i]).getLookup().lookup(REContainer.class);
                
                if (cookie == null) {
                    continue;
                }
                
                if (cookie instanceof REContainer) {
                    // only act when some leaf enzyme is not selected yet
                    final Collection leaves = ((REContainer) cookie).getAllLeafContainers();
                    // The labeled break leaves both loops at the first unselected REItem, so the
                    // chooser is triggered at most once however many nodes qualify.
                    for (final Iterator it = leaves.iterator(); it.hasNext();) {
                        final REContainer leaf = (REContainer) it.next();
                        if (leaf instanceof REItem && !((REItem) leaf).isSelected()) {
                            present = true;
                            break search;
                        }
                    }
                    continue;
                }
                
                present = true;
                break search;
            }
            if (present) {
                
                final REChooserTopComponent tc = REChooserTopComponent.findDefault();
                tc.triggerAddREAction();
                
            }
    }
    
    
}
