/*
 * Provides the window where the user builds a working set of restriction enzymes: a left tree of
 * available enzymes grouped by cutting size and favorites, and a right table holding the chosen
 * set, with toolbars for selection, filter and analysis actions. componentOpened builds the UI
 * once and then queues LoadEnzymeListsTask. That task calls buildEnzymeLists to fill both panes
 * and then registers a listener with DefaultRestrictionManager. The trigger methods wrap their
 * work in a Runnable that runs on the event dispatch thread, and route changes to the chosen set
 * through selectionPanel.addRemove. addRemove sets each REItem's selected flag, updates the right
 * pane's model and marks "selected-set" on the manager. NodeSelectionListener keeps a selection in
 * only one pane at a time and publishes it as the activated nodes.
 */
package org.taldavik.modules.seqcore.re;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.beans.PropertyVetoException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Properties;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JSplitPane;
import javax.swing.JToolBar;
import javax.swing.ScrollPaneConstants;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.border.Border;

import org.biojava.bio.molbio.RestrictionEnzyme;
import org.biojava.bio.seq.Sequence;
import org.taldavik.modules.seqcore.actions.restriction.DigestionReportAction;
import org.taldavik.modules.seqcore.actions.restriction.Filter3ProtrudingEndsAction;
import org.taldavik.modules.seqcore.actions.restriction.Filter5ProtrudingEndsAction;
import org.taldavik.modules.seqcore.actions.restriction.FilterBluntEndsAction;
import org.taldavik.modules.seqcore.actions.restriction.FilterIsoSchizomersAction;
import org.taldavik.modules.seqcore.actions.restriction.FilterNoPalindromesAction;
import org.taldavik.modules.seqcore.actions.restriction.FilterPalindromesAction;
import org.taldavik.modules.seqcore.actions.restriction.ListAbsentSitesAction;
import org.taldavik.modules.seqcore.actions.restriction.ListAllSitesAction;
import org.taldavik.modules.seqcore.actions.restriction.ListUniqueSitesAction;
import org.taldavik.modules.seqcore.actions.restriction.MapAllSitesAction;
import org.taldavik.modules.seqcore.actions.restriction.SiteUsageAction;
import org.taldavik.modules.seqcore.windows.SequenceControlTC;
import org.openide.explorer.ExplorerManager;
import org.openide.explorer.view.BeanTreeView;
import org.openide.nodes.Node;
import org.openide.util.Lookup;
import org.openide.util.NbBundle;
import org.openide.util.actions.SystemAction;
import org.openide.util.lookup.ProxyLookup;
import org.openide.windows.TopComponent;
import org.openide.windows.WindowManager;

/**
 * Available enzymes panel used for specifying restriction enzymes to be used in
 * analysis and/or simulation.
 *
 */
@TopComponent.Description(preferredID = "rechooserTC", 
    iconBase="org/taldavik/modules/seqcore/resources/re_action.gif", 
    persistenceType = TopComponent.PERSISTENCE_ALWAYS)
public final class REChooserTopComponent extends SequenceControlTC {
    /**
     * Records PropertyVetoExceptions raised while NodeSelectionListener clears a pane's selection.
     */
    private static final Logger logger = Logger.getLogger(REChooserTopComponent.class.getName());

    /**
     * Minimum size of 40 wide by 200 tall, given to both panes of the split so the divider cannot
     * squeeze either one below it.
     */
    final static Dimension MIN_DIM = new Dimension(40, 200);

    /** rename column */
    public static final String PROP_NAME = "rename";
    /** list tree column */
    public static final String PROP_RECOLUMN = "recolumn";
    /** sequence tree column */
    public static final String PROP_SITECOLUMN = "sitecolumn";
    /** cutting size column */
    public static final String PROP_CUTTINGSIZE = "size";
    /** palindrome column */
    public static final String PROP_PALINDROME = "palindrome";
    /** isochizomer column */
    public static final String PROP_ISOSCHIZO = "isochizomer";
    /** suppliers column */
    public static final String PROP_SUPPLIERS = "suppliers";
    /** prototype column */
    public static final String PROP_PROTOTYPE = "prototype";

    /**
     * treePane is the left tree of available enzymes and selectionPane is the right chosen set.
     * Both stay null until componentOpened runs. selectionPane is always created as a
     * selectionPanel, which the casts throughout this class rely on.
     */
    transient TreePanel selectionPane, treePane;

    /**
     * Holds reTable once it has been added to the center of selectionPane.
     */
    transient private Component tableComponent;

    /**
     * The BeanTreeView placed in the center of treePane.
     */
    transient private JComponent treeView;

    /** 
     * Analysis Table for showing restriction information
     */
    protected transient RETableView reTable;

    /** 
     * identify first-run guard 
     */
    transient private boolean opened = false;

    /** 
     * default column properties for table view 
     */
    transient private TreeColumnProperty[] columnProperties = null;

    /** The root node for the tree view  */
    protected transient RENode rootNode = null;

    /**
     * Cached merge of the two panes' lookups, built on the first getLookup call and reused
     * afterwards.
     */
    transient private Lookup proxyLookup;

