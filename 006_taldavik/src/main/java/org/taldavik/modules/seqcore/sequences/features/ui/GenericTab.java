/*
 * Editor tab for a sequence feature of any key. The user picks the feature key from a combo and
 * fills up to five qualifier rows, each a qualifier combo paired with a text field. The
 * constructor loads the key list and the qualifier list from FeatureTable, then copies an existing
 * feature's key and notes into the widgets. getFeatureKey and addFeatuteSpecificNotes later read
 * the widgets back, and both treat a combo's selected index as a position in those same
 * FeatureTable lists. That is why every combo must be filled in list order.
 */
package org.taldavik.modules.seqcore.sequences.features.ui;

import java.util.Iterator;
import java.util.List;
import java.util.Set;

import javax.swing.DefaultComboBoxModel;

import org.mellavio.modules.biocore.sequences.AnnotationUtil;
import org.biojavax.Note;
import org.biojavax.RichAnnotation;
import org.biojavax.bio.seq.RichFeature;
import org.biojavax.bio.seq.RichLocation;
import org.biojavax.bio.seq.RichSequence;
import org.taldavik.modules.seqcore.sequences.features.FeatureTable;
import org.taldavik.modules.seqcore.sequences.features.FeatureUtilities;
import org.openide.util.NbBundle;

/**
 * The Generic feature editor tab.
 */
class GenericTab extends FeatureTab {

    /**
     * Creates a new generic feature editor tab for the supplied
     * <code>feature</code> which belongs to <code>sequence</code>.
     * @param sequence the sequence containing the feature being edited
     * @param feature the feature being edited
     */
    public GenericTab(RichSequence sequence, RichFeature feature) {
        super(sequence, feature);
        // initComponents puts four placeholder items into every combo, so each model is emptied
        // below before the real keys and qualifiers are loaded.
        initComponents();

        ((DefaultComboBoxModel) keyCombo.getModel()).removeAllElements();

        int index = 0;
        // The combo shows the localized label for each key, added in list order, so combo position
        // i stands for featureKeys.get(i).
        List featureKeys = FeatureTable.getFeatureKeys();
        for (Object f : featureKeys) {
            keyCombo.addItem(FeatureUtilities.getFeatureKeyBundle((String) f));
        }
        if (feature != null) {
            String fKey = feature.getTypeTerm().getName();
            // indexOf returns -1 when the feature's key is not in the table, and
            // setSelectedIndex(-1) then leaves the combo with no selection.
            index = featureKeys.indexOf(fKey);
        }

        // A new feature keeps index 0, so the first key in the table is preselected and the combo
        // stays editable.
        keyCombo.setSelectedIndex(index);
        if (index != 0) {
            // the type of an existing feature cannot be changed
            keyCombo.setEnabled(false);
        }

        ((DefaultComboBoxModel) noteCombo1.getModel()).removeAllElements();
        ((DefaultComboBoxModel) noteCombo2.getModel()).removeAllElements();
        ((DefaultComboBoxModel) noteCombo3.getModel()).removeAllElements();
        ((DefaultComboBoxModel) noteCombo4.getModel()).removeAllElements();
        ((DefaultComboBoxModel) noteCombo5.getModel()).removeAllElements();

        // The same list fills all five qualifier combos, so a row's selected index maps straight
        // back to this list when the notes are saved.
        List featureQualifiers = FeatureTable.getFeatureQualifiers();

        for (Object fq : featureQualifiers) {
            noteCombo1.addItem((String) fq);
        }
        for (Object fq : featureQualifiers) {
            noteCombo2.addItem((String) fq);
        }
        for (Object fq : featureQualifiers) {
            noteCombo3.addItem((String) fq);
        }
        for (Object fq : featureQualifiers) {
            noteCombo4.addItem((String) fq);
        }
        for (Object fq : featureQualifiers) {
            noteCombo5.addItem((String) fq);
        }

        // Now set the notes for the feature if one is provided.
        noteCombo1.setSelectedIndex(0);
        // Every row starts on the first qualifier, so a row that no note fills still has index 0
        // selected, but it is saved only if its text field holds text.
        noteCombo2.setSelectedIndex(0);
        noteCombo3.setSelectedIndex(0);
        noteCombo4.setSelectedIndex(0);
        noteCombo5.setSelectedIndex(0);

        if (feature != null) {
            // the first five notes other than gene, db_xref, label and note fill the rows
            Set noteSet = feature.getNoteSet();
            // The counter picks the row for the next qualifying note, starting at row 1. Once five
            // rows are filled, later notes reach the switch with 6, 7 and so on, match no case,
            // and are not shown.
            int index2 = 1;
            Iterator it = noteSet.iterator();
            while (it.hasNext()) {
                Note note = (Note) it.next();
                String key = note.getTerm().getName();
                if ("gene".equals(key) || "db_xref".equals(key) || "label".equals(key) || "note".equals(key)) {
                    continue;
                }
                switch (index2++) {
                    case 1:
                        // A qualifier missing from the table gives indexOf -1, which clears this
                        // combo's selection while the text still shows. addFeatuteSpecificNotes
                        // then skips the row.
                        noteCombo1.setSelectedIndex(featureQualifiers.indexOf(key));
                        noteField1.setText(note.getValue());
                        break;
                    case 2:
                        noteCombo2.setSelectedIndex(featureQualifiers.indexOf(key));
                        noteField2.setText(note.getValue());
                        break;
                    case 3:
                        noteCombo3.setSelectedIndex(featureQualifiers.indexOf(key));
                        noteField3.setText(note.getValue());
                        break;
                    case 4:
                        noteCombo4.setSelectedIndex(featureQualifiers.indexOf(key));
                        noteField4.setText(note.getValue());
                        break;
                    case 5:
                        noteCombo5.setSelectedIndex(featureQualifiers.indexOf(key));
                        noteField5.setText(note.getValue());
                        break;
                }
            }
        }
    }

