/*
 * Builds a modal dialog that collects a sequence name, the sequence text, the topology and a
 * reverse-complement choice, and turns them into a DNA RichSequence. The sequence text is either
 * typed into the editor pane or generated as a run of N of a given length. showPad is the only way
 * in. It keeps a single static panel instance as a busy flag, so a second call while a dialog is
 * open returns null at once, and it clears the flag in a finally block on every exit. The dialog's
 * last bounds are kept in a static field and reused the next time it opens. Rejected input is
 * reported on the status bar, and null is returned in its place.
 */
package org.taldavik.modules.seqfiles.actions;

import java.awt.Dialog;
import java.awt.Rectangle;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JButton;

import org.biojava.bio.BioException;
import org.biojava.bio.seq.DNATools;
import org.biojava.bio.symbol.SymbolList;
import org.biojavax.bio.seq.RichSequence;
import org.openide.DialogDescriptor;
import org.openide.DialogDisplayer;
import org.openide.awt.StatusDisplayer;
import org.openide.util.NbBundle;

public class createSequencePanel extends javax.swing.JPanel {

    private static final Logger logger = Logger.getLogger(createSequencePanel.class.getName());
    /**
     * Set from the dialog each time it closes and applied when it next opens; it stays null until
     * the first dialog has closed.
     */
    private static Rectangle bounds;  //keep track of dialog
    /**
     * Non-null exactly while a showPad call is in progress; showPad sets it and clears it.
     */
    private static volatile createSequencePanel instance;
    /**
     * Guards the check-then-set on instance, so two callers cannot both create a dialog.
     */
    private static final Object lock = new Object();

    /**
     * Returns a new sequence only when OK was pressed and every check passes; cancel, closing the
     * window or bad input all give null.
     */
    public static RichSequence showPad() {
        // The null test and the assignment sit in one synchronized block, so they act as a single
        // step.
        synchronized(lock) {
            if (instance != null) {
                return null;
            }

            instance = new createSequencePanel();
        }

        JButton cancel = new JButton();
        org.openide.awt.Mnemonics.setLocalizedText(cancel, NbBundle.getMessage(createSequencePanel.class, "CTL_Cancel")); // NOI18N
        JButton ok = new JButton();
        org.openide.awt.Mnemonics.setLocalizedText(ok, NbBundle.getMessage(createSequencePanel.class, "CTL_OK")); // NOI18N
        String title = NbBundle.getMessage(createSequencePanel.class, "CTL__Title_sens"); // NOI18N
        // Arguments: modal true, OK and Cancel as the only options, OK as the initial value, and
        // no help context or action listener.
        DialogDescriptor dd = new DialogDescriptor(
                instance,
                title,
                true,
                new Object[] {ok, cancel},
                ok,
                DialogDescriptor.DEFAULT_ALIGN,
                null,
                null);
        Dialog d = DialogDisplayer.getDefault().createDialog(dd);
        // Moves the dialog back to where the user last left it.
        if (bounds != null) {
            d.setBounds(bounds);
        }
        d.setResizable(false);

        instance.editorPane.getFocusInWindow();
        
        // The dialog is modal, so this call blocks until the dialog closes. The bounds are read
        // before dispose releases the window.
        d.setVisible(true);
        bounds = d.getBounds();
        d.dispose();
        // The finally block resets instance on every return path, including exceptions. Without
        // it, every later call would return null at once.
        try {
            Object answer = dd.getValue();
            // The answer is compared by identity with the OK button object; Cancel or closing the
            // window yields some other value.
            if (answer != ok) {
                return null;
            }

            String seqname = instance.sequenceField.getText();
            // Only an empty name is rejected; a name made of spaces gets through.
            if (seqname.isEmpty()) {
                StatusDisplayer.getDefault().setStatusText(NbBundle.getMessage(createSequencePanel.class, "MES_noseqname"));
                return null;
            }

            String seqstr;
            // In generated mode the length field is turned into a run of N. For example, "5" gives
            // "NNNNN". The key filter only blocks typed characters, so an empty or pasted
            // non-numeric value ends up at the NumberFormatException branch.
            if (instance.newSeqBox.isSelected()) {
                String l = instance.lengthField.getText();
                int len;
                try {
                    len = Integer.valueOf(l);
                } catch (NumberFormatException ex) {
                    StatusDisplayer.getDefault().setStatusText(NbBundle.getMessage(createSequencePanel.class, "MES_nosequence"));
                    return null;
                }
                StringBuilder sb = new StringBuilder(len);
                for (int i = 0; i < len; i++) {
                    sb.append("N");
                }
                seqstr = sb.toString();
            } else {
                seqstr = instance.editorPane.getText();
            }
            
            // Catches both a zero length in generated mode and an empty editor pane.
            if (seqstr.isEmpty()) {
                StatusDisplayer.getDefault().setStatusText(NbBundle.getMessage(createSequencePanel.class, "MES_nosequence"));
                return null;
            }

            RichSequence seq;
            try {
                // createDNA rejects characters that are not DNA symbols by throwing a BioException
                // subclass. That path is logged at INFO and returns null without any status-bar
                // message.
                SymbolList sl = DNATools.createDNA(seqstr);
                if (instance.complementBox.isSelected()) {
                    // Reverses the sequence and swaps A with T and C with G, so ATGC reads GCAT.
                    // seqstr is replaced so that the rich sequence is built from the complemented
                    // text.
                    sl = DNATools.reverseComplement(sl);
                    seqstr = sl.seqString();
                }
                seq = RichSequence.Tools.createRichSequence(seqname, seqstr, DNATools.getDNA());
            } catch (BioException ex) {
                logger.log(Level.INFO, "", ex);
                return null;
            }
            
            // Only a selected circular box changes the topology; the linear choice leaves the
            // sequence's default in place.
            if (instance.circularBox.isSelected()) {
                seq.setCircular(true);
            }

            return seq;
        } finally {
            instance = null;
        }
    }