    /** Listener for node selections */
    transient private NodeSelectionListener selectionListener = this.new NodeSelectionListener();

    /** change listener */
    transient PropertyChangeListener changeListener;

    /**
     * Shared instance, filled by findDefault or getDefault, whichever first finds it null.
     */
    private static REChooserTopComponent defaultInstance;

    /** Default constructor - simply setup tool tips */
    public REChooserTopComponent() {
        // Fetches the shared restriction manager before anything else; the returned value is not
        // kept.
        DefaultRestrictionManager.getDefault();
        this.setName(REChooserBundle.getTitle());
        this.setToolTipText(REChooserBundle.getHint());
    }

    /** Singelton accessor */
    public static REChooserTopComponent findDefault() {
        // Prefers the component the window system holds under "rechooserTC", the preferredID in
        // the class annotation, so the instance already known to the window manager is the one
        // shared.
        if (defaultInstance == null) {
            TopComponent win = WindowManager.getDefault().findTopComponent("rechooserTC");
            if (win != null) {
                if (win instanceof REChooserTopComponent) {
                    defaultInstance = (REChooserTopComponent) win;
                } else {
                    // A component of a different class registered under this ID is not used;
                    // getDefault creates a fresh instance instead.
                    getDefault();
                }
            } else {
                getDefault();
            }
        }

        return defaultInstance;
    }

    /** Singleton accessor */
    public static REChooserTopComponent getDefault() {
        // Does not consult the window manager, so if this runs before findDefault, findDefault
        // later returns this instance rather than the window system's one.
        if (defaultInstance == null) {
            defaultInstance = new REChooserTopComponent();

        }

        return defaultInstance;
    }

    /** Construct proxy lookup for both tree panes */
    @Override
    public final Lookup getLookup() {
        // Relies on componentOpened having created both panes; until then treePane and
        // selectionPane are null and dereferencing them here would fail.
        if (proxyLookup == null) {
            proxyLookup = new ProxyLookup(new Lookup[] {
                        treePane.getLookup(), 
                        selectionPane.getLookup()});
        }

        // A new outer ProxyLookup is built on every call, combining the window's own lookup with
        // the cached lookup of both panes.
        Lookup superLookup = super.getLookup();
        return new ProxyLookup(new Lookup[] { superLookup, proxyLookup });
    }

    /* property preferences */

    final void writeProperties(Properties properties) {
        // Only a version marker is stored.
        properties.setProperty("version", "1.0");
    }

    final void readProperties(Properties properties) {
        // Only the version marker is read back; no other state is restored.
        String version = properties.getProperty("version");
    }

    /**
     * Revert the enzymes list to the default.  
     */
    final void triggerResetREAction() {
        // Each trigger method builds its work as a Runnable so that the panes and their models are
        // touched only on the event dispatch thread.
        Runnable docmdRun = new Runnable() {                
            @Override
            public final void run() {
                ((selectionPanel) selectionPane).resetDefaultEnzymes();
                DefaultRestrictionManager 
                    properties = DefaultRestrictionManager.getDefault();
                // After the chosen set goes back to the defaults, the filter flags are reset too:
                // only the isoschizomer filter stays on, the blunt, 5' protruding, 3' protruding,
                // palindrome and non-palindrome filters are off, and "selected-set" is marked
                // true.
                properties.setREProperty("selected-set", Boolean.TRUE);
                properties.setREProperty("filter-blunt", Boolean.FALSE);
                properties.setREProperty("filter-5protruding", Boolean.FALSE);
                properties.setREProperty("filter-3protruding", Boolean.FALSE);
                properties.setREProperty("filter-isoschizomers", Boolean.TRUE);
                properties.setREProperty("filter-palindromes", Boolean.FALSE);
                properties.setREProperty("filter-nopalindromes", Boolean.FALSE);
            }   
        };

        // Runs immediately when already on the event dispatch thread, which keeps nested trigger
        // calls in order; otherwise the work is queued with invokeLater and this method returns
        // before it is done.
        if (SwingUtilities.isEventDispatchThread()) docmdRun.run();
        else SwingUtilities.invokeLater(docmdRun);
    }

    /**
     * Replace the selected list with the enzymes selected in the available tree 
     */
    final void triggerAddAllREAction() {
        Runnable docmdRun = new Runnable() {                
            @Override
            public final void run() {
                // Both calls are trigger methods, but this Runnable is already on the event
                // dispatch thread, so each one runs at once and in this order. The chosen set is
                // emptied and its items unflagged, and then the enzymes under the left-tree
                // selection are added.
                triggerRemoveAllREAction();
                triggerAddREAction();
            }
        };

        if (SwingUtilities.isEventDispatchThread()) docmdRun.run();
        else SwingUtilities.invokeLater(docmdRun);
    }

