/*
 * Options panel where the user picks the saved default center and search used by the toolbar.
 * update() fills both boxes from BioToolbarAction's static collections and the current
 * QuerySettings values; those collections stay null until a toolbar has scanned its folder. User
 * selections set a changed flag, and applyChanges writes the chosen center and then the chosen
 * search to QuerySettings, whose preference events make the toolbar reselect. Box indices map
 * straight to positions in BioToolbarAction.centers and in each center's search list, because both
 * boxes are filled in those orders.
 */
package org.mellavio.modules.biotoolbar;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.List;
import java.util.Map;

import javax.swing.DefaultComboBoxModel;
import javax.swing.GroupLayout;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.LayoutStyle;

import org.openide.util.NbBundle;

@SuppressWarnings("serial")
public class BioToolbarCustomizer extends JPanel {

    /**
     * Set by user selections and cleared by update(); applyChanges writes nothing while it is
     * false.
     */
    private boolean changed = false;
    /**
     * True while update() changes the boxes itself, so the action listeners ignore those events.
     */
    private boolean isUpdating = false;

    /**
     * Creates new form BioToolbarCustomizer
     */
    public BioToolbarCustomizer() {
        initComponents();

        centerComboBox.setMaximumRowCount(BioToolbarAction.MAXROW);
        searchComboBox.setMaximumRowCount(BioToolbarAction.MAXROW);
    }

    /**
     * Fills the search box with the display names, the text before the first '|', of the center's
     * searches, and a null center leaves it empty. The saved search is preselected when center is
     * the saved center; otherwise the first entry is.
     */
    private void populateSearches(String center) {
        ((DefaultComboBoxModel) (searchComboBox.getModel())).
                removeAllElements();
        if (center == null) {
            return;
        }
        int ind = 0;
        List<String> centers = BioToolbarAction.centers;
        if (centers != null) {
            ind = centers.indexOf(center);
        }
        // A center that is missing from the list leaves the box empty.
        if (ind == -1) {
            return;
        }
        Map<String, List<String>> searches = BioToolbarAction.searches;
        List<String> snames = searches.get(center);
        for (String s : snames) {
            String sn = s.substring(0, s.indexOf('|'));
            searchComboBox.addItem(sn);
        }

        String defaultCenter = QuerySettings.getDefault().getBioinformationCenter();
        int sind = 0;
        if (defaultCenter.equals(center)) {
            String defaultSearch = QuerySettings.getDefault().getSearch();
            for (String sn : snames) {
                String sd = sn.substring(0, sn.indexOf('|'));
                if (sd.equals(defaultSearch)) {
                    sind = snames.indexOf(sn);
                }
            }
        }
        searchComboBox.setSelectedIndex(sind);
    }

    boolean isChanged() {
        return changed;
    }

    /**
     * Any selection is accepted.
     */
    boolean isDataValid() {
        return true;
    }

    /**
     * Reloads the boxes from the toolbar data and the saved settings, selecting the saved center
     * or the first one when it is unknown, and then resets changed. If the toolbar has not yet
     * scanned its folder, the center box is left empty.
     */
    void update() {
        // Selection events fired by the clearing and filling below are ignored while this is set.
        isUpdating = true;

        ((DefaultComboBoxModel) (centerComboBox.getModel())).
                removeAllElements();
        List<String> centers = BioToolbarAction.centers;
        Map<String, String> centernames = BioToolbarAction.centernames;
        if (centers != null && centernames != null) {
            for (String cn : centers) {
                String dn = centernames.get(cn);
                centerComboBox.addItem(dn);
            }

            String defaultCenter = QuerySettings.getDefault().getBioinformationCenter();
            int ind = centers.indexOf(defaultCenter);
            if (ind == -1) {
                ind = 0;
            }
            centerComboBox.setSelectedIndex(ind);
            String c = centers.get(ind);
            populateSearches(c);
        }

        changed = false;

        isUpdating = false;
    }

    /**
     * Does nothing unless changed is set. The center is saved first, so if no search is selected
     * or no searches are known, only the center is stored. A search is stored by its display name.
     */
    void applyChanges() {
        if (changed) {

            int sind = centerComboBox.getSelectedIndex();
            if (sind == -1) {
                return;
            }
            List<String> centers = BioToolbarAction.centers;
            if (centers == null) {
                return;
            }
            // The box index is a valid list position because update() added the centers in list
            // order.
            String center = centers.get(sind);
            QuerySettings.getDefault().setBioinformationcenter(center);

            sind = searchComboBox.getSelectedIndex();
            if (sind == -1) {
                return;
            }
            Map<String, List<String>> searches = BioToolbarAction.searches;
            if (searches == null) {
                return;
            }
            List<String> snames = searches.get(center);
            String sn = snames.get(sind);
            String sn2 = sn.substring(0, sn.indexOf('|'));
            QuerySettings.getDefault().setSearch(sn2);
        }
    }