    /** Creates new form createSequencePanel */
    private createSequencePanel() {
        // The constructor is private, so panels are created only through showPad.
        initComponents();
    }

    /** This method is called from within the constructor to
     * initialize the form.
     * WARNING: Do NOT modify this code. The content of this method is
     * always regenerated by the Form Editor.
     */
    @SuppressWarnings("unchecked")
    // <editor-fold defaultstate="collapsed" desc="Generated Code">//GEN-BEGIN:initComponents
    private void initComponents() {
        seqtypeControl = new javax.swing.ButtonGroup();
        topologyControl = new javax.swing.ButtonGroup();
        editorPane = new org.taldavik.ibe.seqcore.seqpad.SeqEditorPanel();
        createSeqBox = new javax.swing.JCheckBox();
        newSeqBox = new javax.swing.JCheckBox();
        lengthField = new javax.swing.JTextField();
        NLabel = new javax.swing.JLabel();
        jSeparator1 = new javax.swing.JSeparator();
        jLabel1 = new javax.swing.JLabel();
        linearBox = new javax.swing.JCheckBox();
        circularBox = new javax.swing.JCheckBox();
        complementBox = new javax.swing.JCheckBox();
        jLabel2 = new javax.swing.JLabel();
        sequenceField = new javax.swing.JTextField();
        jSeparator3 = new javax.swing.JSeparator();

        setAutoscrolls(true);
        setFont(new java.awt.Font("Monospaced", 0, 12)); // NOI18N
        setPreferredSize(new java.awt.Dimension(415, 500));

        createSeqBox.setText(org.openide.util.NbBundle.getMessage(createSequencePanel.class, "createSequencePanel.createSeqBox.text")); // NOI18N

        newSeqBox.setText(org.openide.util.NbBundle.getMessage(createSequencePanel.class, "createSequencePanel.newSeqBox.text")); // NOI18N

        lengthField.setText(org.openide.util.NbBundle.getMessage(createSequencePanel.class, "createSequencePanel.lengthField.text")); // NOI18N
        // Drops every typed key that is not a digit. It runs per keystroke, so pasted text is not
        // checked.
        lengthField.addKeyListener(new java.awt.event.KeyAdapter() {
            @Override
            public void keyTyped(java.awt.event.KeyEvent evt) {
                if (!Character.isDigit(evt.getKeyChar())) {
                    evt.consume();
                }
            }
        });

        NLabel.setText(org.openide.util.NbBundle.getMessage(createSequencePanel.class, "createSequencePanel.NLabel.text")); // NOI18N

        jLabel1.setText(org.openide.util.NbBundle.getMessage(createSequencePanel.class, "createSequencePanel.jLabel1.text")); // NOI18N

        linearBox.setText(org.openide.util.NbBundle.getMessage(createSequencePanel.class, "createSequencePanel.linearBox.text")); // NOI18N

        circularBox.setText(org.openide.util.NbBundle.getMessage(createSequencePanel.class, "createSequencePanel.circularBox.text")); // NOI18N

        complementBox.setText(org.openide.util.NbBundle.getMessage(createSequencePanel.class, "createSequencePanel.complementBox.text")); // NOI18N

        jLabel2.setText(org.openide.util.NbBundle.getMessage(createSequencePanel.class, "createSequencePanel.jLabel2.text")); // NOI18N

        sequenceField.setText(org.openide.util.NbBundle.getMessage(createSequencePanel.class, "createSequencePanel.sequenceField.text")); // NOI18N
        // Like the length filter, this check only sees typed characters, not pasted ones.
        sequenceField.addKeyListener(new java.awt.event.KeyAdapter() {
            @Override
            public void keyTyped(java.awt.event.KeyEvent evt) {
                // reject characters that are not allowed in file names
                if ("[:\\\\/*\"?|<>]".indexOf(evt.getKeyChar()) != -1) {
                    evt.consume();
                }
            }
        });

        javax.swing.GroupLayout layout = new javax.swing.GroupLayout(this);
        this.setLayout(layout);
        // Horizontally, the editor pane stretches to fill the free width, while the length field
        // is fixed at 51 pixels and its label at 34.
        layout.setHorizontalGroup(
            layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                    .addGroup(layout.createSequentialGroup()
                        .addGap(10, 10, 10)
                        .addComponent(linearBox)
                        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(circularBox)
                        .addGap(10, 10, 10)
                        .addComponent(complementBox))
                    .addComponent(jLabel1)
                    .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.TRAILING, false)
                        .addGroup(layout.createSequentialGroup()
                            .addComponent(jLabel2)
                            .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.UNRELATED)
                            .addComponent(sequenceField))
                        .addComponent(jSeparator3, javax.swing.GroupLayout.Alignment.LEADING)
                        .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.TRAILING, false)
                            .addComponent(jSeparator1, javax.swing.GroupLayout.Alignment.LEADING)
                            .addGroup(javax.swing.GroupLayout.Alignment.LEADING, layout.createSequentialGroup()
                                .addComponent(newSeqBox)
                                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                                .addComponent(lengthField, javax.swing.GroupLayout.PREFERRED_SIZE, 51, javax.swing.GroupLayout.PREFERRED_SIZE)
                                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                                .addComponent(NLabel, javax.swing.GroupLayout.PREFERRED_SIZE, 34, javax.swing.GroupLayout.PREFERRED_SIZE))
                            .addComponent(editorPane, javax.swing.GroupLayout.Alignment.LEADING, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)))
                    .addComponent(createSeqBox))
                .addContainerGap(javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
        );
        // Vertically, the editor pane has a fixed height of 253 pixels inside the 415 by 500
        // preferred panel size.
        layout.setVerticalGroup(
            layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addComponent(createSeqBox)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(editorPane, javax.swing.GroupLayout.PREFERRED_SIZE, 253, javax.swing.GroupLayout.PREFERRED_SIZE)
                .addGap(18, 18, 18)
                .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                    .addComponent(newSeqBox)
                    .addComponent(lengthField, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                    .addComponent(NLabel))
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.UNRELATED)
                .addComponent(jSeparator1, javax.swing.GroupLayout.PREFERRED_SIZE, 10, javax.swing.GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(jLabel1)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.UNRELATED)
                .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                    .addComponent(linearBox)
                    .addComponent(circularBox)
                    .addComponent(complementBox))
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.UNRELATED)
                .addComponent(jSeparator3, javax.swing.GroupLayout.PREFERRED_SIZE, 10, javax.swing.GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.UNRELATED)
                .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                    .addComponent(jLabel2)
                    .addComponent(sequenceField, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE))
                .addContainerGap())
        );

        // The group makes the typed-sequence and generated-N choices mutually exclusive, with
        // typed entry as the default.
        seqtypeControl.add(createSeqBox);
        seqtypeControl.add(newSeqBox);
        createSeqBox.setSelected(true);

        // Linear and circular are also mutually exclusive, with linear as the default; the
        // complement box belongs to no group and is independent.
        topologyControl.add(circularBox);
        topologyControl.add(linearBox);
        linearBox.setSelected(true);

    }// </editor-fold>//GEN-END:initComponents
    // Variables declaration - do not modify//GEN-BEGIN:variables
    private javax.swing.JLabel NLabel;
    private javax.swing.JCheckBox circularBox;
    private javax.swing.JCheckBox complementBox;
    private javax.swing.JCheckBox createSeqBox;
    /**
     * Supplies the sequence text when the typed-sequence option is chosen.
     */
    private org.taldavik.ibe.seqcore.seqpad.SeqEditorPanel editorPane;
    private javax.swing.JLabel jLabel1;
    private javax.swing.JLabel jLabel2;
    private javax.swing.JSeparator jSeparator1;
    private javax.swing.JSeparator jSeparator3;
    /**
     * Read only when newSeqBox is selected.
     */
    private javax.swing.JTextField lengthField;
    private javax.swing.JCheckBox linearBox;
    private javax.swing.JCheckBox newSeqBox;
    private javax.swing.ButtonGroup seqtypeControl;
    /**
     * Its text becomes the sequence name, which the action also uses as the base of the file name.
     */
    private javax.swing.JTextField sequenceField;
    private javax.swing.ButtonGroup topologyControl;
    // End of variables declaration//GEN-END:variables

}