    /**
     * Add the selected enzymes in the available list 
     */
    final void triggerAddREAction() {
        Runnable docmdRun = new Runnable() {                
            @Override
            public final void run() {
                // Reads the selection in the left, available tree.
                ExplorerManager manager = treePane.getExplorerManager();
                Node[] selected = manager.getSelectedNodes();
                Collection<REContainer> addList = new ArrayList<>();

                for (int i = 0; i < selected.length; i++) {
                    // Nodes whose lookup yields no REContainer are skipped.
                    REContainer rec = (REContainer) selected[i].getLookup().lookup(REContainer.class);

                    if (rec != null) {
                        // An REItem already flagged selected is skipped so it is not added twice.
                        // An REList is expanded to its leaf containers, each of which is cast to
                        // REItem. For example, selecting a list of three enzymes where one is
                        // already chosen adds the other two.
                        if ((rec instanceof REItem) && !((REItem) rec).isSelected()) {
                            addList.add(rec);
                        } else if (rec instanceof REList) {
                            Collection<REContainer> leafs;
                            leafs = ((REList) rec).getAllLeafContainers();

                            for (REContainer rei : leafs) {
                                if (!((REItem) rei).isSelected()) addList.add(rei);
                            }
                        }
                    }
                }

                ((selectionPanel) selectionPane).addRemove(addList, null);
            }
        };

        if (SwingUtilities.isEventDispatchThread()) docmdRun.run();
        else SwingUtilities.invokeLater(docmdRun);
    }

    /** add enzymes to the selected enzyme set */
    public final void addRestrictionEnzyme(final Set<RestrictionEnzyme> enzymes) {
        Runnable docmdRun = new Runnable() {                
            @Override
            public final void run() {
                Collection<REContainer> added = new ArrayList<>();

                for (RestrictionEnzyme re : enzymes) {
                    REItem rec;
                    // Each enzyme is mapped by name to the manager's REItem. No isSelected check
                    // is made here, unlike triggerAddREAction.
                    rec = DefaultRestrictionManager.getRestrictionNuclease(re.getName());
                    added.add(rec);
                }

                selectionPane.getModel();
                ((selectionPanel) selectionPane).addRemove(added, null);
            }
        };

        if (SwingUtilities.isEventDispatchThread()) docmdRun.run();
        else SwingUtilities.invokeLater(docmdRun);
    }

    /**
     * remove the selected enzymes from the enzyme set 
     */
    final void triggerRemoveREAction() {
        Runnable docmdRun = new Runnable() {                
            @Override
            public final void run() {
                // Reads the selection in the right, chosen-set pane.
                ExplorerManager manager = selectionPane.getExplorerManager();
                Node[] selected = manager.getSelectedNodes();
                Collection<REContainer> removeList = new ArrayList<>();

                for (int i = 0; i < selected.length; i++) {
                    REContainer rec = (REContainer) selected[i].getLookup().lookup(REContainer.class);

                    // A single selected node without an REContainer abandons the whole removal,
                    // including items seen before it. Selecting two enzymes plus such a node
                    // removes nothing.
                    if (rec == null) {
                        return;
                    } 
                    // Selected REList nodes are not removed; only REItem entries are.
                    if (rec instanceof REItem) {
                        removeList.add(rec);
                    }
                }

                // With nothing to remove, addRemove is not called and "selected-set" is left
                // untouched.
                if (!removeList.isEmpty()) {
                    ((selectionPanel) selectionPane).addRemove(null, removeList);
                }
            }
        };

        if (SwingUtilities.isEventDispatchThread()) docmdRun.run();
        else SwingUtilities.invokeLater(docmdRun);
    }

    /**
     * remose all enzymes 
     */
    final void triggerRemoveAllREAction() {
        Runnable docmdRun = new Runnable() {                
            @Override
            public final void run() {
                // Every leaf of the chosen set is passed as the out list. If the set is already
                // empty, addRemove still forwards the empty list to the model but leaves
                // "selected-set" alone.
                REContainer ntype = selectionPane.getModel();
                Collection<REContainer> removeList = ntype.getAllLeafContainers();
                ((selectionPanel) selectionPane).addRemove(null, removeList);
            }
        };

        if (SwingUtilities.isEventDispatchThread()) docmdRun.run();
        else SwingUtilities.invokeLater(docmdRun);
    }

    /* collating available enzyme set */

    /**
     * only include the selected set of enzymes for analysis
     */
    final void triggerRestrictREAction() {
        Runnable docmdRun = new Runnable() {                
            @Override
            public final void run() {
                // Keeps in the chosen set only the enzymes found under the left-tree selection.
                // For example, chosen {A, B, C} with a left selection covering {B, D} removes A
                // and C; D is not added.
                ExplorerManager manager = treePane.getExplorerManager();
                Node[] selected = manager.getSelectedNodes();
                Set<REContainer> selectedSet = new HashSet<>();

                for (int i = 0; i < selected.length; i++) {
                    REContainer rec = (REContainer) selected[i].getLookup().lookup(REContainer.class);

                    if (rec != null) {
                        // Collecting into a HashSet collapses an enzyme reached through several
                        // selected lists, such as a size list and a favorites list, into one
                        // entry.
                        selectedSet.addAll(rec.getAllLeafContainers());
                    }
                }

                Collection<REContainer> enzymes;
                enzymes = selectionPane.getModel().getAllLeafContainers();
                Collection<REContainer> removed = new ArrayList<>();

                for (REContainer rei : enzymes) {
                    if (!selectedSet.contains(rei)) {
                        removed.add(rei);
                    }
                }

                ((selectionPanel) selectionPane).addRemove(null, removed);
            }
        };

        if (SwingUtilities.isEventDispatchThread()) docmdRun.run();
        else SwingUtilities.invokeLater(docmdRun);
    }