    /**
     * An existing feature keeps its own type name whatever the combo shows. A new feature maps the
     * combo position back into the key list, e.g. selected index 3 gives
     * FeatureTable.getFeatureKeys().get(3).
     */
    @Override
    public String getFeatureKey() {
        if (getFeature() != null) {
            return getFeature().getTypeTerm().getName();
        }

        return (String) FeatureTable.getFeatureKeys().get(keyCombo.getSelectedIndex());
    }

    /**
     * The title text comes from the class's resource bundle under the key LBL_generic.
     */
    @Override
    public String getTabTitle() {
        return NbBundle.getMessage(GenericTab.class, "LBL_generic");
    }

    /**
     * Turns each filled row into one note on ann. The qualifier name is taken from the position of
     * the row's combo in the qualifier list.
     */
    @Override
    protected void addFeatuteSpecificNotes(RichAnnotation ann, RichLocation location) {
        String fieldText;
        int comboIndex;
        List featureQualifiers = FeatureTable.getFeatureQualifiers();
        // A row counts only when its field is non-empty and its combo has a selection. For
        // example, text "abc" with combo index 2 adds a note named featureQualifiers.get(2) with
        // value "abc", while an empty field or an index of -1 adds nothing.
        if ((fieldText = noteField1.getText()) != null && !fieldText.isEmpty()
                && (comboIndex = noteCombo1.getSelectedIndex()) != -1) {
            AnnotationUtil.addNote(ann, (String) featureQualifiers.get(comboIndex), fieldText, true);
        }
        if ((fieldText = noteField2.getText()) != null && !fieldText.isEmpty()
                && (comboIndex = noteCombo2.getSelectedIndex()) != -1) {
            AnnotationUtil.addNote(ann, (String) featureQualifiers.get(comboIndex), fieldText, true);
        }
        if ((fieldText = noteField3.getText()) != null && !fieldText.isEmpty()
                && (comboIndex = noteCombo3.getSelectedIndex()) != -1) {
            AnnotationUtil.addNote(ann, (String) featureQualifiers.get(comboIndex), fieldText, true);
        }
        if ((fieldText = noteField4.getText()) != null && !fieldText.isEmpty()
                && (comboIndex = noteCombo4.getSelectedIndex()) != -1) {
            AnnotationUtil.addNote(ann, (String) featureQualifiers.get(comboIndex), fieldText, true);
        }
        if ((fieldText = noteField5.getText()) != null && !fieldText.isEmpty()
                && (comboIndex = noteCombo5.getSelectedIndex()) != -1) {
            AnnotationUtil.addNote(ann, (String) featureQualifiers.get(comboIndex), fieldText, true);
        }
    }

    /**
     * This method is called from within the constructor to
     * initialize the form.
     */
    private void initComponents() {

        // Creates the widgets and lays out a key row, a separator, and five rows, each a qualifier
        // combo on the left and a text field on the right.
        keyLabel = new javax.swing.JLabel();
        keyCombo = new javax.swing.JComboBox();
        jSeparator1 = new javax.swing.JSeparator();
        noteField1 = new javax.swing.JTextField();
        noteField2 = new javax.swing.JTextField();
        noteField3 = new javax.swing.JTextField();
        noteField4 = new javax.swing.JTextField();
        noteField5 = new javax.swing.JTextField();
        noteCombo1 = new javax.swing.JComboBox();
        noteCombo2 = new javax.swing.JComboBox();
        noteCombo3 = new javax.swing.JComboBox();
        noteCombo4 = new javax.swing.JComboBox();
        noteCombo5 = new javax.swing.JComboBox();

        keyLabel.setText(org.openide.util.NbBundle.getMessage(GenericTab.class, "GenericTab.keyLabel.text")); // NOI18N

        // These placeholder items are replaced in the constructor, which depends on this model
        // being a DefaultComboBoxModel so it can cast and clear it.
        keyCombo.setModel(new javax.swing.DefaultComboBoxModel(new String[]{"Item 1", "Item 2", "Item 3", "Item 4"}));

        noteField1.setText(org.openide.util.NbBundle.getMessage(GenericTab.class, "GenericTab.noteField1.text")); // NOI18N

        noteField2.setText(org.openide.util.NbBundle.getMessage(GenericTab.class, "GenericTab.noteField2.text")); // NOI18N
        noteField2.addActionListener(new java.awt.event.ActionListener() {

            @Override
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                noteField2ActionPerformed(evt);
            }
        });

