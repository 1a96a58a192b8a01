/*
 * Panel that holds an ExplorerManager whose root is built from the container passed to setModel.
 * It publishes the manager's selection and action map through a lookup.
 */
package org.taldavik.modules.seqcore.re;

import java.util.logging.Logger;

import javax.swing.JPanel;

import org.openide.explorer.ExplorerManager;
import org.openide.explorer.ExplorerUtils;
import org.openide.util.Lookup;

/**
 * A defined tree explorer manager panel
 *
 */
public class TreePanel extends JPanel implements ExplorerManager.Provider, Lookup.Provider {

    private transient ExplorerManager explorerManager;
    private static final Logger logger = Logger.getLogger(TreePanel.class.getName());

    protected REContainer getModel() {
        return toplist;
    }
    private REContainer toplist;

    protected transient RENode rootNode = null;

    /**
     * Replaces the whole tree: the container is wrapped in a new AllEnzymesRENode, and that node
     * becomes the explorer root.
     */
    protected synchronized void setModel(REContainer rec) {
        toplist = rec;
        rootNode = new RENode.AllEnzymesRENode(toplist);
        getExplorerManager().setRootContext(rootNode);
    }

    public ExplorerManager getExplorerManager() {
        // Created lazily on first use; later calls return the same manager.
        if (explorerManager == null) {
            explorerManager = new ExplorerManager();
        }
        return explorerManager;
    }

    public Lookup getLookup() {
        // A new lookup is created on each call.
        return ExplorerUtils.createLookup(getExplorerManager(), getActionMap());
    }

    void componentActivated() {
        // Reads the field directly, so getExplorerManager or setModel must have run first to
        // create the manager.
        ExplorerUtils.activateActions(explorerManager, true);
    }

    void componentDeactivated() {
        ExplorerUtils.activateActions(explorerManager, false);
    }
}