    /**
     * select enzymes that cut the specified sequences
     */
    final void triggerExtractCuttersAction(final Collection<Sequence> sequences) {
        Runnable docmdRun = new Runnable() {                
            @Override
            public final void run() {
                DefaultRestrictionManager 
                    properties = DefaultRestrictionManager.getDefault();
                Set<RestrictionEnzyme> enzymes;
                // Candidates are all enzymes the manager lists without isoschizomers, so
                // isoschizomers are never selected by this action.
                enzymes = properties.getAllRestrictionEnzymesWithoutIsoschizomers();

                RestrictionSiteCollector 
                    cutters = new RestrictionSiteCollector(enzymes);

                // Enzymes from the candidate set that RestrictionSiteCollector reports for the
                // given sequences.
                Collection<RestrictionEnzyme> cutable = cutters.collectSites(sequences);

                Collection<REContainer> selected = new ArrayList<>();
                for (RestrictionEnzyme re : cutable) {
                    REItem rec;
                    rec = DefaultRestrictionManager.getRestrictionNuclease(re.getName());
                    selected.add(rec);
                }

                // The whole current chosen set is passed as the out list and the cutters as the in
                // list, so the set is replaced. addRemove unflags removals before flagging
                // additions, so an enzyme that is both already chosen and a cutter ends up flagged
                // selected.
                Collection<REContainer> remove;
                remove = selectionPane.getModel().getAllLeafContainers();
                ((selectionPanel) selectionPane).addRemove(selected, remove);
            }
        };

        if (SwingUtilities.isEventDispatchThread()) docmdRun.run();
        else SwingUtilities.invokeLater(docmdRun);
    }

    /**
     * select enzymes that don't cut the specified sequences
     */
    final void triggerExtractNonCuttersAction(final Collection<Sequence> sequences) {
        Runnable docmdRun = new Runnable() {                
            @Override
            public final void run() {
                DefaultRestrictionManager 
                    properties = DefaultRestrictionManager.getDefault();
                Set<RestrictionEnzyme> enzymes;
                enzymes = properties.getAllRestrictionEnzymesWithoutIsoschizomers();

                RestrictionSiteCollector 
                    cutters = new RestrictionSiteCollector(enzymes);
                Collection<RestrictionEnzyme> cutable;
                cutable = cutters.collectSites(sequences);

                Collection<REContainer> selected = new ArrayList<>();
                // Takes the complement of the cutters within the same candidate set. For example,
                // 100 candidates of which 30 cut leaves 70 selected.
                for (RestrictionEnzyme re : enzymes) {
                    if (!cutable.contains(re)) {
                        REItem rec;
                        rec = DefaultRestrictionManager.getRestrictionNuclease(re.getName());
                        selected.add(rec);                        
                    }
                }

                Collection<REContainer> remove;
                // As with the cutters, the current chosen set is replaced wholesale by the
                // non-cutters.
                remove = selectionPane.getModel().getAllLeafContainers();
                ((selectionPanel) selectionPane).addRemove(selected, remove);
            }
        };

        if (SwingUtilities.isEventDispatchThread()) docmdRun.run();
        else SwingUtilities.invokeLater(docmdRun);
    }

    /**
     * add the selected rest of the selected set in the favorite set of enzymes
     */
    final void triggerAddtoFavoriteAction() {
        // The saving work lives in SaveFavoritesTask, which is given this component and run with
        // the same event-thread rule as the other triggers.
        Runnable docmdRun = new SaveFavoritesTask(this);

        if (SwingUtilities.isEventDispatchThread()) docmdRun.run();
        else SwingUtilities.invokeLater(docmdRun);
    }

    /**
     * Enable remove all action.
     */
    final boolean enableRemoveAllREAction() {
        // Before componentOpened has built the panes there is nothing to remove, so the answer is
        // false.
        if (selectionPane == null) return false; //ntype hasn't lanched yet

        // The action counts as enabled only when the chosen set has at least one leaf container.
        REContainer remove = selectionPane.getModel();
        Collection<REContainer> removeList = remove.getAllLeafContainers();

        // make sure non empty
        return (!removeList.isEmpty());
    }

    /* actions toolbar items */

    /** list of actions for enzyme selection */
    public final SystemAction[] getSelectionToolBarActions() {
        // The array order is the button order of the vertical selection toolbar built in
        // componentOpened.
        return new SystemAction[] { 
            SystemAction.get(ResetREAction.class),
            SystemAction.get(AddAllREAction.class), 
            SystemAction.get(RemoveAllREAction.class),
            SystemAction.get(AddREAction.class), 
            SystemAction.get(RemoveREAction.class),
            SystemAction.get(RestrictREAction.class),
            SystemAction.get(ExtractCuttersAction.class), 
            SystemAction.get(ExtractNonCuttersAction.class),
            SystemAction.get(AddtoFavoriteAction.class),
        };
    }

