/*
 * Lets the user pick one of seven misc_* feature keys through mutually exclusive radio buttons.
 * The constructor builds the buttons with initComponents. Given an existing feature,
 * initComponents selects the button matching that feature's key and disables every button, so the
 * key cannot be changed. For a new feature, the constructor then selects the misc_feature button.
 * getFeatureKey later turns the selected button back into its key string, falling back to
 * misc_feature. The tab adds no notes of its own, and its title text is looked up by key through
 * GenericTab.
 */
package org.taldavik.modules.seqcore.sequences.features.ui;

import org.biojavax.RichAnnotation;
import org.biojavax.bio.seq.RichFeature;
import org.biojavax.bio.seq.RichLocation;
import org.biojavax.bio.seq.RichSequence;
import org.taldavik.modules.seqcore.sequences.features.FeatureTable;
import org.openide.util.NbBundle;

public class misc_featureTab extends FeatureTab {

    public misc_featureTab(RichSequence sequence) {
        // Delegating with a null feature puts the tab in new-feature mode, where every button
        // stays enabled.
        this(sequence, null);
    }

    public misc_featureTab(RichSequence sequence, RichFeature feature) {
        super(sequence, feature);
        // Must run before any button is touched, because the button fields stay null until
        // initComponents creates them.
        initComponents(feature);
        // a new feature starts as misc_feature
        if (feature == null) {
            // The buttons share one ButtonGroup, so this is the only selection. In edit mode
            // initComponents has already chosen a button and this branch is skipped.
            mis_FeatureButton.setSelected(true);
        }
    }

    @Override
    public String getFeatureKey() {
        // The ButtonGroup lets at most one button be selected, so at most one test succeeds and
        // the order of the chain does not change the result. It only fixes which key string
        // belongs to which button.
        if (mis_FeatureButton.isSelected()) {
            return "misc_feature";
        } else if (mis_RNAButton.isSelected()) {
            return "misc_RNA";
        } else if (mis_DifferenceButton.isSelected()) {
            return "misc_difference";
        } else if (mis_RecombinationButton.isSelected()) {
            return "misc_recomb";
        } else if (misc_BindingButton.isSelected()) {
            return "misc_binding";
        } else if (mis_SignalButton.isSelected()) {
            return "misc_signal";
        } else if (mis_StructureButton.isSelected()) {
            return "misc_structure";
        } else {
            // Reached when nothing is selected, for example an existing feature whose key is none
            // of the seven literals, so such a feature is reported as misc_feature.
            return "misc_feature";
        }
    }

    /**
     * Empty body: this tab writes no extra notes into the annotation for any of the seven keys.
     */
    @Override
    protected void addFeatuteSpecificNotes(RichAnnotation ann, RichLocation loc) {
    }

    @Override
    public String getTabTitle() {
        // The title text is looked up by key in the bundle found through GenericTab.class rather
        // than through this class.
        return NbBundle.getMessage(GenericTab.class,"LBL_misfeature");
    }

    // variables declaration - do not modify
    private javax.swing.ButtonGroup buttonGroup1;
    /**
     * Each button stands for exactly one feature key. getFeatureKey and initComponents both hold
     * that mapping, so a new button needs an entry in both and must also join buttonGroup1.
     */
    private javax.swing.JRadioButton mis_DifferenceButton;
    private javax.swing.JRadioButton mis_FeatureButton;
    private javax.swing.JRadioButton mis_RNAButton;
    private javax.swing.JRadioButton mis_RecombinationButton;
    private javax.swing.JRadioButton mis_SignalButton;
    private javax.swing.JRadioButton mis_StructureButton;
    private javax.swing.JRadioButton misc_BindingButton;
    // End of variables declaration

