/*
 * Presents a restriction-enzyme container as a tree node: single enzymes become leaves and enzyme
 * lists get REChildren below them. The constructor picks the children, stores the container, then
 * calls init() to set the icon. It also registers a weak listener so that "reicon" changes on the
 * container recompute the icon. For single enzymes, a read-only property sheet is built from the
 * container's getters. Nested subclasses either fix the icon or make AddREAction the preferred
 * action. The node refuses rename, delete, copy, cut and paste.
 */
package org.taldavik.modules.seqcore.re;

import java.awt.datatransfer.Transferable;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.lang.reflect.InvocationTargetException;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.Action;

import org.openide.nodes.AbstractNode;
import org.openide.nodes.Children;
import org.openide.nodes.Node;
import org.openide.nodes.PropertySupport;
import org.openide.nodes.Sheet;
import org.openide.util.HelpCtx;
import org.openide.util.NbBundle;
import org.openide.util.WeakListeners;
import org.openide.util.actions.SystemAction;

public class RENode extends AbstractNode {

    private static final Logger logger = Logger.getLogger(RENode.class.getName());
    /**
     * Cleared for lists, so createSheet yields an empty default sheet; only single enzymes show
     * properties.
     */
    private boolean propertiesEnabled = true;
    /**
     * Strong reference to the listener. The container holds it only weakly through WeakListeners,
     * so without this field it could be garbage collected and icon updates would stop while the
     * node is still alive.
     */
    private IconChangeListener iconListener;
    /**
     * Extra actions given to setActions; null means only the superclass actions are offered.
     */
    private Action[] actions;
    protected final REContainer item;

    RENode(REContainer o) {
        // The kind of children must be known before the superclass constructor runs, so a static
        // helper chooses them instead of instance code.
        super(childrenFor(o));

        if (o instanceof REList) {
            propertiesEnabled = false;
        }

        // item must be assigned before init(), because the base init() reads it to choose the
        // icon. Subclass overrides of init() also run here, before their own constructor bodies.
        item = o;
        setDisplayName(o.getName());
        init();

        // Listen on changes of the underlying container in order to be
        // able to update the node icon
        iconListener = new IconChangeListener();
        o.addPropertyChangeListener(WeakListeners.create(PropertyChangeListener.class, iconListener, o));

    }

    private static Children childrenFor(REContainer o) {
        Children children = null;
        if (o instanceof REItem) {
            children = Children.LEAF;
        } else if (o instanceof REList) {
            children = new REChildren(o);
        } else {
            // Any other container type is logged with a new exception to capture the stack trace,
            // and null is passed on as the children.
            logger.log(Level.SEVERE, "Illegal container in node creation", new Exception());
        }
        return children;
    }

    protected String getIconBaseWithExtension(REContainer c) {
        String icon="";
        // The ActionRENode test comes first, so such a node keeps its action icon whenever the
        // listener recomputes it, whatever its container is. A container that is neither a list
        // nor an item gets an empty string.
        if (this instanceof ActionRENode) { // !!! do not change the order of these !!!
            icon = "org/taldavik/modules/seqcore/resources/re_action_selected.gif";
        } else if (c instanceof REList) {
            icon = "org/taldavik/modules/seqcore/resources/enzymesubset.gif";
        } else if (c instanceof REItem) {
            REItem i = (REItem) c;
            // The selected state picks between two icons; for example, a selected item gets
            // renode_selected.gif. This choice is rerun on each "reicon" event.
            if(i.isSelected()) {
                icon = "org/taldavik/modules/seqcore/resources/renode_selected.gif";
            } else {
                icon = "org/taldavik/modules/seqcore/resources/renode_nonselected.gif";
            }
        }
        return icon;
    }

    /**
     * override this to set the appropriate node icon
     */
    protected void init() {
        setIconBaseWithExtension(this.getIconBaseWithExtension(item));
    }

    public HelpCtx getHelpCtx() {
        return HelpCtx.DEFAULT_HELP;
    }

    /** Set the actions that this node should display.
    * @param arr may be <code>null</code>
    */
    public void setActions(Action[] arr) {
        actions = arr;
    }

