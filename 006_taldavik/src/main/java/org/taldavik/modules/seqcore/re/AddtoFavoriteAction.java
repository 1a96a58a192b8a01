/*
 * Context action that asks the shared chooser component to add to favorites. It is enabled only
 * when some selected preferred-action node holds a file list container, and performAction then
 * delegates without looking at the nodes.
 */
package org.taldavik.modules.seqcore.re;

import org.openide.nodes.Node;
import org.openide.util.HelpCtx;
import org.openide.util.NbBundle;
import org.openide.util.actions.NodeAction;

public class AddtoFavoriteAction extends NodeAction {
    
    private static final long serialVersionUID = 202008171004000L;
    
    /**
     * Returning false keeps performAction on the calling thread.
     */
    protected boolean asynchronous() {
        return false;
    }
    
    
    protected boolean enable(final Node[] nodes) {
        // Returns true at the first qualifying node. An empty selection, or one with no file list
        // container, leaves the action disabled.
        for (final Node node : nodes) {
            if (node instanceof RENode.PreferredActionRENode == false) {
                continue;
            }
            
            final Node.Cookie cookie = (Node.Cookie) ((RENode) node).getLookup().lookup(REContainer.class);
            
            if (cookie == null) {
                continue;
            }
            
            if (cookie instanceof REList.FileList) {
                return true;
            }
        }
        
        return false;
    }
    
    
    public HelpCtx getHelpCtx() {
        return HelpCtx.DEFAULT_HELP;
    }
    
    
    public String getName() {
        return NbBundle.getMessage(AddtoFavoriteAction.class, "LBL_addtofavorite");
    }
    
    
    protected String iconResource() {
        return "org/taldavik/modules/seqcore/resources/addtofavorite.gif";
    }
    
    
    protected void performAction(final Node[] nodes) {
        final REChooserTopComponent tc = REChooserTopComponent.findDefault();
        tc.triggerAddtoFavoriteAction();
    }
    
}