    /** 
     * The SystemAction[] for a filter tool bar entries. 
     * 
     * @return the filter actions, with null entries as separators.
     */
    public final SystemAction[] getFilterToolBarActions() {
        // The filters are grouped by separators: end types, then isoschizomers, then palindromes.
        return new SystemAction[] {
            SystemAction.get(Filter3ProtrudingEndsAction.class), 
            SystemAction.get(FilterBluntEndsAction.class),
            SystemAction.get(Filter5ProtrudingEndsAction.class), 
            null,
            SystemAction.get(FilterIsoSchizomersAction.class),
            null,
            SystemAction.get(FilterPalindromesAction.class),
            SystemAction.get(FilterNoPalindromesAction.class)
        };
    }

    /**
     * Actions for the horizontal toolbar across the top of the window. The null separates site
     * usage, mapping and the digestion report from the three site-listing actions.
     */
    public final SystemAction[] getMainREToolBarActions() {
        // Built anew on each call; SystemAction.get hands out the shared instance of each action
        // class.
        return new SystemAction[] {
            SystemAction.get(SiteUsageAction.class),
            SystemAction.get(MapAllSitesAction.class),
            SystemAction.get(DigestionReportAction.class),
            null,
            SystemAction.get(ListAllSitesAction.class),
            SystemAction.get(ListUniqueSitesAction.class),
            SystemAction.get(ListAbsentSitesAction.class)
        };
    }

    /** build the window components on the first open */
    protected final void componentOpened() {
        // The opened guard builds the components only once per instance; later open calls reuse
        // them.
        if (opened) return;
        opened = true;

        setLayout(new BorderLayout());
        JSplitPane splitPane = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT);
        splitPane.setBorder(null);
        add(splitPane, BorderLayout.CENTER);

        // selected enzymes (right hand side)
        selectionPane = new selectionPanel();
        // The right pane is laid out with the table in the center, the filter toolbar on top and
        // the vertical selection toolbar on the left.
        selectionPane.setLayout(new BorderLayout());
        selectionPane.setMinimumSize(MIN_DIM);

