/*
 * Options panel for reordering the RE suppliers and setting the REBASE prototypes flag. Suppliers
 * are stored in SequenceSettings as a string of one-character codes, one per supplier. The
 * constructor turns each code into a list entry "<name> [c]", and MoveListener swaps neighbouring
 * entries. applyChanges reads each code back from the character after '[' and stores the joined
 * string. Two dirty flags record list and checkbox activity, and isChanged reports them to the
 * controller.
 */
package org.taldavik.modules.seqcore.options.re;

import javax.swing.DefaultListModel;
import javax.swing.GroupLayout;
import javax.swing.LayoutStyle;
import javax.swing.ListSelectionModel;

import org.taldavik.modules.seqcore.editor.settings.SequenceSettings;
import org.taldavik.modules.seqcore.re.DefaultRestrictionManager;
import org.openide.util.NbBundle;

/**
 * Registers itself as the selection listener so the move buttons can be enabled only when exactly
 * one entry is selected.
 */
public class RestrictionCustomizer extends javax.swing.JPanel implements javax.swing.event.ListSelectionListener
{
    /**
     * Each entry is a String "<name> [c]"; applyChanges depends on the first '[' in the entry
     * being followed by the supplier code.
     */
    private DefaultListModel listModel;
    /**
     * Set by every selection event rather than only by real moves; applyChanges compares with the
     * stored string before writing.
     */
    private boolean listchanged = false;
    /**
     * Set on any checkbox click, even one that toggles the box back to its original state.
     */
    private boolean rebaseprotochanged = false;

    public RestrictionCustomizer()
    {
        super();
        listModel = new DefaultListModel();
        // Each character is one supplier code, so a string of length n gives n list entries in
        // stored order.
        String spp = SequenceSettings.getDefault().getRESuppliers();
        for (int i = 0; i < spp.length(); i++)
        {
            char c = spp.charAt(i);
            String name = DefaultRestrictionManager.getDefault().getSupplierName(c);
            listModel.addElement(name + " [" + c + "]");
        }

        // Must run after listModel exists, because initComponents installs it as the list model,
        // and before supplierList or the buttons are used.
        initComponents();
        // Single-interval mode still allows a contiguous multi-row selection; valueChanged
        // disables the buttons in that case.
        supplierList.setSelectionMode(ListSelectionModel.SINGLE_INTERVAL_SELECTION);
        supplierList.setSelectedIndex(0);
        // The listener is added after the initial selection, so selecting row 0 here does not mark
        // the list as changed.
        supplierList.addListSelectionListener(this);
        String tooltipUp = NbBundle.getMessage(RestrictionCustomizer.class, "MSG_tooltipup");
        upButton.setToolTipText(tooltipUp);
        // MoveListener tells up from down only by this command string, which must match the
        // literal it compares against.
        upButton.setActionCommand("Move up");
        MoveListener upListener = new MoveListener();
        upButton.addActionListener(upListener);

        String tooltipDown = NbBundle.getMessage(RestrictionCustomizer.class, "MSG_tooltipdown");
        downButton.setToolTipText(tooltipDown);
        downButton.setActionCommand("Move down");
        MoveListener downListener = new MoveListener();
        downButton.addActionListener(downListener);

        Boolean isProto = SequenceSettings.getDefault().isREBASEPrototypes();
        protoCheckBox.setSelected(isProto.booleanValue());
    }

    @Override
    public void valueChanged(javax.swing.event.ListSelectionEvent e)
    {
        // Set before the adjusting check, so intermediate events while dragging a selection also
        // mark the list changed.
        listchanged = true;
        // Only the final event of a selection gesture updates the buttons.
        if (e.getValueIsAdjusting() == false)
        {
            if (supplierList.getSelectedIndex() == -1)
            {
                //No selection, disable up/down controls.
                upButton.setEnabled(false);
                downButton.setEnabled(false);
            }
            else if (supplierList.getSelectedIndices().length > 1)
            {
                //Multiple selection, disable up/down controls.
                upButton.setEnabled(false);
                downButton.setEnabled(false);
            }
            else
            {
                upButton.setEnabled(true);
                downButton.setEnabled(true);
            }
        }
    }

