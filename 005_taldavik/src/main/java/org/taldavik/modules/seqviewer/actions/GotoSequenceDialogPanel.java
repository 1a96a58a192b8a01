package org.taldavik.modules.seqviewer.actions;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.util.ArrayList;
import java.util.List;
import java.util.ResourceBundle;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;

import org.openide.awt.Mnemonics;
import org.openide.util.NbBundle;

/**
 * Text editor/combo dialog panel.
 *
 */
public class GotoSequenceDialogPanel extends JPanel implements FocusListener {

// constants:
    /** Serial version number.  */
    static final long serialVersionUID =
            2010113010020001L;


    /**
     * Holds the panel's localized texts; it must be loaded before initComponents reads the labels.
     */
    private final ResourceBundle bundle;

// variables:
    /** Keeps history of editor choice.  */
    private static List valueHistory;

    /** Label with the prompt.  */
    protected JLabel gotosequenceLabel;
    /** Textfield for editing.  */
    protected JComboBox gotosequenceCombo;

    /** Constructor gotosequence panel. */
    public GotoSequenceDialogPanel() {
        bundle = NbBundle.getBundle(GotoSequenceDialogPanel.class);
        initComponents();
        getAccessibleContext().setAccessibleName(bundle.getString("gotosequence-title")); // NOI18N
        // The history is static, so every panel shares it, and it is created lazily by the first
        // panel.
        if (valueHistory == null) {
            valueHistory = new ArrayList();
        }
        updateCombo(valueHistory);
    }

    //This method is called from within the constructor to
    //initialize the form.

    private void initComponents() {
        gotosequenceLabel = new JLabel();
        gotosequenceCombo = new JComboBox();

        setLayout(new GridBagLayout());

        gotosequenceLabel.setLabelFor(gotosequenceCombo);
        Mnemonics.setLocalizedText(gotosequenceLabel, bundle.getString("gotosequence-line"));
        GridBagConstraints gridBagConstraints1 = new GridBagConstraints();
        gridBagConstraints1.anchor = GridBagConstraints.WEST;
        gridBagConstraints1.weighty = 1.0;
        gridBagConstraints1.insets = new Insets(12, 12, 0, 11);
        add(gotosequenceLabel, gridBagConstraints1);

        gotosequenceCombo.setEditable(true);
        GridBagConstraints gridBagConstraints2 = new GridBagConstraints();
        gridBagConstraints2.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints2.anchor = GridBagConstraints.WEST;
        gridBagConstraints2.weightx = 1.0;
        gridBagConstraints2.weighty = 1.0;
        gridBagConstraints2.insets = new Insets(12, 0, 0, 10);
        add(gotosequenceCombo, gridBagConstraints2);

    }

    /** Update the content of the combo box.
     * @param list
     */
    protected void updateCombo(List list) {
        gotosequenceCombo.setModel(
                new DefaultComboBoxModel(list.toArray()));
    }

    /** Get entered value.
     * @return Entered value.
     */
    public String getValue() {
        // Reads the editor's text rather than the selected item, so typed but not yet committed
        // text counts. It is expected to be a String.
        String item = (String) gotosequenceCombo.getEditor().getItem();
        return item;
    }

    /** Update the combo box - string history approach.
     */
    public void updateHistory() {
        if (valueHistory == null) {
            valueHistory = new ArrayList();
        }
        String oldvalue = getValue();
        // A value already in the history is moved to the front, so it never appears twice.
        if (valueHistory.contains(oldvalue)) {
            // the same old value -> move to top position
            valueHistory.remove(oldvalue);
            valueHistory.add(0, oldvalue);
        } else {
            // new value -> insert at the top of the list
            if (valueHistory.size() >= 20) {
                // size reached -> trim the list
                valueHistory =
                        valueHistory.subList(0, 19);
            }
            // The combo model is rebuilt from the list each time, so the panel shows the new
            // order.
            valueHistory.add(0, getValue());
        }
        updateCombo(valueHistory);
    }

    /** Implements FocusListener.focusGained.
     * @param ev
     */
    public void focusGained(FocusEvent ev) {
        // remove itself
        ((JComponent) ev.getSource()).removeFocusListener(this);
    }

    /** Implements FocusListener.focusLost.
     * @param ev
     */
    public void focusLost(FocusEvent ev) {
    }

    /** Selects the editor text and focuses it when the dialog pops up.
     */
    public void popupNotify() {
        // The listener must be attached before requestFocus so that the first focus event reaches
        // it. The text is selected so the next keystroke replaces it.
        gotosequenceCombo.getEditor().
                getEditorComponent().addFocusListener(this);
        gotosequenceCombo.getEditor().selectAll();
        gotosequenceCombo.getEditor().getEditorComponent().requestFocus();
    }

    /** Get the combo. */
    public JComboBox getGotoCombo() {
        return gotosequenceCombo;
    }
}
