/*
 * Builds the nodes for the restriction enzyme views and gives each kind a fixed set of context
 * actions. Container nodes get only Properties, base nodes get Add plus Properties, and selected
 * nodes get Remove and Remove All plus Properties. Enzyme nodes get no actions set here. A
 * separate leaf node carries the localized wait label and the wait icon.
 */
package org.taldavik.modules.seqcore.re;

import java.util.ResourceBundle;

import org.biojava.bio.molbio.RestrictionEnzyme;
import org.openide.actions.PropertiesAction;
import org.openide.nodes.AbstractNode;
import org.openide.nodes.Children;
import org.openide.nodes.Node;
import org.openide.util.NbBundle;
import org.openide.util.actions.SystemAction;

public class DefaultNodeFactory implements RENodeFactory {
    
    /**
     * Shared instance for callers that need no factory of their own.
     */
    public static final org.taldavik.modules.seqcore.re.DefaultNodeFactory DEFAULT_FACTORY = new org.taldavik.modules.seqcore.re.DefaultNodeFactory();
    
    /**
     * Each array starts with null, which NetBeans menus show as a separator. The same arrays are
     * given to every node created.
     */
    private static final SystemAction[] propertiesActions = new SystemAction[]{null, SystemAction.get(PropertiesAction.class)};
    private static final SystemAction[] addActions = new SystemAction[]{null, SystemAction.get(AddREAction.class)};
    
    private static final SystemAction[] removeActions = new SystemAction[]{null, SystemAction.get(RemoveREAction.class), SystemAction.get(RemoveAllREAction.class)};
    
    
    public Node createRENode(final REContainer container) {
        final RENode node = new RENode(container);
        node.setActions(propertiesActions);
        return node;
    }
    
    
    public Node createRestrictionEnzymeNode(final RestrictionEnzyme theEnzyme) {
        // Each call wraps the enzyme in a new REItem, so two calls for the same enzyme give two
        // separate items.
        final REItem item = new REItem(theEnzyme);
        final RENode node = new RENode(item);
        return node;
    }
    
    
    public Node createBaseRENode(final REContainer container) {
        final RENode.PreferredActionRENode node = new RENode.PreferredActionRENode(container);
        // linkActions joins the two arrays with the Add group first. Selected nodes below get the
        // Remove group first in the same way.
        final SystemAction[] actions = SystemAction.linkActions(addActions, propertiesActions);
        node.setActions(actions);
        return node;
    }
    
    
    public Node createSelectedRENode(final REContainer container) {
        final RENode.ActionRENode node = new RENode.ActionRENode(container);
        final SystemAction[] actions = SystemAction.linkActions(removeActions, propertiesActions);
        node.setActions(actions);
        return node;
    }
    
    
    public Node createWaitNode() {
        final AbstractNode node = new AbstractNode(Children.LEAF);
        final ResourceBundle bundle = NbBundle.getBundle(org.taldavik.modules.seqcore.re.DefaultNodeFactory.class);
        node.setName(bundle.getString("NOD_Wait"));
        node.setIconBaseWithExtension("org/taldavik/modules/seqcore/resources/wait.gif");
        return node;
    }
    
    
}
