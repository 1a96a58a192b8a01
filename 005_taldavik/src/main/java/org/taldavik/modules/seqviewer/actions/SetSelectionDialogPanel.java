/*
 * Panel of two editable combo boxes for a selection's start and end, each offering earlier entries
 * from a history list. The histories are static, so every panel shows values entered in any
 * earlier panel. The constructor fills the combos from them, and updateHistory records the current
 * editor texts at the top of each history and rebuilds both models. popupNotify gives the start
 * field focus with its text selected.
 */
package org.taldavik.modules.seqviewer.actions;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.util.ArrayList;
import java.util.ResourceBundle;

import javax.swing.DefaultComboBoxModel;
import javax.swing.GroupLayout;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.LayoutStyle;

import org.openide.util.NbBundle;

public class SetSelectionDialogPanel extends JPanel implements FocusListener {

    /**
     * Shared by all instances and created lazily by the constructor or updateHistory; may be
     * replaced by a sub-list view when trimmed.
     */
    private static java.util.List startHistory ;
    private static java.util.List endHistory ;

    private boolean dontFire = false;

    private final ResourceBundle bundle = NbBundle.getBundle(
        SetSelectionDialogPanel.class);

    public SetSelectionDialogPanel() {
        initComponents();
      // Each model gets an array copy of the history, so later list changes only show after a new
      // model is set.
      if(startHistory == null) { startHistory = new ArrayList(); }
      startselectionCombo.setModel(
         new DefaultComboBoxModel(startHistory.toArray()));
      if(endHistory == null) { endHistory = new ArrayList(); }
      endselectionCombo.setModel(
         new DefaultComboBoxModel(endHistory.toArray()));
    }

    private void initComponents() {//GEN-BEGIN:initComponents
        starselectionLabel = new JLabel();
        startselectionCombo = new JComboBox();
        endselectionLabel = new JLabel();
        endselectionCombo = new JComboBox();

        starselectionLabel.setText(NbBundle.getMessage(SetSelectionDialogPanel.class, "SetSelectionDialogPanel.starselectionLabel.text")); // NOI18N

        // Editable so the user can type a position that is not in the history; the getters read
        // the editor text rather than the selected item.
        startselectionCombo.setEditable(true);
        startselectionCombo.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                startselectionComboActionPerformed(evt);
            }
        });

        endselectionLabel.setText(NbBundle.getMessage(SetSelectionDialogPanel.class, "SetSelectionDialogPanel.endselectionLabel.text")); // NOI18N

        endselectionCombo.setEditable(true);

        GroupLayout layout = new GroupLayout(this);
        this.setLayout(layout);
        // Labels share one column and combos another; the combos stretch with the panel, with 139
        // as preferred width and no fixed maximum.
        layout.setHorizontalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                    .addComponent(starselectionLabel, GroupLayout.PREFERRED_SIZE, 87, GroupLayout.PREFERRED_SIZE)
                    .addComponent(endselectionLabel))
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                    .addComponent(startselectionCombo, 0, 139, Short.MAX_VALUE)
                    .addComponent(endselectionCombo, 0, 139, Short.MAX_VALUE))
                .addContainerGap())
        );
        // Each label sits on the baseline of its combo, with the rows stacked and any extra height
        // left below them.
        layout.setVerticalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                    .addComponent(starselectionLabel)
                    .addComponent(startselectionCombo, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                .addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                    .addComponent(endselectionLabel)
                    .addComponent(endselectionCombo, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                .addContainerGap(GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
        );
    }//GEN-END:initComponents

    private void startselectionComboActionPerformed(ActionEvent evt) {//GEN-FIRST:event_startselectionComboActionPerformed
    }//GEN-LAST:event_startselectionComboActionPerformed

    // Variables declaration - do not modify//GEN-BEGIN:variables
    private JLabel endselectionLabel;
    private JComboBox endselectionCombo;
    private JLabel starselectionLabel;
    private JComboBox startselectionCombo;
    // End of variables declaration//GEN-END:variables

    public String getStartValue() {
      // The editor item holds whatever is typed, including text not yet committed as a selection.
      return (String)startselectionCombo.getEditor().getItem();
    }
    public String getEndValue() {
      return (String)endselectionCombo.getEditor().getItem();
    }
    /* Keeps at most 20 entries per history, most recent at top. */
    public void updateHistory() {
      if(startHistory == null) { startHistory = new ArrayList(); }
      String startItem = getStartValue();
      // Strings are compared with equals, so a repeated value is moved rather than duplicated:
      // history [b, a] with start value a becomes [a, b] at unchanged size.
      if(startHistory.contains(startItem)) {
        //relocate to top
        startHistory.remove(startItem);
        startHistory.add(0, startItem);
      } else { //add to history, most recent at top
        // With 20 entries, subList(0, 19) keeps the 19 newest, and the insert at index 0 brings
        // the count back to 20, dropping the oldest.
        if(startHistory.size() >= 20) {
           startHistory = startHistory.subList(0, 19);
        }
        startHistory.add(0, getStartValue());
      }
      // A new model is needed because the old one holds a copy taken before this update.
      startselectionCombo.setModel(
         new DefaultComboBoxModel(startHistory.toArray()));


      if(endHistory == null) { endHistory = new ArrayList(); }
      String endItem = getEndValue();
      if(endHistory.contains(endItem)) {
        //relocate to top
        endHistory.remove(endItem);
        endHistory.add(0, endItem);
      } else { //add to history, most recent at top
        if(endHistory.size() >= 20) {
          endHistory = endHistory.subList(0, 19);
        }
        endHistory.add(0, getEndValue());
      }
      endselectionCombo.setModel(
         new DefaultComboBoxModel(endHistory.toArray()));
    }
   public void popupNotify() {
     // Both editor fields get this listener, and focusGained removes it from whichever field gains
     // focus; each call registers them again.
     endselectionCombo.getEditor().getEditorComponent( ).addFocusListener(this);
     startselectionCombo.getEditor().getEditorComponent( ).addFocusListener(this);
     // Selecting the start text first means typing replaces the old value once focus arrives.
     startselectionCombo.getEditor().selectAll();
     startselectionCombo.getEditor().getEditorComponent().requestFocus();
   }
   public JComboBox getStartCombo() { return startselectionCombo; }
   public JComboBox getEndCombo() { return endselectionCombo; }
  @Override
  public void focusLost(FocusEvent evt) { }
  /**
   * Only unregisters this listener from the component that gained focus; no other work is done on
   * focus changes.
   */
  public void focusGained(FocusEvent evt) { 
     ((JComponent)evt.getSource()).removeFocusListener(this);
  }
}
