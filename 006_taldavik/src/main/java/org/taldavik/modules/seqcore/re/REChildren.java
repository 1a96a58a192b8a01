/*
 * Supplies the node children of one REContainer, keyed by that container's direct contents from
 * getContainers. addNotify attaches a property listener (once while attached) and loads the keys,
 * and each later PROP_RE event from the container reloads them on the Swing event thread.
 * removeNotify clears the keys and drops the listener reference, and createNodes turns each key
 * into a node through the default node factory.
 */
package org.taldavik.modules.seqcore.re;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.Collections;

import javax.swing.SwingUtilities;

import org.openide.nodes.Children;
import org.openide.nodes.Node;
import org.openide.util.WeakListeners;

/**
 * Children for a RE container.
 * @see REList
 */
public class REChildren extends Children.Keys<Object> {

    private final REContainer container;
    private REChildren.RefreshListener listener;
    private boolean attached = false;
    private DefaultNodeFactory nodeFactory;
    
    private static final Object WAITWODE_KEY = new Object();
    private static final Object SUBLIST_KEY = new Object();

    /** Creates a new instance of REChildren */
    public REChildren(REContainer source) {
        this.container = source;
        this.nodeFactory = DefaultNodeFactory.DEFAULT_FACTORY;

        attachListener ();
    }
    
    final class RefreshListener implements PropertyChangeListener {
        public final void propertyChange(PropertyChangeEvent event) {
            if (REContainer.PROP_RE.equals(event.getPropertyName())) {
                // Deferred with invokeLater so the keys are rebuilt on the event thread, whatever
                // thread fired the change.
                SwingUtilities.invokeLater(new Runnable() {
                    
                    public final void run() {
                        getChildren().refreshKeys();
                    }
                });
            }
        }
        
        final REChildren getChildren() {
            return REChildren.this;
        }
    }

    protected Node[] createNodes(Object key) {
        if (key instanceof REContainer) {
            // Every container child of a VectorList gets the selected-style node, and children of
            // other containers get the base node; a key that is not a container gets a wait node.
            if (this.container instanceof REList.VectorList) {
                return new Node[] { this.nodeFactory.createSelectedRENode((REContainer)key) };
            }
            return new Node[] { this.nodeFactory.createBaseRENode((REContainer)key) };
        }
        return new Node[] { this.nodeFactory.createWaitNode() };
    }

    private final void attachListener () {
        if (!this.attached) {
            this.attached = true;
            this.listener = new REChildren.RefreshListener();
            
            // The container holds only a weak reference to the listener, so the listener field is
            // what keeps it alive while attached.
            PropertyChangeListener weakListener = 
                    (PropertyChangeListener)WeakListeners.create(
                    PropertyChangeListener.class, this.listener, this.container);
            this.container.addPropertyChangeListener(weakListener);
        }
    }
    
    private final void refreshKeys() {
        java.util.Collection c = this.container.getContainers();
        
            setKeys(c);
    }

    protected void addNotify() {
        super.addNotify ();
        attachListener ();
        refreshKeys ();
    }

    protected void removeNotify() {
        if (this.attached) {
            this.attached = false;
            this.listener = null;
        }
        
        this.setKeys(Collections.EMPTY_SET);
        super.removeNotify();
    }
}