        noteField3.setText(org.openide.util.NbBundle.getMessage(GenericTab.class, "GenericTab.noteField3.text")); // NOI18N

        noteField4.setText(org.openide.util.NbBundle.getMessage(GenericTab.class, "GenericTab.noteField4.text")); // NOI18N

        noteField5.setText(org.openide.util.NbBundle.getMessage(GenericTab.class, "GenericTab.noteField5.text")); // NOI18N

        noteCombo1.setModel(new javax.swing.DefaultComboBoxModel(new String[]{"Item 1", "Item 2", "Item 3", "Item 4"}));

        noteCombo2.setModel(new javax.swing.DefaultComboBoxModel(new String[]{"Item 1", "Item 2", "Item 3", "Item 4"}));

        noteCombo3.setModel(new javax.swing.DefaultComboBoxModel(new String[]{"Item 1", "Item 2", "Item 3", "Item 4"}));

        noteCombo4.setModel(new javax.swing.DefaultComboBoxModel(new String[]{"Item 1", "Item 2", "Item 3", "Item 4"}));

        noteCombo5.setModel(new javax.swing.DefaultComboBoxModel(new String[]{"Item 1", "Item 2", "Item 3", "Item 4"}));

        // Horizontally, the combos stretch while the fields share one column whose preferred width
        // is set by noteField1 at 190. Vertically, the key row comes first, then the separator,
        // then the rows stacked in order 1 to 5.
        javax.swing.GroupLayout layout = new javax.swing.GroupLayout(this);
        this.setLayout(layout);
        layout.setHorizontalGroup(
                layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING).addGroup(layout.createSequentialGroup().addContainerGap().addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING).addComponent(jSeparator1).addGroup(javax.swing.GroupLayout.Alignment.TRAILING, layout.createSequentialGroup().addComponent(keyLabel).addGap(18, 18, 18).addComponent(keyCombo, 0, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)).addGroup(javax.swing.GroupLayout.Alignment.TRAILING, layout.createSequentialGroup().addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING).addComponent(noteCombo1, 0, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE).addComponent(noteCombo2, 0, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE).addComponent(noteCombo3, 0, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE).addComponent(noteCombo4, 0, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE).addComponent(noteCombo5, 0, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)).addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED).addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING, false).addComponent(noteField5, javax.swing.GroupLayout.Alignment.TRAILING).addComponent(noteField4, javax.swing.GroupLayout.Alignment.TRAILING).addComponent(noteField3, javax.swing.GroupLayout.Alignment.TRAILING).addComponent(noteField2, javax.swing.GroupLayout.Alignment.TRAILING).addComponent(noteField1, javax.swing.GroupLayout.Alignment.TRAILING, javax.swing.GroupLayout.PREFERRED_SIZE, 190, javax.swing.GroupLayout.PREFERRED_SIZE)))).addContainerGap()));
        layout.setVerticalGroup(
                layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING).addGroup(layout.createSequentialGroup().addContainerGap().addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING).addComponent(keyCombo, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE).addComponent(keyLabel)).addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED).addComponent(jSeparator1, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE).addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED).addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING).addComponent(noteField1, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE).addComponent(noteCombo1, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)).addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED).addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING).addGroup(layout.createSequentialGroup().addComponent(noteField2, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE).addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED).addComponent(noteField3, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE).addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED).addComponent(noteField4, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE).addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED).addComponent(noteField5, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)).addGroup(layout.createSequentialGroup().addComponent(noteCombo2, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE).addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED).addComponent(noteCombo3, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE).addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED).addComponent(noteCombo4, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE).addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED).addComponent(noteCombo5, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE))).addContainerGap(javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)));
    }// </editor-fold>//GEN-END:initComponents

    private void noteField2ActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_noteField2ActionPerformed
    // TODO add your handling code here:
    }//GEN-LAST:event_noteField2ActionPerformed
    // Variables declaration - do not modify//GEN-BEGIN:variables
    private javax.swing.JSeparator jSeparator1;
    /**
     * Holds localized key labels in FeatureTable.getFeatureKeys() order. Its selected index is
     * read as a position in that list.
     */
    private javax.swing.JComboBox keyCombo;
    private javax.swing.JLabel keyLabel;
    /**
     * noteCombo1 to noteCombo5 pair by number with noteField1 to noteField5, giving the qualifier
     * name and value for one note each.
     */
    private javax.swing.JComboBox noteCombo1;
    private javax.swing.JComboBox noteCombo2;
    private javax.swing.JComboBox noteCombo3;
    private javax.swing.JComboBox noteCombo4;
    private javax.swing.JComboBox noteCombo5;
    private javax.swing.JTextField noteField1;
    private javax.swing.JTextField noteField2;
    private javax.swing.JTextField noteField3;
    private javax.swing.JTextField noteField4;
    private javax.swing.JTextField noteField5;
    // End of variables declaration//GEN-END:variables
}