    /** Get the actions of this node. Uses the result of
    * {@link #setActions} if it was called, otherwise delegates to the
    * superclass.
    */
    @Override
    public Action[] getActions(boolean context) {
        // Custom actions come first, then the superclass ones: with two actions set and three
        // inherited, the result has five entries. If the superclass offers none, the array given
        // to setActions is returned as it is.
        Action[] superActions = super.getActions(context);
        if (actions == null) {
            return superActions;
        } else {
            if (superActions != null && superActions.length > 0) {
                Action[] newActions = new Action[actions.length + superActions.length];
                for (int i=0; i<actions.length; i++) {
                    newActions[i] = actions[i];
                }
                for (int i=0; i<superActions.length; i++) {
                    newActions[i+actions.length] = superActions[i];
                }
                return newActions;
            }
            return actions;
        }
    }

    @Override
    public String getDisplayName() {
        // Name and description are read from the container on each call, so they follow its
        // current values; the constructor's setDisplayName only seeds the superclass value.
        return item.getName();
    }

    @Override
    public String getShortDescription() {
        return item.getDescription();
    }

    public Node cloneNode() {
        // The copy is a plain RENode over the same container, so a subclass's fixed icon or
        // preferred action is not carried over.
        return new RENode(this.item);
    }

    protected Sheet createSheet() {
        Sheet sheet = Sheet.createDefault();
        // Lists, and any container that is not an REItem, get the default sheet with no entries.
        if (!propertiesEnabled) {
            return sheet;
        }

        Sheet.Set props = sheet.get(Sheet.PROPERTIES);

        if (!(item instanceof REItem)) {
            return sheet;
        }

        try {
            Node.Property p;
            // A null setter name makes each reflection property read-only. The getter is looked up
            // by name here, and a missing one throws NoSuchMethodException.
            p = new PropertySupport.Reflection(item, String.class, "getName", null);
            p.setName("rename");
            p.setDisplayName(NbBundle.getMessage(REChooserTopComponent.class, "PROP_name"));
            p.setShortDescription(NbBundle.getMessage(REChooserTopComponent.class, "HINT_name"));
            p.setValue("suppressCustomEditor", Boolean.TRUE);
            props.put(p);

            // REcognition site property:
            p = new PropertySupport.Reflection(item, String.class, "getRERecognitionSequence", null);
            p.setName("sitecolumn");
            p.setDisplayName(NbBundle.getMessage(REChooserTopComponent.class, "PROP_cutsite"));
            p.setShortDescription(NbBundle.getMessage(REChooserTopComponent.class, "HINT_cutsite"));
            p.setValue("suppressCustomEditor", Boolean.TRUE);
            props.put(p);

            // Cut size property
            p = new PropertySupport.Reflection(item, String.class, "getRECutSizeAsString", null);
            p.setName("size");
            p.setDisplayName(NbBundle.getMessage(REChooserTopComponent.class, "PROP_cuttingsize"));
            p.setShortDescription(NbBundle.getMessage(REChooserTopComponent.class, "HINT_cuttingsize"));
            p.setValue("suppressCustomEditor", Boolean.TRUE);
            props.put(p);

            // Palindrome property
            p = new PropertySupport.ReadOnly<Boolean>("palindrome", Boolean.class, NbBundle.getMessage(REChooserTopComponent.class, "PROP_palindrome"), NbBundle.getMessage(REChooserTopComponent.class, "HINT_palindrome")) {

                @Override
                public Boolean getValue() throws IllegalAccessException, InvocationTargetException {
                    // The palindrome and prototype flags have no string getter, so anonymous
                    // read-only properties cast item to REItem; the instanceof check above
                    // guarantees that cast.
                    return ((REItem) item).isPalindrome();
                }
            };
            props.put(p);

            // Isochizomers property
            p = new PropertySupport.Reflection(item, String.class, "getIsoschizomersAsString", null);
            p.setName("isochizomer");
            p.setDisplayName(NbBundle.getMessage(REChooserTopComponent.class, "PROP_isoschizo"));
            p.setShortDescription(NbBundle.getMessage(REChooserTopComponent.class, "HINT_isoschizo"));
            // Unlike the other properties, the isoschizomer list keeps its custom editor
            // available.
            p.setValue("suppressCustomEditor", Boolean.FALSE);
            props.put(p);

            // Supplier property
            p = new PropertySupport.Reflection(item, String.class, "getRESuppliers", null);
            p.setName("suppliers");
            p.setDisplayName(NbBundle.getMessage(REChooserTopComponent.class, "PROP_suppliers"));
            p.setShortDescription(NbBundle.getMessage(REChooserTopComponent.class, "HINT_suppliers"));
            p.setValue("suppressCustomEditor", Boolean.TRUE);
            props.put(p);

            // Prototype property
            p = new PropertySupport.ReadOnly<Boolean>("prototype", Boolean.class, NbBundle.getMessage(RENode.class, "PROP_prototype"), NbBundle.getMessage(RENode.class, "HINT_prototype")) {

                @Override
                public Boolean getValue() throws IllegalAccessException, InvocationTargetException {
                    return ((REItem) item).isPrototype();
                }
            };
            props.put(p);
        } catch (NoSuchMethodException ex) {
            // Properties put before the failing lookup stay in the sheet, the remaining ones are
            // skipped, and the sheet is still returned.
            logger.log(Level.SEVERE, "", ex);
        }
        return sheet;
    }

