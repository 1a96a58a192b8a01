/*
 * Swing panel that shows a sequence's features in an explorer tree and keeps the shown sequence in
 * step with callers. display ignores a repeat request for the same sequence, shows a wait message
 * and hands off to displaySequence, which builds the tree on the event thread with a root from
 * DefaultSeqNodeFactory using FeatureChildren.NON_ENZYMES. The panel, its inner
 * NavigatorContentPanel and the lookup all share one ExplorerManager, so selections made in the
 * tree or through select are reflected in that lookup. release detaches the feature nodes and
 * empties the panel.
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

public class FeatureNavigatorContent extends JPanel implements
        ExplorerManager.Provider {

    final ExplorerManager explorerManager;
    /**
     * Built from the explorer manager, so it follows the selected nodes and carries the panel's
     * action map.
     */
    private final Lookup lookup;
    private final JPanel emptyPanel;
    private JLabel msgLabel;
    private Icon waitIcon;
    /**
     * The sequence last asked for; display and select compare it by identity, and release clears
     * it.
     */
    private RichSequence currentSEQ = null;
    private static final Logger logger = Logger.getLogger(
            FeatureNavigatorContent.class.getName()
            );
    /**
     * Has a single thread, so posted display requests run one at a time in order.
     */
    private static final RequestProcessor requestProcessor =
            new RequestProcessor(FeatureNavigatorContent.class.getName(), 1);

    public FeatureNavigatorContent() {
        explorerManager = new ExplorerManager();
        lookup = ExplorerUtils.createLookup(explorerManager, new ActionMap());

        setLayout(new BorderLayout());
        setBackground(Color.WHITE);
        // Holds msgLabel for both messages: the wait panel puts it at the top, the error panel in
        // the centre.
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

    /**
     * Asking again for the current sequence does nothing; null resets the tree to an empty root
     * but leaves the wait panel showing.
     */
    public void display(RichSequence ns) {

        if (currentSEQ == ns) {
            return;
        }
        showWaitPanel();
        currentSEQ = ns;
        if (ns == null) {
            explorerManager.setRootContext(Node.EMPTY);
            return;
        }

        displaySequence(ns);
    }

    /**
     * Selects the node whose feature is ann itself, searching only the direct children of the root
     * and only when ann's parent is the shown sequence; a vetoed selection leaves the previous one
     * in place.
     */
    public void select(RichFeature ann) {
        if (currentSEQ == ann.getParent()) {
            Node root = explorerManager.getRootContext();
            Node[] nodes = root.getChildren().getNodes();
            for (int i = 0; i < nodes.length; i++) {
                if (nodes[i] instanceof RichFeatureCookie) {
                    RichFeatureCookie art
                        = (RichFeatureCookie) nodes[i];
                    if (ann == art.getFeature()) {
                        try {
                            explorerManager.setSelectedNodes(
                                    new Node[]{nodes[i]}
                                    );
                        } catch (PropertyVetoException ex) {
                            // a vetoed selection is ignored
                        }
                    }
                }
            }
        }
    }

    /**
     * The background task only forwards to the event thread, where the wait panel is replaced by a
     * new tree panel and the explorer root is set; a null sequence leaves the wait panel in place.
     */
    public void displaySequence(final RichSequence sequence) {
        requestProcessor.post(new Runnable() {

            @Override
            public final void run() {
                SwingUtilities.invokeLater(new Runnable() {

                    @Override
                    public final void run() {
                        showWaitPanel();
                        if (sequence != null) {
                            NavigatorContentPanel panel =
                                    new NavigatorContentPanel(sequence);
                            removeAll();
                            add(panel, BorderLayout.CENTER);
                            explorerManager.setRootContext(
                                    DefaultSeqNodeFactory.DEFAULT_FACTORY.createFeaturedRichSeqNode(
                                    sequence, null, null,
                                    FeatureChildren.NON_ENZYMES
                                    )
                                    );
                            revalidate();
                            repaint();
                        }
                    }
                });
            }
        });
    }

    /**
     * Detaches each RichFeatureNode directly under the root, then empties the panel; the explorer
     * root itself is not reset.
     */
    public void release() {
        currentSEQ = null;
        Node root = explorerManager.getRootContext();
        Children children = root.getChildren();

        Node[] nodes = children.getNodes();

        if (nodes != null && nodes.length > 0) {
            for (int i = 0; i < nodes.length; i++) {
                Node node = nodes[i];
                if (node instanceof RichFeatureNode) {
                    ((RichFeatureNode) node).detachFeature();
                }
            }
        }
        removeAll();
        repaint();
    }

    /**
     * message is a resource bundle key, not display text; it is looked up in the bundle belonging
     * to this class.
     */
    public void showError(String message) {
        removeAll();
        msgLabel.setIcon(null);
        msgLabel.setForeground(Color.GRAY);
        msgLabel.setText(NbBundle.getMessage(
                FeatureNavigatorContent.class, message
                ));
        msgLabel.setHorizontalAlignment(SwingConstants.CENTER);
        add(emptyPanel, BorderLayout.CENTER);
        revalidate();
        repaint();
    }

    public void showWaitPanel() {
        removeAll();
        // The wait icon is loaded once, on first use, and reused afterwards.
        if (waitIcon == null) {
            waitIcon = ImageUtilities.loadImageIcon(
                    "org/taldavik/modules/seqfiles/resources/wait.gif", false
                    );
        }
        msgLabel.setIcon(waitIcon);
        msgLabel.setHorizontalAlignment(SwingConstants.LEFT);
        msgLabel.setForeground(Color.BLACK);
        msgLabel.setText(
                NbBundle.getMessage(FeatureNavigatorContent.class, "LBL_Wait")
                );
        add(emptyPanel, BorderLayout.NORTH);
        revalidate();
        repaint();

    }

    /**
     * Swaps the explorer root for a single wait node, done on the event thread.
     */
    public void showWaitNode() {
        SwingUtilities.invokeLater(new Runnable() {

            @Override
            public final void run() {
                explorerManager.setRootContext(new WaitNode());
            }
        });
    }

    /**
     * Leaf node showing the wait icon and the same LBL_Wait text as the wait panel.
     */
    static final class WaitNode extends AbstractNode {

        private Image icon = ImageUtilities.loadImage(
                "org/taldavik/modules/seqfiles/resources/wait.gif"
                );

        WaitNode() {
            super(Children.LEAF);
        }

        public final Image getIcon(int param) {
            return icon;
        }

        public final Image getOpenedIcon(int param) {
            return getIcon(param);
        }

        @Override
        public final String getDisplayName() {
            return NbBundle.getMessage(
                    FeatureNavigatorContent.class, "LBL_Wait"
                    );

        }
    }

    /**
     * Holds the tree view and exposes the outer panel's explorer manager and lookup, so the tree
     * shows and selects the nodes set on that shared manager.
     */
    class NavigatorContentPanel extends JPanel implements
            ExplorerManager.Provider, Lookup.Provider {

        private RichSequence rseq;
        private ListView view;

        private TreeView tview;

        public NavigatorContentPanel(RichSequence rseq) {
            this.rseq = rseq;

            view = new ListView();
            view.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
            tview = new BeanTreeView();
            tview.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
            // Single selection in the tree, with the root node shown.
            tview.setRootVisible(true);

            setLayout(new BorderLayout());
            add(tview, BorderLayout.CENTER);

        }

        public ExplorerManager getExplorerManager() {
            return explorerManager;
        }

        @Override
        public boolean requestFocusInWindow() {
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
