/*
 * Lets the user choose one of thirteen signal-type feature keys, such as promoter, enhancer,
 * terminator or the -10 and -35 signals, from mutually exclusive radio buttons. initComponents
 * creates and labels the buttons, lays them out in two columns and puts them all into one
 * ButtonGroup. Given an existing feature, it selects the button for that feature's key and
 * disables all buttons, which locks the key. For a new feature, the constructor then selects
 * misc_signal. getFeatureKey maps the selected button back to its key string, defaulting to
 * misc_signal, and the tab adds no notes of its own.
 */
package org.taldavik.modules.seqcore.sequences.features.ui;

import org.biojavax.RichAnnotation;
import org.biojavax.bio.seq.RichFeature;
import org.biojavax.bio.seq.RichLocation;
import org.biojavax.bio.seq.RichSequence;
import org.taldavik.modules.seqcore.sequences.features.FeatureTable;

public class misc_signalTab extends FeatureTab {

    public misc_signalTab(RichSequence sequence) {
        // A null feature means a new feature: the buttons stay enabled and misc_signal is
        // preselected.
        this(sequence, null);
    }

    public misc_signalTab(RichSequence sequence, RichFeature feature) {
        super(sequence, feature);
        // The buttons are created here, so this call has to come before the selection below.
        initComponents(feature);
        // a new feature starts as misc_signal
        if (feature == null) {
            // Runs only for a new feature. In edit mode the selection already came from the
            // feature's key inside initComponents.
            misc_signalButton.setSelected(true);
        }
    }

    @Override
    public String getFeatureKey() {
        // The tests follow the field declaration order. Because the ButtonGroup lets at most one
        // button be selected, that order does not change which key is returned.
        if (CAAT_signalButton.isSelected()) {
            return "CAAT_signal";
        } else if (GC_signalButton.isSelected()) {
            return "GC_signal";
        } else if (RBSButton.isSelected()) {
            return "RBS";
        } else if (TATA_signalButton.isSelected()) {
            return "TATA_signal";
        } else if (attenuatorButton.isSelected()) {
            return "attenuator";
        } else if (enhancerButton.isSelected()) {
            return "enhancer";
        } else if (misc_signalButton.isSelected()) {
            return "misc_signal";
        } else if (n10_signalButton.isSelected()) {
            // A Java identifier cannot begin with a minus sign, so the buttons for -10_signal and
            // -35_signal are named n10 and n35. The returned key keeps the minus.
            return "-10_signal";
        } else if (n35_signalButton.isSelected()) {
            return "-35_signal";
        } else if (polyA_signalButton.isSelected()) {
            return "polyA_signal";
        } else if (promoterButton.isSelected()) {
            return "promoter";
        } else if (rep_originButton.isSelected()) {
            return "rep_origin";
        } else if (terminatorButton.isSelected()) {
            return "terminator";
        } else {
            // Reached when no button is selected, for example an existing feature whose key is
            // none of the thirteen literals. Such a feature is then reported as misc_signal.
            return "misc_signal";
        }
    }

    /**
     * Empty body: none of the thirteen signal keys adds notes from this tab.
     */
    @Override
    protected void addFeatuteSpecificNotes(RichAnnotation ann, RichLocation loc) {
    }

    // variables declaration - do not modify
    private javax.swing.JRadioButton CAAT_signalButton;
    /**
     * Each button maps to one key. The mapping is written out in getFeatureKey and again in the
     * selection block of initComponents, so a new key needs a button in both places and in
     * buttonGroup1.
     */
    private javax.swing.JRadioButton GC_signalButton;
    private javax.swing.JRadioButton RBSButton;
    private javax.swing.JRadioButton TATA_signalButton;
    /**
     * Groups the thirteen buttons so that selecting one deselects all the others.
     */
    private javax.swing.ButtonGroup buttonGroup1;
    private javax.swing.JRadioButton attenuatorButton;
    private javax.swing.JRadioButton enhancerButton;
    private javax.swing.JRadioButton misc_signalButton;
    private javax.swing.JRadioButton n10_signalButton;
    private javax.swing.JRadioButton n35_signalButton;
    private javax.swing.JRadioButton polyA_signalButton;
    private javax.swing.JRadioButton promoterButton;
    private javax.swing.JRadioButton rep_originButton;
    private javax.swing.JRadioButton terminatorButton;
    // End of variables declaration