    private void initComponents(RichFeature feature) {

        // One group makes the seven buttons mutually exclusive.
        buttonGroup1 = new javax.swing.ButtonGroup();
        mis_FeatureButton = new javax.swing.JRadioButton();
        mis_RNAButton = new javax.swing.JRadioButton();
        mis_DifferenceButton = new javax.swing.JRadioButton();
        mis_RecombinationButton = new javax.swing.JRadioButton();
        misc_BindingButton = new javax.swing.JRadioButton();
        mis_SignalButton = new javax.swing.JRadioButton();
        mis_StructureButton = new javax.swing.JRadioButton();

        // Labels come from the bundle under keys built from the class and field name. The
        // displayed text is separate from the key string that getFeatureKey returns.
        mis_FeatureButton.setText(org.openide.util.NbBundle.getMessage(misc_featureTab.class, "misc_featureTab.mis_FeatureButton.text")); // NOI18N

        mis_RNAButton.setText(org.openide.util.NbBundle.getMessage(misc_featureTab.class, "misc_featureTab.mis_RNAButton.text")); // NOI18N

        mis_DifferenceButton.setText(org.openide.util.NbBundle.getMessage(misc_featureTab.class, "misc_featureTab.mis_DifferenceButton.text")); // NOI18N

        mis_RecombinationButton.setText(org.openide.util.NbBundle.getMessage(misc_featureTab.class, "misc_featureTab.mis_RecombinationButton.text")); // NOI18N

        misc_BindingButton.setText(org.openide.util.NbBundle.getMessage(misc_featureTab.class, "misc_featureTab.misc_BindingButton.text")); // NOI18N

        mis_SignalButton.setText(org.openide.util.NbBundle.getMessage(misc_featureTab.class, "misc_featureTab.mis_SignalButton.text")); // NOI18N

        mis_StructureButton.setText(org.openide.util.NbBundle.getMessage(misc_featureTab.class, "misc_featureTab.mis_StructureButton.text")); // NOI18N

        buttonGroup1.add(mis_FeatureButton);
        buttonGroup1.add(mis_RNAButton);
        buttonGroup1.add(mis_DifferenceButton);
        buttonGroup1.add(mis_RecombinationButton);
        buttonGroup1.add(misc_BindingButton);
        buttonGroup1.add(mis_SignalButton);
        buttonGroup1.add(mis_StructureButton);

        // Horizontally the buttons form a single column. The Feature and Recombination buttons sit
        // in a non-resizable sub-group, while the rest get a preferred width of 271 and can grow.
        javax.swing.GroupLayout layout = new javax.swing.GroupLayout(this);
        this.setLayout(layout);
        layout.setHorizontalGroup(
            layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                    .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING, false)
                        .addComponent(mis_FeatureButton, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                        .addComponent(mis_RecombinationButton, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
                    .addComponent(mis_StructureButton, javax.swing.GroupLayout.DEFAULT_SIZE, 271, Short.MAX_VALUE)
                    .addComponent(mis_RNAButton, javax.swing.GroupLayout.DEFAULT_SIZE, 271, Short.MAX_VALUE)
                    .addComponent(mis_SignalButton, javax.swing.GroupLayout.DEFAULT_SIZE, 271, Short.MAX_VALUE)
                    .addComponent(mis_DifferenceButton, javax.swing.GroupLayout.DEFAULT_SIZE, 271, Short.MAX_VALUE)
                    .addComponent(misc_BindingButton, javax.swing.GroupLayout.Alignment.TRAILING, javax.swing.GroupLayout.DEFAULT_SIZE, 271, Short.MAX_VALUE))
                .addContainerGap())
        );

        // Vertically the buttons appear in the order of their key strings (binding, difference,
        // feature, recomb, RNA, signal, structure), not in the order they were created.
        layout.setVerticalGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addComponent(misc_BindingButton)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(mis_DifferenceButton)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(mis_FeatureButton)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(mis_RecombinationButton)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(mis_RNAButton)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(mis_SignalButton)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(mis_StructureButton)
                .addContainerGap(javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
        );
    	// Edit mode: the buttons mirror the existing feature's key.
    	if (feature != null) {
    		String key = FeatureTable.getKey(feature);
    		// Calling equals on the literal keeps a null key from throwing. A key that matches
    		// none of the seven leaves every button unselected.
    		if ("misc_binding".equals(key)) misc_BindingButton.setSelected(true);
    		else if ("misc_difference".equals(key)) mis_DifferenceButton.setSelected(true);
    		else if ("misc_feature".equals(key)) mis_FeatureButton.setSelected(true);
    		else if ("misc_recomb".equals(key)) mis_RecombinationButton.setSelected(true);
    		else if ("misc_RNA".equals(key)) mis_RNAButton.setSelected(true);
    		else if ("misc_signal".equals(key)) mis_SignalButton.setSelected(true);
    		else if ("misc_structure".equals(key)) mis_StructureButton.setSelected(true);
    		
    		// Disabling every button keeps an existing feature's key from being changed here. For
    		// example, for a misc_RNA feature the RNA button stays selected and getFeatureKey
    		// keeps returning misc_RNA.
    		misc_BindingButton.setEnabled(false);
    		mis_DifferenceButton.setEnabled(false);
    		mis_FeatureButton.setEnabled(false);
    		mis_RecombinationButton.setEnabled(false);
    		mis_RNAButton.setEnabled(false);
    		mis_SignalButton.setEnabled(false);
    		mis_StructureButton.setEnabled(false);
    	}
    }

}
