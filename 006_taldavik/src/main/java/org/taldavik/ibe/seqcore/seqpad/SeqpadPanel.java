package org.taldavik.ibe.seqcore.seqpad;

import java.awt.Dialog;
import java.awt.Rectangle;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Logger;

import javax.swing.JButton;
import javax.swing.JPanel;

import org.mellavio.modules.biocore.sequences.SeqType;
import org.biojava.bio.BioException;
import org.biojava.bio.seq.DNATools;
import org.biojava.bio.symbol.Edit;
import org.biojava.bio.symbol.IllegalAlphabetException;
import org.biojava.bio.symbol.SymbolList;
import org.biojavax.bio.seq.RichSequence;
import org.taldavik.modules.seqcore.sequences.features.FeatureLocationFilter;
import org.openide.DialogDescriptor;
import org.openide.DialogDisplayer;
import org.openide.awt.Mnemonics;
import org.openide.util.NbBundle;

/**
 * The class in charge of displaying the seqpad.
 *
 *
 */
public class SeqpadPanel extends JPanel {
    private static final Logger logger = Logger.getLogger(SeqpadPanel.class.getName());
    
    /**
     * If this is the singleton SeqPad panel, then it
     * is currently displayed on-screen.
     */
    private static volatile SeqpadPanel activePanel = null;

    /** lock object to handle static synchronisation issues */
    private static final Object lock = new Object();

    /** previously displayed bounds, allow restoration */
    private static Rectangle savedBounds = null;

    private SeqEditorPanel editorPane;

    /**
     * Show the dialog to manually edit a sequence.
     *
     * The original sequence is passed as an argument, for display
     * in the dialog.
     *
     *
     */
    public static Edit showSeqpad(RichSequence seq,boolean complement) {
        String s = "";
        if (seq != null) {
            if (!SeqType.isDNA(seq)) {
                s = "";
            } else {
                // only DNA sequences are shown
                try {
                    // With complement set, the user edits the reverse complement; the result is
                    // turned back before building the Edit.
                    s = complement?DNATools.reverseComplement(seq).seqString():seq.seqString();
                } catch (IllegalAlphabetException ex) {
                    logger.info("Illegal alphabet exception thrown");
                }
            }
        }
        return showSeqpad(s,complement);
    }
    
    /**
     * Returns null if another seqpad is already open, on cancel, or if the edited text cannot be
     * built as DNA.
     */
    public static Edit showSeqpad(String s,boolean complement) {
        // Checking and claiming activePanel under the lock stops two callers from opening dialogs
        // at once.
        synchronized (lock) {
            if (activePanel != null)
                return null;
            else
                activePanel = new SeqpadPanel(s);
        }

        JButton cancelButton = new JButton();
        Mnemonics.setLocalizedText(cancelButton,NbBundle.getMessage(SeqpadPanel.class, "CTL_Cancel"));

        JButton acceptButton = new JButton();
        Mnemonics.setLocalizedText(acceptButton,NbBundle.getMessage(SeqpadPanel.class, "CTL_OK"));

        String title = (!complement) ? NbBundle.getMessage(SeqpadPanel.class, "CTL__Title_sens") : NbBundle.getMessage(SeqpadPanel.class, "CTL__Title_inverse");
        DialogDescriptor descriptor = new DialogDescriptor(activePanel, title, true,
                                                           new Object[] {acceptButton,cancelButton},
                                                           acceptButton,
                                                           DialogDescriptor.DEFAULT_ALIGN, null, null);

        // now, we have a pane, dialog box, now to get on with the show...

        Dialog dialog = DialogDisplayer.getDefault().createDialog(descriptor);

        if (savedBounds != null)
            dialog.setBounds(savedBounds);

        dialog.setResizable(false);
        SeqEditorPanel pane = activePanel.editorPane;

	// request focus on the pane
	pane.getFocusInWindow();

        // The dialog is modal, so this blocks until the user closes it.
        dialog.setVisible(true);

        savedBounds = dialog.getBounds();
        dialog.dispose();
        
        try {
            Object value = descriptor.getValue();

            if (value == acceptButton) {
                String seq = pane.getText();

        		Edit edit;
                try {
		    // Reverses the complement taken on entry, so the Edit is always expressed on the
		    // original strand.
		    if (complement) {
                        SymbolList symbs = DNATools.createDNA(seq);

                        SymbolList reverseComplement = DNATools.reverseComplement(symbs);
                        seq = reverseComplement.seqString();
		    }

                    RichSequence ls = RichSequence. Tools.createRichSequence("edited", seq, DNATools.getDNA());
                    int to = s.length();
                    // The Edit starts at position 1 and spans the whole original sequence, with
                    // the whole edited sequence as its replacement; for example, an original of
                    // length 12 gives from = 1 and to = 12. When the original is empty, to is 0.
                    int from = 1;
                    
                        Map<String,Object> hints = Collections.emptyMap();
                        // When the box is checked, the hint asks feature locations to be dilated
                        // to follow the edit.
                        if(activePanel.EditFeatureBox.isSelected()){
                            hints = new HashMap<String,Object>();
                            hints.put(FeatureLocationFilter.BY_DILATATION, true);
                        }
                edit =  new Edit(from, to,ls, hints);
                } catch (BioException ex) {
                    assert false;
                    return null;
                }


                return edit;
            } else
                return null;
        } finally {
            // Always cleared, even on cancel or exception, so a later call can open a new dialog.
            activePanel = null;
        }
    }

    /** Makes a new panel with the string passed in.
     *
     * Display is done later.
     *
     */
    private SeqpadPanel(String s) {

        initComponents();
        editorPane.setText(s);

        
        // The feature-dilation option is shown and checked by default for every new dialog.
        EditFeatureBox.setVisible(true);
        EditFeatureBox.setSelected(true);
    }
 

    /**
     * Creates the components and lays them out.
     */
    private void initComponents() {
        EditFeatureBox = new javax.swing.JCheckBox();
        // This SeqEditorPanel is what showSeqpad reads the edited text from.
        editorPane = new SeqEditorPanel();

        setAutoscrolls(true);
        setFont(new java.awt.Font("Monospaced", 0, 12)); // NOI18N
        setPreferredSize(new java.awt.Dimension(391, 293));

        EditFeatureBox.setText(org.openide.util.NbBundle.getMessage(SeqpadPanel.class, "SeqpadPanel.EditFeatureBox.text")); // NOI18N

        javax.swing.GroupLayout layout = new javax.swing.GroupLayout(this);
        this.setLayout(layout);
        layout.setHorizontalGroup(
            layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addComponent(EditFeatureBox)
                .addContainerGap(javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
            .addGroup(javax.swing.GroupLayout.Alignment.TRAILING, layout.createSequentialGroup()
                .addGap(0, 0, Short.MAX_VALUE)
                .addComponent(editorPane, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE))
        );
        layout.setVerticalGroup(
            layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addGap(0, 0, Short.MAX_VALUE)
                .addComponent(editorPane, javax.swing.GroupLayout.PREFERRED_SIZE, 253, javax.swing.GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(EditFeatureBox))
        );
    }

    // Variables declaration - do not modify
    private javax.swing.JCheckBox EditFeatureBox;
    // End of variables declaration
}
