/*
 * Editor tab for RNA-type features. One button group of seven radio buttons chooses the feature
 * key. The constructor either shows an existing feature's key and locks the choice, or defaults a
 * new feature to misc_RNA. getFeatureKey maps the selected button back to its key string, and the
 * tab adds no notes of its own.
 */
package org.taldavik.modules.seqcore.sequences.features.ui;

import org.biojavax.RichAnnotation;
import org.biojavax.bio.seq.RichFeature;
import org.biojavax.bio.seq.RichLocation;
import org.biojavax.bio.seq.RichSequence;
import org.taldavik.modules.seqcore.sequences.features.FeatureTable;

/**
 * The RNA feature editor tab.
 */
public class misc_RNATab extends FeatureTab {

    /**
     * Creates a new misc_RNA feature editor tab for a new feature
     * on <code>sequence</code>.
     * @param sequence the sequence the new feature belongs to
     */
    public misc_RNATab(RichSequence sequence) {
        // Passing a null feature takes the constructor's new-feature branch, which preselects
        // misc_RNA.
        this(sequence, null);
    }

    /**
     * Creates a new misc_RNA feature editor tab for the supplied
     * <code>feature</code> which belongs to <code>sequence</code>.
     * @param sequence the sequence containing the feature being edited
     * @param feature the feature being edited
     */
    public misc_RNATab(RichSequence sequence, RichFeature feature) {
        super(sequence, feature);
        initComponents();

        if (feature != null) {
            // The feature's key is matched against the seven RNA key names. A key that matches
            // none leaves no button selected, so getFeatureKey falls back to "misc_RNA".
            String key = FeatureTable.getKey(feature);
            if ("mRNA".equals(key)) {
                mRNAButton.setSelected(true);
            } else if ("rRNA".equals(key)) {
                rRNAButton.setSelected(true);
            } else if ("precursor_RNA".equals(key)) {
                precursorButton.setSelected(true);
            } else if ("ncRNA".equals(key)) {
                ncRNAButton.setSelected(true);
            } else if ("misc_RNA".equals(key)) {
                misc_RNAButton.setSelected(true);
            } else if ("tRNA".equals(key)) {
                tRNAButton.setSelected(true);
            } else if ("tmRNA".equals(key)) {
                tmRNAButton.setSelected(true);
            }
            // Every button is disabled for an existing feature, so its key cannot be changed from
            // this tab.
            mRNAButton.setEnabled(false);
            rRNAButton.setEnabled(false);
            precursorButton.setEnabled(false);
            ncRNAButton.setEnabled(false);
            misc_RNAButton.setEnabled(false);
            tRNAButton.setEnabled(false);
            tmRNAButton.setEnabled(false);
        } else {
            // A new feature starts as misc_RNA, and the user may still choose any other button.
            misc_RNAButton.setSelected(true);
        }
    }

    /**
     * The button group lets at most one button be selected, so the first check that passes gives
     * the key. For example, a selected rRNA button returns "rRNA".
     */
    @Override
    public String getFeatureKey() {
        if (mRNAButton.isSelected()) {
            return "mRNA";
        }
        if (rRNAButton.isSelected()) {
            return "rRNA";
        }
        if (precursorButton.isSelected()) {
            return "precursor_RNA";
        }
        if (ncRNAButton.isSelected()) {
            return "ncRNA";
        }
        if (misc_RNAButton.isSelected()) {
            return "misc_RNA";
        }
        if (tRNAButton.isSelected()) {
            return "tRNA";
        }
        if (tmRNAButton.isSelected()) {
            return "tmRNA";
        }
        // Reached only when no button is selected, such as an existing feature whose key matched
        // none of the seven names.
        return "misc_RNA";
    }

    /**
     * Adds nothing to ann, since the key returned by getFeatureKey is the only value this tab
     * supplies.
     */
    @Override
    protected void addFeatuteSpecificNotes(RichAnnotation ann, RichLocation location) {
    }

