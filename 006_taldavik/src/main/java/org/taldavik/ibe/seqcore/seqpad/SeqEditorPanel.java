/*
 * Lays out a sequence editor: a coloring DNA text pane inside a scroll pane, with ladder labels
 * above and below it and a read-only length field with its labels at the top. The constructor
 * builds the components first, then resets the length field and loads the text, so the text pane
 * exists before setText or getText is used. The length field is refreshed only by a key listener
 * on the pane, which writes the pane's text length on each key release; setText does not touch it.
 */
package org.taldavik.ibe.seqcore.seqpad;

import java.util.logging.Logger;

import javax.swing.JPanel;
import javax.swing.JTextField;

/**
 * Main panel, containing the GUI part, and the interface
 * methods to control elements of the GUI.
 *
 */
public class SeqEditorPanel extends JPanel {

    private static final Logger logger = Logger.getLogger(SeqEditorPanel.class.getName());

    /** Default constructor: text is initially empty */
    public SeqEditorPanel() {
        // Delegates with an empty string, so the pane starts empty and the length field shows 0.
        this("");
    }

    /** sets the text with the provided string */
    public SeqEditorPanel(String text) {
        initComponents();
        
        // Replaces the bundle text set in initComponents. The field keeps this value until the
        // first key release in the pane, whatever text is loaded below.
        seqlengthField.setText("0");

        seqlengthField.setHorizontalAlignment(JTextField.RIGHT);
        SequencePane.setText(text);
    }

    /**
     * Replaces all the text in this panel with the replacement text.
     *
     * @param text The new text
     */
    public void setText(String text) {
        SequencePane.setText(text);
    }

    /**
     * Returns all the text currently displayed in this panel.
     *
     * @return The text of the panel
     */
    public String getText() {
        return SequencePane.getText();
    }

    public boolean getFocusInWindow() {
        // Returns requestFocusInWindow's result: false when the focus change is sure to fail, true
        // when it is likely to succeed.
        return SequencePane.requestFocusInWindow();
    }
    
    /**
     * Creates the components and lays them out.
     */
    private void initComponents() {

        jScrollPane1 = new javax.swing.JScrollPane();
        // Built as a DNAPane, so the field typed as JTextPane still carries the base-coloring
        // document.
        SequencePane = new DNAPane();
        topladderLabel = new javax.swing.JLabel();
        bottomladderLabel = new javax.swing.JLabel();
        jLabel1 = new javax.swing.JLabel();
        seqlengthField = new javax.swing.JTextField();
        lengthLabel = new javax.swing.JLabel();

        setAutoscrolls(true);
        setFont(new java.awt.Font("Monospaced", 0, 12));
        setPreferredSize(new java.awt.Dimension(391, 293));
        jScrollPane1.setBorder(null);
        // With no horizontal scroll bar and the vertical one always shown, long sequences wrap
        // down the pane rather than run sideways. The scroll pane's width is fixed at 371 by the
        // layout.
        jScrollPane1.setHorizontalScrollBarPolicy(javax.swing.JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
        jScrollPane1.setVerticalScrollBarPolicy(javax.swing.JScrollPane.VERTICAL_SCROLLBAR_ALWAYS);
        jScrollPane1.setViewportBorder(javax.swing.BorderFactory.createLineBorder(new java.awt.Color(0, 0, 0)));
        jScrollPane1.setFont(new java.awt.Font("Monospaced", 0, 12));
        SequencePane.setBorder(javax.swing.BorderFactory.createLineBorder(new java.awt.Color(0, 0, 0)));
        SequencePane.setFont(new java.awt.Font("Monospaced", 0, 12));
        SequencePane.setAutoscrolls(false);
        // keeps the length field in sync with the typed sequence
        java.awt.event.KeyAdapter test = new java.awt.event.KeyAdapter() {
            public void keyReleased(java.awt.event.KeyEvent evt) {
                // Counts every character in the document, which after DNADocument's filtering
                // holds only accepted letters; typing "ac g" leaves "acg" and shows 3.
                seqlengthField.setText(String.valueOf(SequencePane.getText().length()));
            }
        };

        SequencePane.addKeyListener(test);
        jScrollPane1.setViewportView(SequencePane);

        // The ladder labels use the same 12-point monospaced font as the pane, so each character
        // takes the same width in both.
        topladderLabel.setFont(new java.awt.Font("Monospaced", 0, 12));
        topladderLabel.setText(org.openide.util.NbBundle.getMessage(SeqEditorPanel.class, "SeqEditorPanel.topladderLabel.text")); // NOI18N
        topladderLabel.setAlignmentX(0.5F);
        bottomladderLabel.setFont(new java.awt.Font("Monospaced", 0, 12));
        bottomladderLabel.setText(org.openide.util.NbBundle.getMessage(SeqEditorPanel.class, "SeqEditorPanel.bottomladderLabel.text")); // NOI18N
        jLabel1.setText(org.openide.util.NbBundle.getMessage(SeqEditorPanel.class, "SeqEditorPanel.jLabel1.text")); // NOI18N
        // The user cannot edit the count, and the constructor replaces the bundle text set just
        // below.
        seqlengthField.setEditable(false);
        seqlengthField.setText(org.openide.util.NbBundle.getMessage(SeqEditorPanel.class, "SeqEditorPanel.seqlengthField.text")); // NOI18N
        lengthLabel.setText(org.openide.util.NbBundle.getMessage(SeqEditorPanel.class, "SeqEditorPanel.lengthLabel.text")); // NOI18N

        javax.swing.GroupLayout layout = new javax.swing.GroupLayout(this);
        this.setLayout(layout);
        // Horizontally, the scroll pane is fixed at 371 pixels and the ladder labels stretch to
        // the width of their group, with a 131-pixel gap between the first label and the length
        // label. The leading gap can grow, so extra width goes to the left.
        layout.setHorizontalGroup(
            layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap(javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                    .addComponent(jScrollPane1, javax.swing.GroupLayout.PREFERRED_SIZE, 371, javax.swing.GroupLayout.PREFERRED_SIZE)
                    .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING, false)
                        .addGroup(layout.createSequentialGroup()
                            .addComponent(jLabel1)
                            .addGap(131, 131, 131)
                            .addComponent(lengthLabel)
                            .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                            .addComponent(seqlengthField))
                        .addComponent(bottomladderLabel, 0, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                        .addComponent(topladderLabel, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)))
                )
        );
        // Vertically, the label row shares a baseline at the top, followed by the top ladder, the
        // scroll pane fixed at 185 pixels and the bottom ladder, with zero gaps at both ends.
        layout.setVerticalGroup(
            layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addGap(0, 0, 0)
                .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                    .addComponent(jLabel1)
                    .addComponent(seqlengthField, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                    .addComponent(lengthLabel))
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(topladderLabel)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(jScrollPane1, javax.swing.GroupLayout.PREFERRED_SIZE, 185, javax.swing.GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(bottomladderLabel)
                .addGap(0, 0, 0))
        );
    }

    // Variables declaration - do not modify
    private javax.swing.JLabel bottomladderLabel;
    private javax.swing.JLabel jLabel1;
    private javax.swing.JScrollPane jScrollPane1;
    private javax.swing.JLabel lengthLabel;
    private javax.swing.JTextField seqlengthField;
    private javax.swing.JLabel topladderLabel;
    private javax.swing.JTextPane SequencePane;
    // End of variables declaration
}