    void applyChanges()
    {
        if (listchanged)
        {
            // Rebuilds the code string from the current list order, one character per entry.
            int count = listModel.getSize();
            char[] suppliers = new char[count];
            for (int i = 0; i < count; i++)
            {
                String supplierStr = (String) listModel.getElementAt(i);
                // For an entry "Foo [N]", indexOf('[') is 4, so j is 5 and the code read is 'N'.
                int j = supplierStr.indexOf("[") + 1;
                char supplier = supplierStr.charAt(j);
                suppliers[i] = supplier;
            }
            String suppStr = String.copyValueOf(suppliers);
            SequenceSettings ss = SequenceSettings.getDefault();
            String prevSupp = ss.getRESuppliers();
            // Skips the setter when the order matches the stored value, for example after a
            // selection change with no move.
            if (!prevSupp.equals(suppStr))
            {
                ss.setRESuppliers(suppStr);
            }
            // Clears the list flag so isChanged reflects only later edits.
            listchanged = false;
        }
        if (rebaseprotochanged)
        {
            // Writes the current checkbox state even if it equals the stored value.
            SequenceSettings.getDefault().setREBASEPrototypes(protoCheckBox.isSelected());
        }

    }

    boolean isDataValid()
    {
        // No input here can be invalid, so the options dialog never blocks on this panel.
        return true;
    }

    boolean isChanged()
    {
        if (listchanged || rebaseprotochanged)
        {
            return true;
        }
        return false;
    }

    /**
     * Empty, so the panel keeps the values it read in its constructor and does not reload them
     * from settings.
     */
    void update()
    {
    }

    /**
     * One class serves both buttons; each button gets its own instance, and the direction comes
     * from the event's action command.
     */
    private class MoveListener implements java.awt.event.ActionListener
    {

        @Override
        public void actionPerformed(java.awt.event.ActionEvent e)
        {
            // With one row selected this is that row; valueChanged disables the buttons when no
            // row or several rows are selected.
            int index = supplierList.getSelectedIndex();
            if (e.getActionCommand().equals("Move up"))
            {
                //handle up
                if (index == 0)
                {
                    //do nothing
                }
                else
                {
                    // listModel.set fires no selection event; setSelectedIndex below does, and
                    // that event sets listchanged through valueChanged.
                    Object o = listModel.getElementAt(index);
                    Object prevobj = listModel.getElementAt(index - 1);
                    listModel.set(index, prevobj);
                    listModel.set(index - 1, o);
                    // Moving the selection with the entry keeps the same supplier selected, so
                    // repeated clicks keep moving it up.
                    supplierList.setSelectedIndex(index - 1);
                    // Scrolls the list if the moved entry has left the visible area.
                    supplierList.ensureIndexIsVisible(index - 1);
                }
            }
            else
            {
                //handle down
                if (index == listModel.getSize() - 1)
                {
                    //do nothing
                }
                else
                {
                    // Mirror of the up case: for index 2, entries 2 and 3 swap and the selection
                    // follows to row 3.
                    Object o = listModel.getElementAt(index);
                    Object nextobj = listModel.getElementAt(index + 1);
                    listModel.set(index, nextobj);
                    listModel.set(index + 1, o);
                    supplierList.setSelectedIndex(index + 1);
                    supplierList.ensureIndexIsVisible(index + 1);
                }
            }
        }
    }