    /**
     * This method is called from within the constructor to
     * initialize the form.
     */
    private void initComponents() {

        // Creates the seven radio buttons with bundle labels. It stacks them vertically in the
        // order misc_RNA, precursor, mRNA, ncRNA, rRNA, tRNA, tmRNA, then puts them all into one
        // group.
        buttonGroup1 = new javax.swing.ButtonGroup();
        misc_RNAButton = new javax.swing.JRadioButton();
        precursorButton = new javax.swing.JRadioButton();
        mRNAButton = new javax.swing.JRadioButton();
        ncRNAButton = new javax.swing.JRadioButton();
        rRNAButton = new javax.swing.JRadioButton();
        tRNAButton = new javax.swing.JRadioButton();
        tmRNAButton = new javax.swing.JRadioButton();

        misc_RNAButton.setText(org.openide.util.NbBundle.getMessage(misc_RNATab.class, "misc_RNATab.misc_RNAButton.text")); // NOI18N

        precursorButton.setText(org.openide.util.NbBundle.getMessage(misc_RNATab.class, "misc_RNATab.precursorButton.text")); // NOI18N

        mRNAButton.setText(org.openide.util.NbBundle.getMessage(misc_RNATab.class, "misc_RNATab.mRNAButton.text")); // NOI18N

        ncRNAButton.setText(org.openide.util.NbBundle.getMessage(misc_RNATab.class, "misc_RNATab.ncRNAButton.text")); // NOI18N

        rRNAButton.setText(org.openide.util.NbBundle.getMessage(misc_RNATab.class, "misc_RNATab.rRNAButton.text")); // NOI18N

        tRNAButton.setText(org.openide.util.NbBundle.getMessage(misc_RNATab.class, "misc_RNATab.tRNAButton.text")); // NOI18N

        tmRNAButton.setText(org.openide.util.NbBundle.getMessage(misc_RNATab.class, "misc_RNATab.tmRNAButton.text")); // NOI18N

        javax.swing.GroupLayout layout = new javax.swing.GroupLayout(this);
        this.setLayout(layout);
        layout.setHorizontalGroup(
                layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING).addGroup(layout.createSequentialGroup().addContainerGap().addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING).addGroup(layout.createSequentialGroup().addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING).addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING, false).addComponent(mRNAButton, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE).addComponent(ncRNAButton, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)).addComponent(tmRNAButton, javax.swing.GroupLayout.DEFAULT_SIZE, 271, Short.MAX_VALUE).addComponent(rRNAButton, javax.swing.GroupLayout.DEFAULT_SIZE, 271, Short.MAX_VALUE).addComponent(tRNAButton, javax.swing.GroupLayout.DEFAULT_SIZE, 271, Short.MAX_VALUE)).addContainerGap()).addGroup(javax.swing.GroupLayout.Alignment.TRAILING, layout.createSequentialGroup().addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.TRAILING).addComponent(precursorButton, javax.swing.GroupLayout.Alignment.LEADING, javax.swing.GroupLayout.DEFAULT_SIZE, 271, Short.MAX_VALUE).addComponent(misc_RNAButton, javax.swing.GroupLayout.DEFAULT_SIZE, 271, Short.MAX_VALUE)).addContainerGap()))));
        layout.setVerticalGroup(
                layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING).addGroup(layout.createSequentialGroup().addContainerGap().addComponent(misc_RNAButton).addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED).addComponent(precursorButton).addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED).addComponent(mRNAButton).addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED).addComponent(ncRNAButton).addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED).addComponent(rRNAButton).addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED).addComponent(tRNAButton).addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED).addComponent(tmRNAButton).addContainerGap(javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)));
        // Grouping makes the buttons mutually exclusive. Without it several could be selected at
        // once, and getFeatureKey would return whichever it checks first.
        buttonGroup1.add(mRNAButton);
        buttonGroup1.add(rRNAButton);
        buttonGroup1.add(precursorButton);
        buttonGroup1.add(ncRNAButton);
        buttonGroup1.add(misc_RNAButton);
        buttonGroup1.add(tRNAButton);
        buttonGroup1.add(tmRNAButton);
    }// </editor-fold>//GEN-END:initComponents
    // Variables declaration - do not modify//GEN-BEGIN:variables
    private javax.swing.ButtonGroup buttonGroup1;
    /**
     * Each radio button stands for one RNA feature key, and the one selected is read by
     * getFeatureKey.
     */
    private javax.swing.JRadioButton mRNAButton;
    private javax.swing.JRadioButton misc_RNAButton;
    private javax.swing.JRadioButton ncRNAButton;
    private javax.swing.JRadioButton precursorButton;
    private javax.swing.JRadioButton rRNAButton;
    private javax.swing.JRadioButton tRNAButton;
    private javax.swing.JRadioButton tmRNAButton;
    // End of variables declaration//GEN-END:variables
}