    ////////////////////////////////////////////////////////////////////////////
    //
    // bean features
    //

    @Override
    public boolean canRename() {
        // Nodes are fixed views of the enzyme data: they cannot be renamed, deleted, copied or
        // cut, and createPasteTypes adds no paste types.
        return false;
    }

    @Override
    public boolean canDestroy() {
        return false;
    }

    @Override
    public boolean canCopy() {
        return false;
    }

    @Override
    public boolean canCut() {
        return false;
    }

    @Override
    protected void createPasteTypes(Transferable t, List s) {
        // NOP
    }

    public <T extends Cookie> T getCookie(Class<T> clazz) {

        // Returns the container when the requested class is REContainer or one of its supertypes;
        // for example, getCookie(REContainer.class) yields item. Unrelated classes fall through to
        // the superclass lookup.
        if (clazz.isAssignableFrom(REContainer.class)) {
            return clazz.cast(item);
        }
        return super.getCookie(clazz);
    }

    static final class ActionRENode extends RENode {

        ActionRENode(REContainer o) {
            super(o);
        }

        @Override
        protected final void init() {
            // Fixed icon that replaces the base init(), so the container type and selection state
            // are not consulted at construction.
            setIconBaseWithExtension("org/taldavik/modules/seqcore/resources/re_action_selected.gif");
        }
    }

    /**
     * Node whose preferred action is the <code>AddREAction</code>.
     */
    static class PreferredActionRENode extends RENode {

        PreferredActionRENode(REContainer o) {
            super(o);
        }

        public Action getPreferredAction() {
            // Explorer views run the preferred action on double-click; here it is the shared
            // AddREAction instance.
            return SystemAction.get(AddREAction.class);
        }
    }

    static final class AllEnzymesRENode extends PreferredActionRENode {

        AllEnzymesRENode(REContainer o) {
            super(o);
        }

        @Override
        protected final void init() {
            // Fixed icon for the root node that TreePanel.setModel builds around the top-level
            // container.
            setIconBaseWithExtension("org/taldavik/modules/seqcore/resources/allenzymes.gif");
        }
    }

    final class IconChangeListener implements PropertyChangeListener {

        private RENode owner;

        private IconChangeListener() {
            owner = RENode.this;
        }

        public final void propertyChange(PropertyChangeEvent e) {
            // Only "reicon" events matter. The icon base is recomputed from the container's
            // current state, and fireIconChange makes views repaint the node.
            if (e.getPropertyName().equals("reicon")) {
                owner.setIconBaseWithExtension(owner.getIconBaseWithExtension(owner.item));
                owner.fireIconChange();
            }
        }
    }
}
