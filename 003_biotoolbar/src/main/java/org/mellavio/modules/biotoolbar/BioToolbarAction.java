/*
 * Builds the toolbar search strip, with a center menu, a search box, an editable input field with
 * history and a query button, and opens the finished query as a URL in the platform browser.
 * Centers and their searches come from the BioToolbar config folder: each folder flagged as a
 * center contributes the children flagged as searches. They are stored as "display|pattern|option"
 * strings in static collections that BioToolbarCustomizer also reads. getToolbarPresenter creates
 * the widgets and schedules initToolbar on the event thread, which scans the folder and then
 * selects the saved center and search from QuerySettings. A preference listener reselects when
 * either saved value changes, and a query fills the selected search's pattern with the typed text
 * through MessageFormat.
 */
package org.mellavio.modules.biotoolbar;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.prefs.PreferenceChangeEvent;
import java.util.prefs.PreferenceChangeListener;

import javax.swing.AbstractAction;
import javax.swing.DefaultComboBoxModel;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.text.JTextComponent;

import org.openide.awt.HtmlBrowser;
import org.openide.filesystems.FileObject;
import org.openide.filesystems.FileUtil;
import org.openide.loaders.DataFolder;
import org.openide.loaders.DataObject;
import org.openide.util.ImageUtilities;
import org.openide.util.NbBundle;
import org.openide.util.actions.Presenter;

/**
 * Action which shows the biotoolbar on the toolbar.
 */
@SuppressWarnings("serial")
public class BioToolbarAction extends AbstractAction implements Presenter.Toolbar {

    private static final Logger LOGGER = Logger.getLogger(
            BioToolbarAction.class.getName());
    /**
     * Center folder names in scan order. They are created and filled only by the first folder scan
     * and are null until then. Positions here are the indices BioToolbarCustomizer uses for its
     * center box.
     */
    static List<String> centers;
    /**
     * Maps a center folder name to its search entries, each "display|pattern|option", in the order
     * that center's children are listed.
     */
    static Map<String, List<String>> searches;
    /**
     * Maps a center folder name to its displayName attribute, which is shown as the menu text.
     */
    static Map<String, String> centernames;
    /**
     * Most rows a dropdown shows before it scrolls; BioToolbarCustomizer uses it too.
     */
    public static final int MAXROW = 20;
    /**
     * Minimum preferred widths in pixels; a larger natural width is kept as it is.
     */
    private int preferredBoxWidth = 80;
    private int preferredInputWidth = 360;
    private ComboBoxMenu centerChooser;
    private JComboBox searchChooser;
    private JComboBox inputField;
    private PreferenceChangeListener settingsListener;

    public BioToolbarAction() {
        super(NbBundle.getMessage(BioToolbarAction.class, "CTL_biotoolbar"));
    }

    /**
     * Left empty because the action contributes only its toolbar component.
     */
    @Override
    public void actionPerformed(ActionEvent e) {
    }