    /** This method is called from within the constructor to
     * initialize the form.
     */
    private void initComponents()
    {
        supplierLabel = new javax.swing.JLabel();
        jScrollPane1 = new javax.swing.JScrollPane();
        supplierList = new javax.swing.JList();
        upButton = new javax.swing.JButton();
        downButton = new javax.swing.JButton();
        protoButton = new javax.swing.JLabel();
        protoCheckBox = new javax.swing.JCheckBox();

        // Mnemonics.setLocalizedText treats an '&' in the bundle text as the mnemonic marker and
        // removes it from the shown label.
        org.openide.awt.Mnemonics.setLocalizedText(supplierLabel, org.openide.util.NbBundle.getMessage(RestrictionCustomizer.class, "RestrictionCustomizer.supplierLabel.text")); // NOI18N

        supplierList.setModel(listModel);
        jScrollPane1.setViewportView(supplierList);

        upButton.setIcon(new javax.swing.ImageIcon(getClass().getResource("/org/taldavik/modules/seqcore/resources/arrowup.png"))); // NOI18N
        org.openide.awt.Mnemonics.setLocalizedText(upButton, org.openide.util.NbBundle.getMessage(RestrictionCustomizer.class, "RestrictionCustomizer.upButton.text")); // NOI18N

        downButton.setIcon(new javax.swing.ImageIcon(getClass().getResource("/org/taldavik/modules/seqcore/resources/arrowdown.png"))); // NOI18N
        org.openide.awt.Mnemonics.setLocalizedText(downButton, org.openide.util.NbBundle.getMessage(RestrictionCustomizer.class, "RestrictionCustomizer.downButton.text")); // NOI18N

        org.openide.awt.Mnemonics.setLocalizedText(protoButton, org.openide.util.NbBundle.getMessage(RestrictionCustomizer.class, "RestrictionCustomizer.protoButton.text")); // NOI18N

        org.openide.awt.Mnemonics.setLocalizedText(protoCheckBox, org.openide.util.NbBundle.getMessage(RestrictionCustomizer.class, "RestrictionCustomizer.protoCheckBox.text")); // NOI18N
        // The listener only records that a change happened; the checkbox value itself is read in
        // applyChanges.
        protoCheckBox.addActionListener(new java.awt.event.ActionListener() {
            @Override
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                protoCheckBoxActionPerformed(evt);
            }
        });

        GroupLayout layout = new GroupLayout(this);
        this.setLayout(layout);
        // Horizontally, the list grows with the panel, starting from a default width of 380. The
        // label, button row and prototype row stay left-aligned, with a trailing flexible gap
        // taking up the extra width.
        layout.setHorizontalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                    .addComponent(jScrollPane1, GroupLayout.DEFAULT_SIZE, 380, Short.MAX_VALUE)
                    .addGroup(layout.createSequentialGroup()
                        .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                            .addComponent(supplierLabel)
                            .addGroup(layout.createSequentialGroup()
                                .addComponent(upButton)
                                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                                .addComponent(downButton))
                            .addGroup(layout.createSequentialGroup()
                                .addComponent(protoButton)
                                .addGap(30, 30, 30)
                                .addComponent(protoCheckBox)))
                        .addGap(0, 0, Short.MAX_VALUE)))
                .addContainerGap())
        );
        // Vertically, the list is fixed at 165 pixels tall and an 18-pixel gap separates the
        // buttons from the prototype row. The bottom gap starts at 34 and absorbs any extra
        // height.
        layout.setVerticalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addComponent(supplierLabel)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(jScrollPane1, GroupLayout.PREFERRED_SIZE, 165, GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                    .addComponent(upButton)
                    .addComponent(downButton))
                .addGap(18, 18, 18)
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                    .addComponent(protoButton)
                    .addComponent(protoCheckBox))
                .addContainerGap(34, Short.MAX_VALUE))
        );
    }

    private void protoCheckBoxActionPerformed(java.awt.event.ActionEvent evt)
    {
        rebaseprotochanged = true;
    }

    /**
     * All fields below are created in initComponents and are null before it runs.
     */
    private javax.swing.JButton downButton;
    private javax.swing.JScrollPane jScrollPane1;
    private javax.swing.JLabel protoButton;
    private javax.swing.JCheckBox protoCheckBox;
    private javax.swing.JLabel supplierLabel;
    private javax.swing.JList supplierList;
    private javax.swing.JButton upButton;
}
