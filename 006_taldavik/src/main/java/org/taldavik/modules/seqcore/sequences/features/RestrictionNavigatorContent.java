/*
 * Navigator view that shows one sequence's features as a tree and keeps the tree's selected node
 * in step with outside requests. display records the current sequence, shows a wait message and,
 * for a non-null sequence, calls displaySequence, which hops from a one-thread request processor
 * to the Swing event thread to swap in a tree panel and set the explorer root. The explorer
 * manager and its lookup are created once and shared with the inner tree panel, so the selection
 * callers see follows whichever sequence is displayed. release clears the state and detaches
 * feature nodes; the wait panel, the wait node and the error message reuse a single label panel.
 */
package org.taldavik.modules.seqcore.sequences.features;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Image;
import java.beans.PropertyVetoException;
import java.util.logging.Logger;

import javax.swing.ActionMap;
import javax.swing.Icon;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.ListSelectionModel;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;

import org.biojavax.bio.seq.RichFeature;
import org.biojavax.bio.seq.RichSequence;
import org.taldavik.modules.seqformat.nodes.DefaultSeqNodeFactory;
import org.openide.explorer.ExplorerManager;
import org.openide.explorer.ExplorerUtils;
import org.openide.explorer.view.BeanTreeView;
import org.openide.explorer.view.ListView;
import org.openide.explorer.view.TreeView;
import org.openide.nodes.AbstractNode;
import org.openide.nodes.Children;
import org.openide.nodes.Node;
import org.openide.util.ImageUtilities;
import org.openide.util.Lookup;
import org.openide.util.NbBundle;
import org.openide.util.RequestProcessor;

public class RestrictionNavigatorContent extends JPanel implements ExplorerManager.Provider {

    /**
     * Single manager owned by this panel; NavigatorContentPanel returns this same instance, so the
     * tree view inside it drives the selection exposed here.
     */
    final ExplorerManager explorerManager;
    private final Lookup lookup;
    private final JPanel emptyPanel;
    private JLabel msgLabel;
    private Icon waitIcon;
    /**
     * Compared by identity in display to skip redundant rebuilds and in select to ignore features
     * of other sequences; release sets it back to null.
     */
    private RichSequence currentSEQ = null;
    private static final Logger logger = Logger.getLogger(RestrictionNavigatorContent.class.getName());
    /**
     * One thread, so posted rebuild requests run one after another in the order they were posted.
     */
    private static final RequestProcessor requestProcessor = new RequestProcessor(
            RestrictionNavigatorContent.class.getName(), 1);

    public RestrictionNavigatorContent() {
        super();
        explorerManager = new ExplorerManager();
        // Reflects the manager's selected nodes together with a fresh action map; RestrictionPanel
        // exposes it through getLookup.
        lookup = ExplorerUtils.createLookup(explorerManager, new ActionMap());
        setLayout(new BorderLayout());
        setBackground(Color.WHITE);

        // Reused by showWaitPanel and showError, which each reset the label's icon, colour, text
        // and alignment before showing it.
        emptyPanel = new JPanel();
        emptyPanel.setBackground(Color.WHITE);
        emptyPanel.setLayout(new BorderLayout());
        msgLabel = new JLabel();
        emptyPanel.add(msgLabel, BorderLayout.CENTER);

    }

    public ExplorerManager getExplorerManager() {
        return explorerManager;
    }

    Lookup getLookup() {
        return lookup;
    }

    public void display(RichSequence sequence) {
        // The same instance means nothing to do, including null after null; otherwise the wait
        // panel stays up until displaySequence swaps in the tree.
        if (currentSEQ == sequence) {
            return;
        }
        showWaitPanel();
        currentSEQ = sequence;
        if (sequence == null) {
            // For null only the root is cleared, and the wait panel is left showing.
            explorerManager.setRootContext(Node.EMPTY);
        } else {
            displaySequence(sequence);
        }
    }

    public void select(RichFeature feature) {
        // Only features whose parent is the displayed sequence are looked up, and only among the
        // root's direct children, matched by identity of the feature.
        if (currentSEQ == feature.getParent()) {
            Node[] children = explorerManager.getRootContext().getChildren().getNodes();
            for (int i = 0; i < children.length; i++) {
                if (children[i] instanceof RichFeatureCookie && feature == ((RichFeatureCookie) children[i]).getFeature()) {
                    try {
                        // A veto is swallowed and the previous selection stays; each matching
                        // child is selected in turn, so the last match wins.
                        explorerManager.setSelectedNodes(
                                new Node[]{children[i]});
                    } catch (PropertyVetoException ex) {
                    }
                }
            }
        }
    }

