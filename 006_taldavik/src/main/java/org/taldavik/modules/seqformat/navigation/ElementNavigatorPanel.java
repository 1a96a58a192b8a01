package org.taldavik.modules.seqformat.navigation;

import java.awt.BorderLayout;
import java.util.Collection;

import javax.swing.ActionMap;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.ListSelectionModel;

import org.netbeans.spi.navigator.NavigatorPanel;
import org.openide.explorer.ExplorerManager;
import org.openide.explorer.ExplorerUtils;
import org.openide.explorer.view.ListView;
import org.openide.loaders.DataObject;
import org.openide.nodes.Node;
import org.openide.util.Lookup;
import org.openide.util.LookupEvent;
import org.openide.util.LookupListener;
import org.openide.util.Mutex;
import org.openide.util.NbBundle;

/**
 * A navigator panel listing the nodes of the selected data object.
 * 
 */
public final class ElementNavigatorPanel implements NavigatorPanel {

    /**
     * The ListView finds this manager by walking up to ListPanel, which returns it as
     * ExplorerManager.Provider. View and panel therefore share one root and one selection.
     */
    final ExplorerManager explorerManager = new ExplorerManager();
    /**
     * The lookup follows the manager's selected nodes. An empty ActionMap is passed because the
     * panel registers no actions of its own.
     */
    private final Lookup lookup = ExplorerUtils.createLookup(explorerManager, new ActionMap());
    private JComponent component;

    /**
     * This is non-null only between panelActivated and panelDeactivated. The listener checks for
     * null because a queued refresh can run after deactivation.
     */
    Lookup.Result<DataObject> dataResult;
    
    public ElementNavigatorPanel() {
    }

    /**
     * Get the display name of the panel.
     *
     * @return display name text
     */     
    public final String getDisplayName () {
        return NbBundle.getMessage (ElementNavigatorPanel.class, "ELE_label"); // NOI18N
    }

    /**
     * Get a one line tip for the view. This hint can be used in tool tip
     * or a status bar. 
     * 
     * @return display hint text
     */     
    public final String getDisplayHint () {
        return NbBundle.getMessage (ElementNavigatorPanel.class, "ELE_hint"); // NOI18N
    }        
    
    /** Obtain the visual representation of the panel.
     *
     * @return the GUI component to use as the visual representation of this panel
     */
    public final JComponent getComponent () {
        
        // The view is built once on first request and kept across activations. Only the manager's
        // root changes afterwards.
        if (component == null) {
            ListView view = new ListView ();
            view.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
            component = new ListPanel(view);
        }
        
        return component;
    }
 
    private final LookupListener lookupListener = new LookupListener() {
        public final void resultChanged(LookupEvent ev) {
            // The root is changed on the event thread. If the event already arrives there it runs
            // at once; otherwise it is queued.
            Mutex.EVENT.readAccess(new Runnable() {
                public final void run() {
                    if (dataResult != null) {
                        Collection<? extends DataObject> data = dataResult.allInstances();
                        // A root is shown only when the context holds exactly one data object.
                        // Zero or several clear the view.
                        if (data.size() == 1) {
                            DataObject dob = (DataObject) data.iterator().next();
                            // A data object that is no longer valid falls through to the empty
                            // root instead of showing its stale nodes.
                            if (dob.isValid()) {
                                explorerManager.setRootContext(dob.getNodeDelegate());
                                return;
                            }
                        }
                        explorerManager.setRootContext(Node.EMPTY);
                    }
                }
            });
        }
    };
    
    /** This method is called by the infrastructure when the panel gets
     * selected in the UI. It is called just before the component is shown to
     * the user.
     */
    public final void panelActivated(Lookup context) {
        dataResult = context.lookupResult(DataObject.class);
        dataResult.addLookupListener(lookupListener);
        // Filling the view from the current context right away means it is not empty until the
        // first change. The listener ignores the null event.
        lookupListener.resultChanged(null);
    }

    /** This method is called by the infrastructure when
     * panel is deselected in UI. It is called just before component is hidden from
     * view. However, the component is kept alive.
     */
    public final void panelDeactivated() {
        // Requires a prior panelActivated; dataResult is null before the first activation and
        // again after this call.
        dataResult.removeLookupListener(lookupListener);
        dataResult = null;
    }

    /**
     * Lookup of this panel, created from the explorer manager so that
     * the context menu over the component works.
     * 
     * @see ExplorerUtils#createLookup
     */
    public final Lookup getLookup() {
        return lookup;
    }
    
    /**
     * Implements both provider interfaces so the embedded ListView and the context menu find this
     * panel's manager and lookup.
     */
    private class ListPanel extends JPanel implements ExplorerManager.Provider, org.openide.util.Lookup.Provider {
        
        private final ListView view;

        public ListPanel(ListView view) {
            setLayout(new BorderLayout());
            this.view = view;
            add(view, BorderLayout.CENTER);
        }
        
        public ExplorerManager getExplorerManager() {
            return explorerManager;
        }
        
        /**
         * Focus is passed to the list so that keyboard navigation works as soon as the panel
         * receives focus.
         */
        @Override
        public boolean requestFocusInWindow() {
            return view.requestFocusInWindow();
        }
        
        public Lookup getLookup() {
            return lookup;
        }        
    }
}