        reTable = new RETableView();
        // The column setup is created on first use and then kept. It is a single column bound to
        // PROP_RECOLUMN and REContainer, with its title and hint taken from the bundle.
        if (columnProperties == null) {
            columnProperties = new TreeColumnProperty[] {
                new TreeColumnProperty<>(true, PROP_RECOLUMN, REContainer.class,
                        NbBundle.getMessage(REChooserTopComponent.class, "PROP_RElist"),
                        NbBundle.getMessage(REChooserTopComponent.class, "HINT_RElist"), true, 75)
            };
        }
        reTable.setProperties(columnProperties);
        reTable.setTreePreferredWidth(columnProperties[0].columnIndex);
        reTable.getTableHeader().getColumnModel();
        // Columns cannot be dragged into a different order.
        reTable.getTableHeader().setReorderingAllowed(false);
        reTable.setRootVisible(false);
        reTable.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_AS_NEEDED);
        tableComponent = reTable;
        selectionPane.add(tableComponent, BorderLayout.CENTER);

        JPanel filterPanel = new JPanel();
        filterPanel.setLayout(new FlowLayout(FlowLayout.LEADING, 0, 0));
        // The editor toolbar border from UIManager is reused for the filter and main toolbar
        // panels. It is null if the look and feel does not define it, in which case the panels get
        // no border.
        Border toolbarBorder = (Border) UIManager.get("Nb.Editor.Toolbar.border");
        filterPanel.setBorder(toolbarBorder);
        SystemAction[] filterActions = getFilterToolBarActions();
        if (filterActions != null) {
            // The toolbars share one setup: not floatable, painted border, rollover buttons. Only
            // orientation differs.
            JToolBar toolbar = SystemAction.createToolbarPresenter(filterActions);
            toolbar.setBorderPainted(true);
            toolbar.setFloatable(false);
            toolbar.putClientProperty("JToolBar.isRollover", Boolean.TRUE);
            toolbar.setOrientation(JToolBar.HORIZONTAL);
            filterPanel.add(toolbar);
        }
        selectionPane.add(filterPanel, BorderLayout.NORTH);

        JPanel selectionToolPanel = new JPanel();
        selectionToolPanel.setLayout(new FlowLayout(FlowLayout.LEADING, 0, 0));
        SystemAction[] selectionActions = getSelectionToolBarActions();
        if (selectionActions != null) {
            JToolBar toolbar = SystemAction.createToolbarPresenter(selectionActions);
            toolbar.setBorderPainted(true);
            toolbar.setFloatable(false);
            toolbar.putClientProperty("JToolBar.isRollover", Boolean.TRUE);
            // The selection actions run down the left edge of the right pane.
            toolbar.setOrientation(JToolBar.VERTICAL);
            selectionToolPanel.add(toolbar);
        }
        selectionPane.add(selectionToolPanel, BorderLayout.WEST);
        splitPane.setRightComponent(selectionPane);

        // available enzymes tree (left hand side)
        treePane = new TreePanel();
        treePane.setLayout(new BorderLayout());
        treePane.setMinimumSize(MIN_DIM);
        // The available tree is shown through a BeanTreeView filling treePane.
        treeView = new BeanTreeView();
        treePane.add(treeView, BorderLayout.CENTER);
        splitPane.setLeftComponent(treePane);

        // One listener watches both explorer managers, so a selection in either pane clears the
        // other's selection.
        treePane.getExplorerManager().addPropertyChangeListener(selectionListener);
        selectionPane.getExplorerManager().addPropertyChangeListener(selectionListener);

        // A resize weight of 0.5 shares extra width evenly between the two trees when the window
        // is resized.
        splitPane.setResizeWeight(0.5);
        splitPane.setDividerLocation(0.5);

        JPanel mainPanel = new JPanel();
        mainPanel.setLayout(new FlowLayout(FlowLayout.LEADING, 0, 0));
        mainPanel.setBorder(toolbarBorder);
        SystemAction[] mainActions = getMainREToolBarActions();
        if (mainActions != null) {
            JToolBar toolbar = SystemAction.createToolbarPresenter(mainActions);
            toolbar.setBorderPainted(true);
            toolbar.setFloatable(false);
            toolbar.putClientProperty("JToolBar.isRollover", Boolean.TRUE);
            toolbar.setOrientation(JToolBar.HORIZONTAL);
            mainPanel.add(toolbar);
        }
        add(mainPanel, BorderLayout.NORTH);

        // Enzyme loading is queued for later on the event dispatch thread, so this method returns
        // and the window shows before the trees are filled.
        SwingUtilities.invokeLater(new LoadEnzymeListsTask(this));
    }

    @Override
    protected final void componentActivated() {
        // Activation is forwarded to both panes after the superclass has handled it.
        super.componentActivated();
        treePane.componentActivated();
        selectionPane.componentActivated();
    }

    @Override
    protected final void componentDeactivated() {
        // Deactivation is forwarded to both panes in the same order as activation.
        super.componentDeactivated();
        treePane.componentDeactivated();
        selectionPane.componentDeactivated();
    }

    /**
     * Build the available enzyme lists and the default selection.
     */
    static void buildEnzymeLists(REChooserTopComponent owner, boolean reset) {
        // Builds the left tree from every container the manager holds, and records the default
        // selection in the selection panel.
        DefaultRestrictionManager manager = DefaultRestrictionManager.getDefault();
        // The raw set is later cast to Set<REItem>, so this code assumes every container the
        // manager returns is an REItem.
        Set items = manager.getAllContainers();

        Collection<REContainer> threeCutters = new ArrayList<>();
        Collection<REContainer> fourCutters = new ArrayList<>();
        Collection<REContainer> fiveCutters = new ArrayList<>();
        Collection<REContainer> sixCutters = new ArrayList<>();
        Collection<REContainer> sevenCutters = new ArrayList<>();
        Collection<REContainer> sixPrototypes = new ArrayList<>();
        Collection<REContainer> sevenPrototypes = new ArrayList<>();

        for (REItem item : (Set<REItem>) items) {
            // Sorts by cutting size. Below 4 goes to the three-cutters, which is tested
            // separately; such a size matches none of the following branches. 4.5 lands in four,
            // 5.0 in five, 6.8 in six, and anything from 7 up, such as 8.0, in seven.
            double size = item.getRE().getCuttingSize();
            if (size < 4.0) {
                threeCutters.add(item);
            }
            if (size >= 4.0 && size < 5.0) {
                fourCutters.add(item);
            } else if (size >= 5.0 && size < 6.0) {
                fiveCutters.add(item);
            } else if (size >= 6.0 && size < 7.0) {
                sixCutters.add(item);
                // Prototypes are recorded only among the six- and seven-cutters; smaller
                // prototypes never join the defaults.
                if (item.getRE().isPrototype()) sixPrototypes.add(item);
            } else if (size >= 7.0) {
                sevenCutters.add(item);
                if (item.getRE().isPrototype()) sevenPrototypes.add(item);
            }
        }

        // default selection: prototype six and seven cutters
        Collection<REContainer> defaults = new ArrayList<>();
        // The default selection is the six-cutter prototypes followed by the seven-cutter
        // prototypes.
        defaults.addAll(sixPrototypes);
        defaults.addAll(sevenPrototypes);

        // allList becomes the root of the left tree; the size lists and the three favorites lists
        // sit under it.
        REList allList = new REList(NbBundle.getMessage(REChooserTopComponent.class, "LIST_allre"));
        REList threeList = new REList(NbBundle.getMessage(REChooserTopComponent.class, "LIST_3cutters"));
        REList fourList = new REList(NbBundle.getMessage(REChooserTopComponent.class, "LIST_4cutters"));
        REList fiveList = new REList(NbBundle.getMessage(REChooserTopComponent.class, "LIST_5cutters"));
        REList sixList = new REList(NbBundle.getMessage(REChooserTopComponent.class, "LIST_6cutters"));
        REList sevenList = new REList(NbBundle.getMessage(REChooserTopComponent.class, "LIST_7cutters"));
        // Each favorites list is an REList.FileList built from a list title and a file name from
        // the bundle; the file name is read back at the loading step below.
        REList.FileList favorites1 = new REList.FileList(
                NbBundle.getMessage(REChooserTopComponent.class, "LIST_favorites1"),
                NbBundle.getMessage(REChooserTopComponent.class, "NAM_favorites1"));
        REList.FileList favorites2 = new REList.FileList(
                NbBundle.getMessage(REChooserTopComponent.class, "LIST_favorites2"),
                NbBundle.getMessage(REChooserTopComponent.class, "NAM_favorites2"));
        REList.FileList favorites3 = new REList.FileList(
                NbBundle.getMessage(REChooserTopComponent.class, "LIST_favorites3"),
                NbBundle.getMessage(REChooserTopComponent.class, "NAM_favorites3"));

        threeList.setDescription(NbBundle.getMessage(REChooserTopComponent.class, "DES_3cutters"));
        fourList.setDescription(NbBundle.getMessage(REChooserTopComponent.class, "DES_4cutters"));
        fiveList.setDescription(NbBundle.getMessage(REChooserTopComponent.class, "DES_5cutters"));
        sixList.setDescription(NbBundle.getMessage(REChooserTopComponent.class, "DES_6cutters"));
        sevenList.setDescription(NbBundle.getMessage(REChooserTopComponent.class, "DES_7cutters"));
        favorites1.setDescription(NbBundle.getMessage(REChooserTopComponent.class, "DES_favorites1"));
        favorites2.setDescription(NbBundle.getMessage(REChooserTopComponent.class, "DES_favorites2"));
        favorites3.setDescription(NbBundle.getMessage(REChooserTopComponent.class, "DES_favorites3"));

        // Every sublist gets setSilence(true, false) before the bulk addRemove calls and
        // setSilence(false, false) after the tree is assembled. allList is switched only with
        // false, after it is filled.
        threeList.setSilence(true, false);
        fourList.setSilence(true, false);
        fiveList.setSilence(true, false);
        sixList.setSilence(true, false);
        sevenList.setSilence(true, false);
        favorites1.setSilence(true, false);
        favorites2.setSilence(true, false);
        favorites3.setSilence(true, false);

        threeList.addRemove(threeCutters, null);
        fourList.addRemove(fourCutters, null);
        fiveList.addRemove(fiveCutters, null);
        sixList.addRemove(sixCutters, null);
        sevenList.addRemove(sevenCutters, null);

        Collection<REContainer> subLists = new ArrayList<>();
        subLists.add(threeList);
        subLists.add(fourList);
        subLists.add(fiveList);
        subLists.add(sixList);
        subLists.add(sevenList);
        subLists.add(favorites1);
        subLists.add(favorites2);
        subLists.add(favorites3);
        // The root gets the eight sublists first and then every enzyme directly, so all enzymes
        // also appear flat under the root.
        allList.addRemove(subLists, null);
        allList.addRemove(items, null);

        allList.setSilence(false, false);
        threeList.setSilence(false, false);
        fourList.setSilence(false, false);
        fiveList.setSilence(false, false);
        sixList.setSilence(false, false);
        sevenList.setSilence(false, false);
        favorites1.setSilence(false, false);
        favorites2.setSilence(false, false);
        favorites3.setSilence(false, false);

        // load the stored favorite sets
        Set<RestrictionEnzyme> stored1 = DefaultRestrictionManager.readREFile(favorites1.getFileName());
        Collection<REContainer> favoriteItems1 = new ArrayList<>();
        for (RestrictionEnzyme re : stored1) {
            favoriteItems1.add(DefaultRestrictionManager.getRestrictionNuclease(re.getName()));
        }
        favorites1.addRemove(favoriteItems1, null);

        Set<RestrictionEnzyme> stored2 = DefaultRestrictionManager.readREFile(favorites2.getFileName());
        Collection<REContainer> favoriteItems2 = new ArrayList<>();
        for (RestrictionEnzyme re : stored2) {
            favoriteItems2.add(DefaultRestrictionManager.getRestrictionNuclease(re.getName()));
        }
        favorites2.addRemove(favoriteItems2, null);

        Set<RestrictionEnzyme> stored3 = DefaultRestrictionManager.readREFile(favorites3.getFileName());
        Collection<REContainer> favoriteItems3 = new ArrayList<>();
        for (RestrictionEnzyme re : stored3) {
            favoriteItems3.add(DefaultRestrictionManager.getRestrictionNuclease(re.getName()));
        }
        favorites3.addRemove(favoriteItems3, null);

        // Installs the new tree and stores the defaults. With reset, the chosen set is replaced by
        // those defaults; without it, the current chosen set is kept.
        owner.treePane.setModel(allList);
        ((selectionPanel) owner.selectionPane).setDefaultEnzymes(defaults);
        if (reset) {
            ((selectionPanel) owner.selectionPane).resetDefaultEnzymes();
        }
    }

    /**
     * Fills the enzyme trees, resetting the default selection, then starts listening for supplier
     * list changes.
     */
    static final class LoadEnzymeListsTask implements Runnable {

        /**
         * The window whose panes the task fills and whose changeListener field it sets.
         */
        final REChooserTopComponent owner;

        LoadEnzymeListsTask(final REChooserTopComponent component) {
            owner = component;
        }

        /**
         * The supplier listener is registered only after the buildEnzymeLists call with true completes.
         */
        public final void run() {
            // Passes reset true, so each run of this task replaces the chosen set with the
            // prototype defaults.
            REChooserTopComponent.buildEnzymeLists(owner, true);

            // The listener is kept on the owner and registered with the manager only after the
            // lists exist. It is given this task.
            owner.changeListener = new SupplierListListener(this);

            DefaultRestrictionManager.getDefault().addPropertyChangeListener(owner.changeListener);
        }
    }

    /* selection panel classes */

    /**
     * Clears the selection of the other tree pane and updates the activated nodes.
     */
    final class NodeSelectionListener implements PropertyChangeListener {
        /** associated top component */
        private REChooserTopComponent owner = REChooserTopComponent.this;

        /** property change */
        public final void propertyChange(PropertyChangeEvent event) {
            // Events other than a change of selected nodes are ignored.
            if (ExplorerManager.PROP_SELECTED_NODES.equals(event.getPropertyName())) {
                Node[] nodes;
                if (event.getNewValue() != null) {
                    nodes = (Node[]) event.getNewValue();

                    if (nodes != null && nodes.length > 0) {
                        // A first node of type RENode.ActionRENode causes the left tree's
                        // selection to be cleared; any other node clears the right pane's
                        // selection. Clearing fires a nested event with an empty array. That event
                        // clears nothing further and sets empty activated nodes, but it finishes
                        // before this handler's own setActivatedNodes call, so the original
                        // selection is what stays activated.
                        if (nodes[0] instanceof RENode.ActionRENode) {
                            try {
                                //clear selection in left hand tree
                                owner.treePane.getExplorerManager().setSelectedNodes(new Node[] {});
                            } catch (PropertyVetoException e) {
                                // A veto is only logged; the activated nodes are still updated
                                // below.
                                logger.log(Level.SEVERE, "", e);
                            }
                        } else {
                            //remove selection from right hand tree
                            try {
                                owner.selectionPane.getExplorerManager().setSelectedNodes(new Node[] {});
                            } catch (PropertyVetoException e) {
                                logger.log(Level.SEVERE, "", e);
                            }
                        }
                    }
                }
                // The new value is passed on as is, including when it is null or empty.
                owner.setActivatedNodes((Node[]) event.getNewValue());
            }
        }
    }

    /** The selected tree panel */
    class selectionPanel extends TreePanel {
        /**
         * The default selection handed over by buildEnzymeLists; it stays null until that runs.
         */
        Collection<REContainer> defaultREs;

        public selectionPanel() {
            REList availableRE;
            // The chosen set is an REList.VectorList, which is also attached to the shared manager
            // through attachListListener.
            availableRE = new REList.VectorList(NbBundle.getMessage(REChooserTopComponent.class, "LIST_main"));
            availableRE.setDescription(NbBundle.getMessage(REChooserTopComponent.class, "DES_main"));
            this.setModel(availableRE);
            DefaultRestrictionManager.getDefault().attachListListener((REList.VectorList) availableRE);
        }

        /**
         * All three methods here synchronize on the panel, so a reset, a default change and an
         * add/remove cannot interleave.
         */
        synchronized void setDefaultEnzymes(Collection<REContainer> enzymes) {
            defaultREs = enzymes;
        }

        /**
         * Empties the chosen set and then adds the stored defaults. If no defaults have been set,
         * the in list is null and no item is flagged selected.
         */
        synchronized void resetDefaultEnzymes() {
            Collection<REContainer> removing = this.getModel().getAllLeafContainers();

            if (removing.size() > 0) this.addRemove(null, removing);
            this.addRemove(defaultREs, null);
        }

        /**
         * add or remove an REItem(s) to/from the selectionPanel.
         * 
         * @param inList may be null
         * @param outList may be null
         */
        synchronized void addRemove(Collection<REContainer> inList, Collection<REContainer> outList) {
            // changed becomes true only when a non-empty in or out list is given.
            boolean changed = false;
            // Removals are unflagged before additions are flagged, so an item present in both
            // lists ends up selected. Only REItem entries have their flag changed.
            if (outList != null && !outList.isEmpty()) {
                Iterator<REContainer> iter = outList.iterator();
                REContainer rec;
                changed = true;

                while (iter.hasNext()) {
                    if ((rec = (REContainer) iter.next()) instanceof REItem) {
                        ((REItem) rec).setSelected(false);
                    }
                }
            }

            if (inList != null && !inList.isEmpty()) {
                Iterator<REContainer> iter = inList.iterator();
                REContainer rec;
                changed = true;

                while (iter.hasNext()) {
                    if ((rec = (REContainer) iter.next()) instanceof REItem) {
                        ((REItem) rec).setSelected(true);
                    }
                }
            }

            // perform the operation 
            ((REList) this.getModel()).addRemove(inList, outList);

            // "selected-set" is marked true only after a call that carried a non-empty list; calls
            // with both lists empty or null leave it untouched.
            if (changed) {
                DefaultRestrictionManager properties;
                properties = DefaultRestrictionManager.getDefault();
                properties.setREProperty("selected-set", true);
            }
        }
    }
}