    public void displaySequence(final RichSequence sequence) {

        // The background thread only queues work onto the event thread, so building the panel and
        // the nodes still happens on the event thread.
        requestProcessor.post(new Runnable() {

            public final void run() {
                SwingUtilities.invokeLater(new Runnable() {

                    public final void run() {
                        showWaitPanel();
                        if (sequence != null) {
                            NavigatorContentPanel outView =
                                    new NavigatorContentPanel(sequence);
                            // Replaces whatever was shown, whether the wait panel, an error or an
                            // earlier tree, with the new tree panel.
                            removeAll();
                            add(outView, BorderLayout.CENTER);
                            explorerManager.setRootContext(
                                    DefaultSeqNodeFactory.DEFAULT_FACTORY.createFeaturedRichSeqNode(
                                    sequence, null, null,
                                    FeatureChildren.ENZYMES_ONLY));
                            revalidate();
                            repaint();
                        }
                    }
                });
            }
        });
    }

    public void release() {
        currentSEQ = null;
        // Only direct children that are RichFeatureNodes are detached; the root itself stays as
        // set until the next display or showWaitNode.
        Node[] children = explorerManager.getRootContext().getChildren().getNodes();
        if (children != null && children.length > 0) {
            for (int i = 0; i < children.length; i++) {
                if (children[i] instanceof RichFeatureNode) {
                    ((RichFeatureNode) children[i]).detachFeature();
                }
            }
        }
        removeAll();
        repaint();
    }

    /**
     * bundleKey names a message in this class's resource bundle; the message is shown centred and
     * without an icon.
     */
    public void showError(String bundleKey) {
        removeAll();
        msgLabel.setIcon(null);

        msgLabel.setForeground(Color.GRAY);
        msgLabel.setText(NbBundle.getMessage(
                RestrictionNavigatorContent.class, bundleKey));
        msgLabel.setHorizontalAlignment(SwingConstants.CENTER);
        add(emptyPanel, BorderLayout.CENTER);
        revalidate();
        repaint();
    }

    public void showWaitPanel() {
        removeAll();
        // The icon is loaded on first use and cached for later calls.
        if (waitIcon == null) {
            waitIcon = ImageUtilities.loadImageIcon("org/taldavik/modules/seqfiles/resources/wait.gif", false);
        }
        msgLabel.setIcon(waitIcon);
        msgLabel.setHorizontalAlignment(SwingConstants.LEFT);
        msgLabel.setForeground(Color.BLACK);
        msgLabel.setText(NbBundle.getMessage(RestrictionNavigatorContent.class, "LBL_Wait"));
        add(emptyPanel, BorderLayout.NORTH);
        revalidate();
        repaint();
    }

    /**
     * Replaces the tree's root with a placeholder node on the event thread without touching the
     * panel layout.
     */
    public void showWaitNode() {
        SwingUtilities.invokeLater(new Runnable() {

            public final void run() {
                explorerManager.setRootContext(new WaitNode());
            }
        });
    }

    /**
     * Placeholder leaf that shows the wait icon and message in the tree.
     */
    static final class WaitNode extends AbstractNode {

        private Image icon = ImageUtilities.loadImage("org/taldavik/modules/seqfiles/resources/wait.gif"); // NOI18N

        WaitNode() {
            super(Children.LEAF);
        }

        @Override
        public final Image getIcon(int param) {
            return icon;
        }

        @Override
        public final Image getOpenedIcon(int param) {
            // The same icon is used whether the node is expanded or not.
            return getIcon(param);
        }

        @Override
        public final String getDisplayName() {
            return NbBundle.getMessage(RestrictionNavigatorContent.class, "LBL_Wait");
        }
    }

    /**
     * Tree panel for one sequence; it returns the enclosing content's explorer manager and lookup,
     * so selection lives in the outer panel.
     */
    class NavigatorContentPanel extends JPanel implements ExplorerManager.Provider, Lookup.Provider {

        private RichSequence rseq;
        private ListView view;
        private TreeView tview;

        public NavigatorContentPanel(RichSequence rseq) {
            super();
            this.rseq = rseq;
            this.view = new ListView();
            this.view.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
            this.tview = new BeanTreeView();
            this.tview.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
            this.tview.setRootVisible(true);
            setLayout(new BorderLayout());
            add(tview, BorderLayout.CENTER);
        }

        @Override
        public ExplorerManager getExplorerManager() {
            return explorerManager;
        }

        @Override
        public boolean requestFocusInWindow() {
            // The focus request is also forwarded to the list view, and the result from super is
            // what is returned.
            boolean b = super.requestFocusInWindow();
            view.requestFocusInWindow();
            return b;
        }

        @Override
        public void requestFocus() {
            super.requestFocus();
            view.requestFocus();
        }

        public Lookup getLookup() {
            return lookup;
        }
    }
}