    // this is way we tell Netbeans we want biotoolbar on the toolbar
    @Override
    public Component getToolbarPresenter() {
        final JPanel pan = new JPanel();
        final GridBagConstraints c = new GridBagConstraints();
        // One constraints object is reused for each combo box and the input field, so they share
        // 2-pixel insets; the labels and the button are added without it and get default
        // constraints.
        c.insets = new Insets(2, 2, 2, 2);
        GridBagLayout layout = new GridBagLayout();
        layout.setConstraints(pan, c);
        pan.setLayout(layout);

        // "Search" label
        String labelText = "<html><font color=\"gray\"><b>&nbsp;"
                + NbBundle.getMessage(BioToolbarAction.class, "LBL_search")
                + "&nbsp;</b></font></html>";
        final JLabel searchLabel = new JLabel(labelText);
        pan.add(searchLabel);

        // centerchooser
        centerChooser = new ComboBoxMenu();
        // Choosing a center in the menu bar refills the search list for that center.
        centerChooser.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                actionCenterChooserPerformed(evt);
            }
        });
        pan.add(centerChooser, c);

        // searchChooser
        searchChooser = new JComboBox();
        searchChooser.setMaximumRowCount(MAXROW);
        pan.add(searchChooser, c);

        // "for" label
        labelText = "<html><font color=\"gray\"><b>&nbsp;&nbsp;"
                + NbBundle.getMessage(BioToolbarAction.class, "LBL_for")
                + "&nbsp;&nbsp;</b></font></html>";
        final JLabel query = new JLabel(labelText);
        pan.add(query);

        // input search field
        inputField = new JComboBox();
        // Editable, so the user types the query text, and earlier queries are offered as items.
        inputField.setEditable(true);
        inputField.setMaximumRowCount(MAXROW);
        JTextComponent tc = (JTextComponent) inputField.getEditor().
                getEditorComponent();
        // Enter is caught on key release in the editor's text component; it records the text in
        // the history and runs the query.
        tc.addKeyListener(new KeyListener() {
            @Override
            public void keyTyped(KeyEvent e) {
            }

            @Override
            public void keyPressed(KeyEvent e) {
            }

            @Override
            public void keyReleased(KeyEvent e) {
                if (e.getKeyCode() == KeyEvent.VK_ENTER) {
                    inputPerformed();
                }
            }
        });
        Dimension dim = inputField.getPreferredSize();
        // Widens the field to at least 360 pixels.
        if (dim.width < preferredInputWidth) {
            dim.width = preferredInputWidth;
            inputField.setPreferredSize(dim);
        }
        pan.add(inputField, c);

        Icon iq = ImageUtilities.
                loadImageIcon("org/mellavio/modules/biotoolbar/resources/search.png", false);
        JButton queryButton = new JButton(iq);
        queryButton.setToolTipText(NbBundle.getMessage(BioToolbarAction.class,
                "CTL_query"));
        dim = queryButton.getPreferredSize();
        // Width set equal to height so the button is square.
        dim.width = dim.height;
        queryButton.setPreferredSize(dim);
        // Unlike Enter, the button queries with the current selected item and does not add it to
        // the history.
        queryButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                String q = (String) inputField.getSelectedItem();
                queryDatabase(q);
            }
        });
        pan.add(queryButton);

        // The folder scan and selection run later on the event thread, after this method has
        // returned the panel; they use centerChooser and searchChooser, which are created above.
        SwingUtilities.invokeLater(new Runnable() {
            @Override
            public void run() {
                initToolbar();
            }
        });

        // Add a listener to QuerySettings for changes.
        settingsListener = new PreferenceChangeListener() {
            @Override
            public void preferenceChange(PreferenceChangeEvent evt) {
                // Either key triggers populateCenters, which re-reads both the saved center and,
                // through populateSearches, the saved search.
                if (QuerySettings.PROP_BIOINFORMATIONCENTER.equals(evt.getKey())) {
                    populateCenters();
                } else if (QuerySettings.PROP_SEARCH.equals(evt.getKey())) {
                    populateCenters();
                }
            }
        };
        QuerySettings.getDefault().addPreferenceChangeListener(settingsListener);

        return pan;
    }

    /**
     * The event source is the menu bar inside centerChooser, and its top menu's name is taken as
     * the chosen center's folder name.
     */
    private void actionCenterChooserPerformed(ActionEvent evt) {
        ComboMenuBar bar = (ComboMenuBar) evt.getSource();
        String center = bar.menu.getName();

        populateSearches(center);
    }

    /**
     * Clears the search box, then fills it with the display names of the center's searches, so an
     * unknown center leaves it empty. The saved search is preselected only when this center is
     * also the saved center; otherwise the first entry is.
     */
    public void populateSearches(String center) {
        ((DefaultComboBoxModel) (searchChooser.getModel())).
                removeAllElements();
        int ind = centers.indexOf(center);
        if (ind == -1) {
            return;
        }

        List<String> snames = searches.get(center);
        if (snames.isEmpty()) {
            return;
        }
        for (String s : snames) {
            // The display name is the text before the first '|'.
            String sn = s.substring(0, s.indexOf('|'));
            searchChooser.addItem(sn);
        }

        String defaultCenter = QuerySettings.getDefault().getBioinformationCenter();
        int sind = 0;
        // Example: entries "PubMed|…" and "Gene|…" with saved search Gene select index 1; if no
        // name matches, index 0 stays.
        if (defaultCenter.equals(center)) {
            String defaultSearch = QuerySettings.getDefault().getSearch();
            for (String sn : snames) {
                String sd = sn.substring(0, sn.indexOf('|'));
                if (sd.equals(defaultSearch)) {
                    sind = snames.indexOf(sn);
                }
            }
        }
        searchChooser.setSelectedIndex(sind);
    }

    /**
     * Returns the BioToolbar folder under the config root, creating it when absent; an IOException
     * is logged and rethrown as IllegalStateException.
     */
    FileObject getToolbarFolder() {
        try {
            FileObject toolbarFolder = FileUtil.getConfigFile("BioToolbar");
            if (toolbarFolder == null) {
                toolbarFolder = FileUtil.getConfigRoot().createFolder("BioToolbar");
            }
            return toolbarFolder;
        } catch (IOException ex) {
            IllegalStateException e = new IllegalStateException(
                    "BioTolbar folder not found and cannot be created.",
                    ex);
            LOGGER.log(Level.WARNING, "", e);
            throw e;
        }
    }

    /**
     * Adds a menu item named by the folder name and labelled with displayName, with an optional
     * icon from iconBase. Only when create is true does it also record the center and build its
     * search list, so later scans just rebuild menu items for centers already recorded.
     */
    private void addCenter(DataFolder df, JMenu menu, boolean create) {

        FileObject fo = df.getPrimaryFile();
        String cname = (String) fo.getName();
        String dname = (String) fo.getAttribute("displayName");
        String base = (String) fo.getAttribute("iconBase");

        if (create) {
            centers.add(cname);
        }

        JMenuItem item = new JMenuItem(dname);
        item.setName(cname);

        if (base != null) {
            item.setIcon(ImageUtilities.loadImageIcon(base, true));
        }
        menu.add(item);

        if (create) {
            List<String> search = new ArrayList<String>();
            DataObject[] dfs = df.getChildren();
            for (int i = 0; i < dfs.length; ++i) {
                FileObject fo2 = dfs[i].getPrimaryFile();
                // Only children whose search attribute is true become searches, in
                // df.getChildren() order.
                Boolean s = (Boolean) fo2.getAttribute("search");
                if (s != null && s) {
                    String name2 = (String) fo2.getAttribute(
                            "displayName");
                    String query = (String) fo2.getAttribute("query");
                    String option = (String) fo2.getAttribute("option");
                    // These checks run only when assertions are enabled.
                    assert (assertValue(name2));
                    assert (assertValue(query));
                    assert (assertValue(option));
                    // Example: displayName Gene, query {0}?db={1} and option gene give
                    // "Gene|{0}?db={1}|gene", which queryDatabase later splits on '|'.
                    query = name2 + "|" + query + "|" + option;
                    search.add(query);
                }
            }
            searches.put(cname, search);
            centernames.put(cname, dname);
        }
    }

    /**
     * Returns false for null; with assertions enabled a null also fails the assert inside.
     */
    private boolean assertValue(String v) {
        boolean isNull = v == null;
        if (isNull) {
            assert false : "BioToolbar: " + v
                    + " null, check attribute displayName";
        }
        return !isNull;
    }

    /**
     * Walks the folder tree. A folder with center=true becomes a menu item, and any other folder
     * becomes a submenu titled by its displayName, whose subfolders are handled the same way
     * recursively. Non-folder children are skipped.
     */
    private void initFolder(DataFolder df, JMenu menu, boolean create) {

        FileObject fo = df.getPrimaryFile();
        Boolean center = (Boolean) fo.getAttribute("center");
        if (center != null && center) {
            addCenter(df, menu, create);
        } else {
            String name = (String) fo.getAttribute("displayName");
            JMenu menu2 = new JMenu(name);
            menu.add(menu2);
            DataObject[] dos = df.getChildren();
            for (int i = 0; i < dos.length; ++i) {
                if (dos[i] instanceof DataFolder) {
                    FileObject fo2 =
                            ((DataFolder) dos[i]).getPrimaryFile();
                    center = (Boolean) fo2.getAttribute("center");
                    if (center != null && center) {
                        addCenter((DataFolder) dos[i], menu2, create);
                    } else {
                        initFolder((DataFolder) dos[i], menu2, create);
                    }
                }
            }
        }
    }

    private void initToolbarFolder() {

        // Only the first call creates the shared collections and sets create, so centers are
        // recorded once even when several presenters are built; later calls only add menu items.
        boolean create = false;
        if (centers == null) {
            centers = new ArrayList<String>();
            searches = new HashMap<String, List<String>>();
            centernames = new HashMap<String, String>();
            create = true;
        }

        FileObject folder = getToolbarFolder();
        DataFolder df = DataFolder.findFolder(folder);
        DataObject[] dfs = df.getChildren();
        // Only subfolders of BioToolbar are read, and their order sets the order of the centers.
        for (int i = 0; i < dfs.length; ++i) {
            if (dfs[i] instanceof DataFolder) {
                initFolder((DataFolder) dfs[i], centerChooser.getTopMenu(),
                        create);
            }
        }
    }

    /**
     * The menu is filled before setListener runs and before populateCenters looks up centers,
     * which needs the scanned list.
     */
    private void initToolbar() {
        initToolbarFolder();
        centerChooser.setListener();
        Dimension dim = centerChooser.getPreferredSize();
        if (dim.width < preferredBoxWidth) {
            dim.width = preferredBoxWidth;
        }
        centerChooser.setPreferredSize(dim);
        populateCenters();
    }

    /**
     * Shows the saved center, or the first scanned center when the saved name is not among the
     * folders. It stores the folder name on the top menu, where queryDatabase reads it.
     */
    private void populateCenters() {
        String defaultCenter = QuerySettings.getDefault().getBioinformationCenter();
        int ind = centers.indexOf(defaultCenter);
        if (ind == -1) {
            ind = 0;
            defaultCenter = centers.get(0);
        }
        centerChooser.setText(centernames.get(defaultCenter));
        centerChooser.getTopMenu().setName(defaultCenter);
        populateSearches(defaultCenter);
    }

    /**
     * Blank text is ignored. Text not yet in the history (exact string comparison) is appended
     * before the query runs, so repeating a query adds no duplicate.
     */
    private void inputPerformed() {
        String ip = (String) inputField.getSelectedItem();
        if (ip == null || ip.trim().isEmpty()) {
            return;
        }
        boolean alreadyThere = false;
        for (int i = 0; i < inputField.getItemCount(); ++i) {
            if (inputField.getItemAt(i).toString().equals(ip)) {
                alreadyThere = true;
                break;
            }
        }
        if (!alreadyThere) {
            inputField.addItem(ip);
        }
        queryDatabase(ip);
    }

    /**
     * The selected search index is used directly as a position in the center's entry list, since
     * populateSearches added the items in that same order.
     */
    private void queryDatabase(String input) {
        if (input == null || input.isEmpty()) {
            return;
        }
        String center = centerChooser.getTopMenu().getName();
        if (center.isEmpty()) {
            return;
        }
        List<String> snames = searches.get(center);
        int is = searchChooser.getSelectedIndex();
        if (is == -1) {
            return;
        }
        String q = snames.get(is);
        // split drops trailing empty strings, so an entry with an empty option has two parts.
        // Example: "Gene|{0}?db={1}|gene" with input brca1 gives brca1?db=gene, a two-part entry
        // fills only {0}, and any other count leaves the query empty.
        String[] es = q.split("\\|");
        String query = "";
        if (es.length == 3) {
            query = MessageFormat.format(es[1], input, es[2]);
        } else if (es.length == 2) {
            query = MessageFormat.format(es[1], input);
        }

        performQuery(query);
    }

    /**
     * Shows the URL through the platform's URL displayer, deferred to the event thread.
     */
    private void performQuery(final String query) {
        Runnable r = new Runnable() {
            @Override
            public void run() {
                URL url = getURLFromString(query);
                HtmlBrowser.URLDisplayer.getDefault().showURL(url);
            }
        };
        SwingUtilities.invokeLater(r);
    }

    private URL getURLFromString(String urlString) {
        try {
            return new URL(urlString);
        } catch (MalformedURLException e) {
            try {
                // assuming the user has typed a bare URL we append 'http://' and retry:
                return new URL("http://" + urlString);
            } catch (MalformedURLException e1) {
                return null;
            }
        }
    }
}