    private void initComponents(RichFeature feature) {

        // All buttons must exist before the layout and the ButtonGroup below reference them.
        buttonGroup1 = new javax.swing.ButtonGroup();
        misc_signalButton = new javax.swing.JRadioButton();
        attenuatorButton = new javax.swing.JRadioButton();
        CAAT_signalButton = new javax.swing.JRadioButton();
        enhancerButton = new javax.swing.JRadioButton();
        GC_signalButton = new javax.swing.JRadioButton();
        polyA_signalButton = new javax.swing.JRadioButton();
        promoterButton = new javax.swing.JRadioButton();
        RBSButton = new javax.swing.JRadioButton();
        rep_originButton = new javax.swing.JRadioButton();
        terminatorButton = new javax.swing.JRadioButton();
        TATA_signalButton = new javax.swing.JRadioButton();
        n35_signalButton = new javax.swing.JRadioButton();
        n10_signalButton = new javax.swing.JRadioButton();

        // Display text is read from the bundle under a key formed from the class and field name,
        // so the label can differ from the feature key string.
        misc_signalButton.setText(org.openide.util.NbBundle.getMessage(misc_signalTab.class, "misc_signalTab.misc_signalButton.text")); // NOI18N

        attenuatorButton.setText(org.openide.util.NbBundle.getMessage(misc_signalTab.class, "misc_signalTab.attenuatorButton.text")); // NOI18N

        CAAT_signalButton.setText(org.openide.util.NbBundle.getMessage(misc_signalTab.class, "misc_signalTab.CAAT_signalButton.text")); // NOI18N

        enhancerButton.setText(org.openide.util.NbBundle.getMessage(misc_signalTab.class, "misc_signalTab.enhancerButton.text")); // NOI18N

        GC_signalButton.setText(org.openide.util.NbBundle.getMessage(misc_signalTab.class, "misc_signalTab.GC_signalButton.text")); // NOI18N

        polyA_signalButton.setText(org.openide.util.NbBundle.getMessage(misc_signalTab.class, "misc_signalTab.polyA_signalButton.text")); // NOI18N

        promoterButton.setText(org.openide.util.NbBundle.getMessage(misc_signalTab.class, "misc_signalTab.promoterButton.text")); // NOI18N

        RBSButton.setText(org.openide.util.NbBundle.getMessage(misc_signalTab.class, "misc_signalTab.RBSButton.text")); // NOI18N

        rep_originButton.setText(org.openide.util.NbBundle.getMessage(misc_signalTab.class, "misc_signalTab.rep_originButton.text")); // NOI18N

        terminatorButton.setText(org.openide.util.NbBundle.getMessage(misc_signalTab.class, "misc_signalTab.terminatorButton.text")); // NOI18N

        TATA_signalButton.setText(org.openide.util.NbBundle.getMessage(misc_signalTab.class, "misc_signalTab.TATA_signalButton.text")); // NOI18N

        // The bundle keys for the -35 and -10 labels use the n35 and n10 field names, not the
        // minus-prefixed feature keys.
        n35_signalButton.setText(org.openide.util.NbBundle.getMessage(misc_signalTab.class, "misc_signalTab.n35_signalButton.text")); // NOI18N

        n10_signalButton.setText(org.openide.util.NbBundle.getMessage(misc_signalTab.class, "misc_signalTab.n10_signalButton.text")); // NOI18N

        javax.swing.GroupLayout layout = new javax.swing.GroupLayout(this);
        this.setLayout(layout);
        // Horizontally there are two columns. The left holds misc_signal through promoter:
        // misc_signal is fixed at 123 pixels and the other five share a non-resizable group. The
        // right holds RBS through -35 at a preferred 148, with -10 followed by a fixed 61-pixel
        // gap.
        layout.setHorizontalGroup(
            layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                    .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING, false)
                        .addComponent(attenuatorButton, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                        .addComponent(CAAT_signalButton, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                        .addComponent(enhancerButton, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                        .addComponent(GC_signalButton, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                        .addComponent(polyA_signalButton, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                        .addComponent(misc_signalButton, javax.swing.GroupLayout.PREFERRED_SIZE, 123, javax.swing.GroupLayout.PREFERRED_SIZE))
                    .addComponent(promoterButton, javax.swing.GroupLayout.DEFAULT_SIZE, 123, Short.MAX_VALUE))
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                    .addGroup(layout.createSequentialGroup()
                        .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                            .addComponent(RBSButton, javax.swing.GroupLayout.DEFAULT_SIZE, 148, Short.MAX_VALUE)
                            .addComponent(rep_originButton, javax.swing.GroupLayout.DEFAULT_SIZE, 148, Short.MAX_VALUE)
                            .addComponent(terminatorButton, javax.swing.GroupLayout.DEFAULT_SIZE, 148, Short.MAX_VALUE)
                            .addComponent(TATA_signalButton, javax.swing.GroupLayout.DEFAULT_SIZE, 148, Short.MAX_VALUE)
                            .addComponent(n35_signalButton))
                        .addContainerGap())
                    .addGroup(layout.createSequentialGroup()
                        .addComponent(n10_signalButton)
                        .addGap(61, 61, 61))))
        );
        // Vertically misc_signal sits alone on the first row. Six rows follow, each pairing a left
        // and a right button on a shared baseline: attenuator/RBS, CAAT/rep_origin, enhancer/TATA,
        // GC/terminator, polyA/-35 and promoter/-10.
        layout.setVerticalGroup(
            layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addComponent(misc_signalButton)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                    .addComponent(attenuatorButton)
                    .addComponent(RBSButton))
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                    .addComponent(CAAT_signalButton)
                    .addComponent(rep_originButton))
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                    .addComponent(enhancerButton)
                    .addComponent(TATA_signalButton))
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                    .addComponent(GC_signalButton)
                    .addComponent(terminatorButton))
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                    .addComponent(polyA_signalButton)
                    .addComponent(n35_signalButton))
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                    .addComponent(promoterButton)
                    .addComponent(n10_signalButton))
                .addContainerGap(javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
        );
        // Group membership does not depend on layout, so it can follow the layout code. It still
        // comes before every setSelected call, both in this method and in the constructor.
        buttonGroup1.add(CAAT_signalButton);
        buttonGroup1.add(GC_signalButton);
        buttonGroup1.add(RBSButton);
        buttonGroup1.add(TATA_signalButton);
        buttonGroup1.add(attenuatorButton);
        buttonGroup1.add(enhancerButton);
        buttonGroup1.add(misc_signalButton);
        buttonGroup1.add(n10_signalButton);
        buttonGroup1.add(n35_signalButton);
        buttonGroup1.add(polyA_signalButton);
        buttonGroup1.add(promoterButton);
        buttonGroup1.add(rep_originButton);
        buttonGroup1.add(terminatorButton);
    	// Edit mode: show the existing feature's key and then lock it.
    	if (feature != null) {
    		String key = FeatureTable.getKey(feature);
    		// equals is called on the literal, so a null key simply matches nothing. An unknown
    		// key leaves every button unselected, and getFeatureKey then returns misc_signal.
    		if ("CAAT_signal".equals(key)) CAAT_signalButton.setSelected(true);
    		else if ("GC_signal".equals(key)) GC_signalButton.setSelected(true);
    		else if ("RBS".equals(key)) RBSButton.setSelected(true);
    		else if ("TATA_signal".equals(key)) TATA_signalButton.setSelected(true);
    		else if ("attenuator".equals(key)) attenuatorButton.setSelected(true);
    		else if ("enhancer".equals(key)) enhancerButton.setSelected(true);
    		else if ("misc_signal".equals(key)) misc_signalButton.setSelected(true);
    		else if ("-10_signal".equals(key)) n10_signalButton.setSelected(true);
    		else if ("-35_signal".equals(key)) n35_signalButton.setSelected(true);
    		else if ("polyA_signal".equals(key)) polyA_signalButton.setSelected(true);
    		else if ("promoter".equals(key)) promoterButton.setSelected(true);
    		else if ("rep_origin".equals(key)) rep_originButton.setSelected(true);
    		else if ("terminator".equals(key)) terminatorButton.setSelected(true);
    		
    		// Disabling every button means an edited feature keeps its key. For example, a feature
    		// with key -35_signal shows the n35 button selected and getFeatureKey keeps returning
    		// -35_signal.
    		CAAT_signalButton.setEnabled(false);
    		GC_signalButton.setEnabled(false);
    		RBSButton.setEnabled(false);
    		TATA_signalButton.setEnabled(false);
    		attenuatorButton.setEnabled(false);
    		enhancerButton.setEnabled(false);
    		misc_signalButton.setEnabled(false);
    		n10_signalButton.setEnabled(false);
    		n35_signalButton.setEnabled(false);
    		polyA_signalButton.setEnabled(false);
    		promoterButton.setEnabled(false);
    		rep_originButton.setEnabled(false);
    		terminatorButton.setEnabled(false);
    	}
    }

}
