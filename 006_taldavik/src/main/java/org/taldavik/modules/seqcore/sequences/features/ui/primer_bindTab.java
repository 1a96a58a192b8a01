/*
 * Edits primer_bind features, whose key is fixed, through one text field for PCR conditions.
 * initComponents builds the label and field in a single row. When the feature's notes are written,
 * addFeatuteSpecificNotes copies any non-empty field text into a PCR_conditions note through
 * AnnotationUtil.
 */
package org.taldavik.modules.seqcore.sequences.features.ui;

import org.mellavio.modules.biocore.sequences.AnnotationUtil;
import org.biojavax.RichAnnotation;
import org.biojavax.bio.seq.RichFeature;
import org.biojavax.bio.seq.RichLocation;
import org.biojavax.bio.seq.RichSequence;

public class primer_bindTab extends FeatureTab {

    public primer_bindTab(RichSequence sequence) {
        this(sequence, null);
    }

    public primer_bindTab(RichSequence sequence, RichFeature feature) {
        super(sequence, feature);
        // Here only the superclass uses the feature argument, since initComponents takes none.
        initComponents();
    }

    @Override
    public String getFeatureKey() {
        // Fixed key: every feature built from this tab is a primer_bind feature.
        return "primer_bind";
    }

    @Override
    protected void addFeatuteSpecificNotes(RichAnnotation ann, RichLocation loc) {
        // An empty field adds no note. Any other text, even a single space, is stored unchanged
        // under PCR_conditions.
        String str = null;
        if ((str = conditionField.getText()) != null && str.length() > 0)
            AnnotationUtil.addNote(ann, "PCR_conditions", str, true);
    }

    // variables declaration - do not modify
    private javax.swing.JTextField conditionField;
    private javax.swing.JLabel conditionLabel;
    // End of variables declaration

    private void initComponents() {

        conditionField = new javax.swing.JTextField();
        conditionLabel = new javax.swing.JLabel();

        // The initial text comes from the bundle, and if left unedited it counts as conditions
        // like any typed text.
        conditionField.setText(org.openide.util.NbBundle.getMessage(primer_bindTab.class, "primer_bindTab.conditionField.text")); // NOI18N
        // The field's text is read only when notes are built, so Enter needs no handling.
        conditionField.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                // pressing enter in the field does nothing
            }
        });

        conditionLabel.setText(org.openide.util.NbBundle.getMessage(primer_bindTab.class, "primer_bindTab.conditionLabel.text")); // NOI18N

        javax.swing.GroupLayout layout = new javax.swing.GroupLayout(this);
        this.setLayout(layout);
        // The label sits left of the field, which starts at a preferred 171 pixels and takes up
        // any extra width.
        layout.setHorizontalGroup(
            layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addComponent(conditionLabel)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(conditionField, javax.swing.GroupLayout.DEFAULT_SIZE, 171, Short.MAX_VALUE)
                .addContainerGap())
        );
        layout.setVerticalGroup(
            layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                    .addComponent(conditionLabel)
                    .addComponent(conditionField, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE))
                .addContainerGap(javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
        );
    }

}