    /**
     * Stacks the widgets vertically: center label, center box, an 18-pixel gap, search label,
     * search box. update() empties and refills the initial models.
     */
    private void initComponents() {

        centerComboBox = new JComboBox<>();
        searchComboBox = new JComboBox<>();
        centerLabel = new JLabel();
        searchLabel = new JLabel();

        centerComboBox.setModel(new DefaultComboBoxModel<String>(new String[]{
            "Item 1", "Item 2", "Item 3", "Item 4"
        }));
        centerComboBox.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                centerComboBoxActionPerformed(evt);
            }
        });

        searchComboBox.setModel(new DefaultComboBoxModel<String>(new String[]{
            "Item 1", "Item 2", "Item 3", "Item 4"
        }));
        searchComboBox.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                searchComboBoxActionPerformed(evt);
            }
        });

        centerLabel.setText(NbBundle.getMessage(BioToolbarCustomizer.class,
                "BioToolbarCustomizer.centerLabel.text")); // NOI18N
        searchLabel.setText(NbBundle.getMessage(BioToolbarCustomizer.class,
                "BioToolbarCustomizer.searchLabel.text")); // NOI18N

        GroupLayout layout = new GroupLayout(this);
        this.setLayout(layout);
        layout.setHorizontalGroup(
                layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                .addGroup(layout.createSequentialGroup()
                        .addContainerGap()
                        .addGroup(layout.createParallelGroup(
                                GroupLayout.Alignment.LEADING,
                                false)
                        .addComponent(searchLabel,
                                GroupLayout.DEFAULT_SIZE,
                                GroupLayout.DEFAULT_SIZE,
                                Short.MAX_VALUE)
                        .addComponent(searchComboBox, 0, 167,
                                Short.MAX_VALUE)
                        .addComponent(centerComboBox,
                                0, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                        .addComponent(centerLabel,
                                GroupLayout.PREFERRED_SIZE,
                                249, GroupLayout.PREFERRED_SIZE))
                        .addContainerGap(129, Short.MAX_VALUE))
        );
        layout.setVerticalGroup(
                layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                .addGroup(layout.createSequentialGroup().addContainerGap()
                        .addComponent(centerLabel)
                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(centerComboBox,
                                GroupLayout.PREFERRED_SIZE,
                                GroupLayout.DEFAULT_SIZE,
                                GroupLayout.PREFERRED_SIZE)
                        .addGap(18, 18, 18)
                        .addComponent(searchLabel)
                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(searchComboBox,
                                GroupLayout.PREFERRED_SIZE,
                                GroupLayout.DEFAULT_SIZE,
                                GroupLayout.PREFERRED_SIZE)
                        .addContainerGap(191, Short.MAX_VALUE))
        );
    }

    /**
     * "comboBoxChanged" is the action command JComboBox sends when its selection changes. A new
     * center refills the search box and marks the panel changed.
     */
    private void centerComboBoxActionPerformed(ActionEvent evt) {
        if (isUpdating) {
            return;
        }
        String command = evt.getActionCommand();
        if (command != null && command.equals("comboBoxChanged")) {
            int sind = centerComboBox.getSelectedIndex();
            if (sind != -1) {
                List<String> centers = BioToolbarAction.centers;
                if (centers != null) {
                    String center = centers.get(sind);
                    populateSearches(center);
                } else {
                    populateSearches(null);
                }
                changed = true;
            }
        }
    }

    /**
     * Any search the user picks marks the panel changed.
     */
    private void searchComboBoxActionPerformed(ActionEvent evt) {
        if (isUpdating) {
            return;
        }
        String command = evt.getActionCommand();
        if (command != null && command.equals("comboBoxChanged")) {
            int sind = searchComboBox.getSelectedIndex();
            if (sind != -1) {
                changed = true;
            }
        }
    }

    private JComboBox centerComboBox;
    private JLabel centerLabel;
    private JComboBox searchComboBox;
    private JLabel searchLabel;
}
