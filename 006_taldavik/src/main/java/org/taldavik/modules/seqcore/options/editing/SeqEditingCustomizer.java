/*
 * Shows sequence editing and output options as a Swing form and moves values between the form and
 * two settings objects: SequenceSettings.getDefault() for editing and
 * SeqPrinterSettings.getDefault() for output. The expected cycle is update() to copy the stored
 * settings into the controls and clear the changed flag, then user edits whose action handlers set
 * that flag, then isChanged() and applyChanges() to write the values back. applyChanges parses
 * numeric text with Integer.parseInt and calls a setter only when the parsed value differs from
 * the stored one; a field whose text does not parse is skipped. The ladder combo box lists
 * localized names built once per class, and its selected index is the value stored as the ladder
 * setting.
 */
package org.taldavik.modules.seqcore.options.editing;

import javax.swing.DefaultComboBoxModel;

import org.taldavik.modules.seqcore.editor.settings.SequenceSettings;
import org.taldavik.modules.seqcore.printing.settings.SeqPrinterSettings;
import org.openide.util.NbBundle;

/**
 * Outside callers use the public constructor and the package-private update, isChanged,
 * isDataValid and applyChanges; the other members of its own are layout and event wiring.
 */
public class SeqEditingCustomizer extends javax.swing.JPanel {

    /**
     * Set true by every action handler in the form and reset to false only as the last steps of
     * update(). applyChanges does not clear it, so after an apply it stays true until the next
     * update().
     */
    private boolean changed=false;
    /**
     * True only while update() runs: it is set before the first control is touched and cleared as
     * the final step.
     */
    private boolean isUpdating=false;
    // Variables declaration//GEN-BEGIN:variables
    private javax.swing.JTextField autoparsingField;
    private javax.swing.JLabel autoparsingLabel;
    private javax.swing.JLabel capLabel;
    private javax.swing.JCheckBox caplabelField;
    private javax.swing.JLabel editingLabel;
    private javax.swing.JSeparator jSeparator1;
    private javax.swing.JSeparator jSeparator2;
    /**
     * Holds one entry per element of SeqPrinterSettings.ladderType, in the same order, so a
     * selected index is also a position in that array.
     */
    private javax.swing.JComboBox ladderComboBox;
    private javax.swing.JLabel ladderLabel;
    private javax.swing.JCheckBox leftnumField;
    private javax.swing.JLabel leftnumbLabel;
    private javax.swing.JTextField linewidthField;
    private javax.swing.JLabel linewidthLabel;
    private javax.swing.JTextField maxerrorField;
    private javax.swing.JLabel maxerrorLabel;
    private javax.swing.JLabel outputLabel;
    private javax.swing.JTextField outputwidthField;
    private javax.swing.JLabel outputwidthLabel;
    private javax.swing.JTextField parsingdelayField;
    private javax.swing.JLabel parsingdelayLabel;
    private javax.swing.JCheckBox rightnumField;
    private javax.swing.JLabel rightnumbLabel;
    private javax.swing.JCheckBox segmentField;
    private javax.swing.JLabel segmentLabel;
    private javax.swing.JCheckBox threeletterField;
    private javax.swing.JLabel threeletterLabel;
    // End of variables declaration//GEN-END:variables
    
    /** Creates new form SeqEditingCustomizer */
    public SeqEditingCustomizer() {
        // initComponents must run first because it creates ladderComboBox, which the next steps
        // empty and refill.
        initComponents();
        ((DefaultComboBoxModel)ladderComboBox.getModel()).removeAllElements();
        
        // After the designer's placeholder entries are removed above, the localized names are
        // appended in array order, so entry i of the box is ladderNames[i]; update() later selects
        // the index held in the printer settings.
        for(int i=0;i<ladderNames.length;i++) ladderComboBox.addItem(ladderNames[i]);
    }
    /**
     * Display names for the ladder choices, one per SeqPrinterSettings.ladderType element, filled
     * by the static initializer below when the class is initialized, before any instance exists.
     */
    private static final String[] ladderNames;
static{ladderNames=new String[SeqPrinterSettings.ladderType.length];
for(int i=0;i<ladderNames.length;i++){
// The key is "LAD_" followed by String.valueOf of the ladder type; for a ladderType element 2 the
// key would be "LAD_2".
String name=NbBundle.getMessage(
        SeqEditingCustomizer.class,
        new StringBuilder("LAD_").append(String.valueOf(SeqPrinterSettings.ladderType[i])).toString());
ladderNames[i]=name;}};
    /** This method is called from within the constructor to
     * initialize the form.
     */
// <editor-fold defaultstate="collapsed" desc=" Generated Code ">//GEN-BEGIN:initComponents
    private void initComponents() {

        // All components are created before any is configured because the layout code at the end
        // refers to every one of them.
        editingLabel = new javax.swing.JLabel();
        jSeparator2 = new javax.swing.JSeparator();
        parsingdelayLabel = new javax.swing.JLabel();
        parsingdelayField = new javax.swing.JTextField();
        maxerrorLabel = new javax.swing.JLabel();
        maxerrorField = new javax.swing.JTextField();
        linewidthLabel = new javax.swing.JLabel();
        linewidthField = new javax.swing.JTextField();
        capLabel = new javax.swing.JLabel();
        caplabelField = new javax.swing.JCheckBox();
        outputLabel = new javax.swing.JLabel();
        jSeparator1 = new javax.swing.JSeparator();
        leftnumbLabel = new javax.swing.JLabel();
        leftnumField = new javax.swing.JCheckBox();
        rightnumbLabel = new javax.swing.JLabel();
        rightnumField = new javax.swing.JCheckBox();
        segmentLabel = new javax.swing.JLabel();
        segmentField = new javax.swing.JCheckBox();
        ladderLabel = new javax.swing.JLabel();
        ladderComboBox = new javax.swing.JComboBox();
        outputwidthLabel = new javax.swing.JLabel();
        outputwidthField = new javax.swing.JTextField();
        threeletterLabel = new javax.swing.JLabel();
        threeletterField = new javax.swing.JCheckBox();
        autoparsingLabel = new javax.swing.JLabel();
        autoparsingField = new javax.swing.JTextField();

        // An explicitly set preferred size makes the panel report 400 by 426 no matter what the
        // GroupLayout below would compute from its 872-pixel separator and wide trailing gaps.
        setPreferredSize(new java.awt.Dimension(400, 426));
        editingLabel.setText(org.openide.util.NbBundle.getMessage(SeqEditingCustomizer.class, "SeqEditingCustomizer.editingLabel.text"));

        parsingdelayLabel.setText(org.openide.util.NbBundle.getMessage(SeqEditingCustomizer.class, "SeqEditingCustomizer.parsingdelayLabel.text"));

        parsingdelayField.setColumns(5);
        // The bundle text is only an initial value; update() overwrites it with the stored parsing
        // delay.
        parsingdelayField.setText(org.openide.util.NbBundle.getMessage(SeqEditingCustomizer.class, "SeqEditingCustomizer.parsingdelayField.text"));
        // A JTextField fires action events when Enter is pressed in it, so this field marks the
        // form changed on Enter and not on each keystroke.
        parsingdelayField.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                parsingdelayFieldActionPerformed(evt);
            }
        });
        // Filtering is done in keyTyped, where consuming the event keeps the typed character out
        // of the field.
        parsingdelayField.addKeyListener(new java.awt.event.KeyAdapter() {
            public void keyTyped(java.awt.event.KeyEvent evt) {
                parsingdelayFieldKeyTyped(evt);
            }
        });

        maxerrorLabel.setText(org.openide.util.NbBundle.getMessage(SeqEditingCustomizer.class, "SeqEditingCustomizer.maxerrorLabel.text"));

        maxerrorField.setColumns(3);
        maxerrorField.setText(org.openide.util.NbBundle.getMessage(SeqEditingCustomizer.class, "SeqEditingCustomizer.maxerrorField.text"));
        maxerrorField.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                maxerrorFieldActionPerformed(evt);
            }
        });
        maxerrorField.addKeyListener(new java.awt.event.KeyAdapter() {
            public void keyTyped(java.awt.event.KeyEvent evt) {
                maxerrorFieldKeyTyped(evt);
            }
        });

        linewidthLabel.setText(org.openide.util.NbBundle.getMessage(SeqEditingCustomizer.class, "SeqEditingCustomizer.linewidthLabel.text"));

        linewidthField.setColumns(3);
        linewidthField.setText(org.openide.util.NbBundle.getMessage(SeqEditingCustomizer.class, "SeqEditingCustomizer.linewidthField.text"));
        linewidthField.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                linewidthFieldActionPerformed(evt);
            }
        });
        linewidthField.addKeyListener(new java.awt.event.KeyAdapter() {
            public void keyTyped(java.awt.event.KeyEvent evt) {
                linewidthFieldKeyTyped(evt);
            }
        });

        capLabel.setText(org.openide.util.NbBundle.getMessage(SeqEditingCustomizer.class, "SeqEditingCustomizer.capLabel.text"));

        caplabelField.setText(org.openide.util.NbBundle.getMessage(SeqEditingCustomizer.class, "SeqEditingCustomizer.caplabelField.text"));
        // Trailing alignment with the text on the left puts the box after its caption, in line
        // with the field column.
        caplabelField.setHorizontalAlignment(javax.swing.SwingConstants.TRAILING);
        caplabelField.setHorizontalTextPosition(javax.swing.SwingConstants.LEFT);
        caplabelField.setMargin(new java.awt.Insets(2, 0, 2, 2));
        caplabelField.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                caplabelFieldActionPerformed(evt);
            }
        });

        outputLabel.setText(org.openide.util.NbBundle.getMessage(SeqEditingCustomizer.class, "SeqEditingCustomizer.outputLabel.text"));

        leftnumbLabel.setText(org.openide.util.NbBundle.getMessage(SeqEditingCustomizer.class, "SeqEditingCustomizer.leftnumbLabel.text"));

        leftnumField.setText(org.openide.util.NbBundle.getMessage(SeqEditingCustomizer.class, "SeqEditingCustomizer.leftnumField.text"));
        leftnumField.setMargin(new java.awt.Insets(2, 0, 2, 2));
        leftnumField.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                leftnumFieldActionPerformed(evt);
            }
        });

        rightnumbLabel.setText(org.openide.util.NbBundle.getMessage(SeqEditingCustomizer.class, "SeqEditingCustomizer.rightnumbLabel.text"));

        rightnumField.setText(org.openide.util.NbBundle.getMessage(SeqEditingCustomizer.class, "SeqEditingCustomizer.rightnumField.text"));
        rightnumField.setMargin(new java.awt.Insets(2, 0, 2, 2));
        rightnumField.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                rightnumFieldActionPerformed(evt);
            }
        });

        segmentLabel.setText(org.openide.util.NbBundle.getMessage(SeqEditingCustomizer.class, "SeqEditingCustomizer.segmentLabel.text"));

        segmentField.setText(org.openide.util.NbBundle.getMessage(SeqEditingCustomizer.class, "SeqEditingCustomizer.segmentField.text"));
        segmentField.setMargin(new java.awt.Insets(2, 0, 2, 2));
        segmentField.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                segmentFieldActionPerformed(evt);
            }
        });

        ladderLabel.setText(org.openide.util.NbBundle.getMessage(SeqEditingCustomizer.class, "SeqEditingCustomizer.ladderLabel.text"));

        // Placeholder model from the form designer; the constructor clears it and inserts the
        // localized ladder names.
        ladderComboBox.setModel(new DefaultComboBoxModel(new String[] { "Item 1", "Item 2", "Item 3", "Item 4" }));
        ladderComboBox.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                ladderComboBoxActionPerformed(evt);
            }
        });

        outputwidthLabel.setText(org.openide.util.NbBundle.getMessage(SeqEditingCustomizer.class, "SeqEditingCustomizer.outputwidthLabel.text"));

        outputwidthField.setColumns(3);
        outputwidthField.setText(org.openide.util.NbBundle.getMessage(SeqEditingCustomizer.class, "SeqEditingCustomizer.outputwidthField.text"));
        outputwidthField.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                outputwidthFieldActionPerformed(evt);
            }
        });
        outputwidthField.addKeyListener(new java.awt.event.KeyAdapter() {
            public void keyTyped(java.awt.event.KeyEvent evt) {
                outputwidthFieldKeyTyped(evt);
            }
        });

        threeletterLabel.setText(org.openide.util.NbBundle.getMessage(SeqEditingCustomizer.class, "SeqEditingCustomizer.threeletterLabel.text"));

        threeletterField.setText(org.openide.util.NbBundle.getMessage(SeqEditingCustomizer.class, "SeqEditingCustomizer.threeletterField.text"));
        threeletterField.setMargin(new java.awt.Insets(2, 0, 2, 2));
        threeletterField.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                threeletterFieldActionPerformed(evt);
            }
        });

        autoparsingLabel.setText(org.openide.util.NbBundle.getMessage(SeqEditingCustomizer.class, "SeqEditingCustomizer.autoparsingLabel.text"));

        autoparsingField.setColumns(7);
        autoparsingField.setText(org.openide.util.NbBundle.getMessage(SeqEditingCustomizer.class, "SeqEditingCustomizer.autoparsingField.text"));
        autoparsingField.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                autoparsingFieldActionPerformed(evt);
            }
        });
        autoparsingField.addKeyListener(new java.awt.event.KeyAdapter() {
            public void keyTyped(java.awt.event.KeyEvent evt) {
                autoparsingFieldKeyTyped(evt);
            }
        });

        // The form is a label-and-control grid in two sections, editing and then output. Each
        // section is headed by a label and a separator that stretches across the rest of the row.
        javax.swing.GroupLayout layout = new javax.swing.GroupLayout(this);
        this.setLayout(layout);
        // Horizontally, editing labels start 20 pixels in and their controls start 37 pixels after
        // the widest label; the autoparsing label and field sit on the parsing delay row. Output
        // labels are indented a further 8 pixels, and their controls start 49 pixels after the
        // labels.
        layout.setHorizontalGroup(
            layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addGap(20, 20, 20)
                .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                    .addComponent(maxerrorLabel)
                    .addComponent(linewidthLabel)
                    .addComponent(capLabel)
                    .addComponent(parsingdelayLabel))
                .addGap(37, 37, 37)
                .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                    .addComponent(caplabelField)
                    .addGroup(layout.createSequentialGroup()
                        .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.TRAILING, false)
                            .addComponent(linewidthField, javax.swing.GroupLayout.Alignment.LEADING, 0, 0, Short.MAX_VALUE)
                            .addComponent(maxerrorField, javax.swing.GroupLayout.Alignment.LEADING, javax.swing.GroupLayout.DEFAULT_SIZE, 42, Short.MAX_VALUE)
                            .addComponent(parsingdelayField, javax.swing.GroupLayout.Alignment.LEADING, javax.swing.GroupLayout.PREFERRED_SIZE, 105, javax.swing.GroupLayout.PREFERRED_SIZE))
                        .addGap(53, 53, 53)
                        .addComponent(autoparsingLabel)
                        .addGap(18, 18, 18)
                        .addComponent(autoparsingField, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)))
                .addGap(528, 528, 528))
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addComponent(editingLabel, javax.swing.GroupLayout.PREFERRED_SIZE, 92, javax.swing.GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(jSeparator1, javax.swing.GroupLayout.DEFAULT_SIZE, 872, Short.MAX_VALUE))
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                    .addGroup(layout.createSequentialGroup()
                        .addComponent(outputLabel)
                        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(jSeparator2, javax.swing.GroupLayout.DEFAULT_SIZE, 878, Short.MAX_VALUE))
                    .addGroup(layout.createSequentialGroup()
                        .addGap(8, 8, 8)
                        .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                            .addComponent(leftnumbLabel)
                            .addComponent(rightnumbLabel)
                            .addComponent(segmentLabel)
                            .addComponent(ladderLabel)
                            .addComponent(outputwidthLabel)
                            .addComponent(threeletterLabel))
                        .addGap(49, 49, 49)
                        .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                            .addComponent(threeletterField)
                            .addComponent(segmentField)
                            .addComponent(rightnumField)
                            .addComponent(leftnumField)
                            .addComponent(outputwidthField, javax.swing.GroupLayout.PREFERRED_SIZE, 46, javax.swing.GroupLayout.PREFERRED_SIZE)
                            .addComponent(ladderComboBox, javax.swing.GroupLayout.PREFERRED_SIZE, 161, javax.swing.GroupLayout.PREFERRED_SIZE))
                        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED, 666, Short.MAX_VALUE)))
                .addGap(2, 2, 2))
        );
        // Vertically, rows stack in this order: editing header, parsing delay with autoparsing,
        // maximum errors, line width, capital letters, then the output header and its six rows. An
        // 18-pixel gap separates the two sections.
        layout.setVerticalGroup(
            layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.TRAILING)
                    .addComponent(jSeparator1, javax.swing.GroupLayout.PREFERRED_SIZE, 7, javax.swing.GroupLayout.PREFERRED_SIZE)
                    .addComponent(editingLabel))
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.TRAILING)
                    .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                        .addComponent(parsingdelayField, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                        .addComponent(autoparsingLabel, javax.swing.GroupLayout.PREFERRED_SIZE, 20, javax.swing.GroupLayout.PREFERRED_SIZE)
                        .addComponent(autoparsingField, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE))
                    .addComponent(parsingdelayLabel))
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.TRAILING)
                    .addComponent(maxerrorLabel)
                    .addComponent(maxerrorField, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE))
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.TRAILING)
                    .addComponent(linewidthLabel, javax.swing.GroupLayout.PREFERRED_SIZE, 12, javax.swing.GroupLayout.PREFERRED_SIZE)
                    .addComponent(linewidthField, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE))
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.UNRELATED)
                .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                    .addComponent(capLabel)
                    .addComponent(caplabelField))
                .addGap(18, 18, 18)
                .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.TRAILING)
                    .addComponent(jSeparator2, javax.swing.GroupLayout.PREFERRED_SIZE, 7, javax.swing.GroupLayout.PREFERRED_SIZE)
                    .addComponent(outputLabel))
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.UNRELATED)
                .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                    .addComponent(leftnumbLabel)
                    .addComponent(leftnumField))
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.UNRELATED)
                .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                    .addComponent(rightnumbLabel)
                    .addComponent(rightnumField))
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.UNRELATED)
                .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                    .addComponent(segmentLabel)
                    .addComponent(segmentField))
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.UNRELATED)
                .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                    .addComponent(ladderLabel)
                    .addComponent(ladderComboBox, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE))
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.UNRELATED)
                .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                    .addComponent(outputwidthLabel)
                    .addComponent(outputwidthField, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE))
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.UNRELATED)
                .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                    .addComponent(threeletterLabel)
                    .addComponent(threeletterField))
                .addContainerGap())
        );
    }// </editor-fold>//GEN-END:initComponents

    /**
     * Blocks letters only, by consuming the KeyEvent. Digits, minus signs, dots and spaces still
     * get through, so text such as "1.5" can be typed; applyChanges then skips it because
     * Integer.parseInt rejects it.
     */
    private void autoparsingFieldKeyTyped(java.awt.event.KeyEvent evt) {//GEN-FIRST:event_autoparsingFieldKeyTyped
        char ch = evt.getKeyChar();
        if (Character.isLetter(ch)) {
             evt.consume();
        }
    }//GEN-LAST:event_autoparsingFieldKeyTyped

    /**
     * The same letter filter for the maximum-error field; a blocked key leaves the text as it was
     * and does not mark the form changed.
     */
    private void maxerrorFieldKeyTyped(java.awt.event.KeyEvent evt) {//GEN-FIRST:event_maxerrorFieldKeyTyped
        char ch = evt.getKeyChar();
        if (Character.isLetter(ch)) {
             evt.consume();
        }
    }//GEN-LAST:event_maxerrorFieldKeyTyped

    /**
     * The same letter filter for the line width field.
     */
    private void linewidthFieldKeyTyped(java.awt.event.KeyEvent evt) {//GEN-FIRST:event_linewidthFieldKeyTyped
        char ch = evt.getKeyChar();
        if (Character.isLetter(ch)) {
             evt.consume();
        }
    }//GEN-LAST:event_linewidthFieldKeyTyped

    /**
     * The same letter filter for the parsing delay field.
     */
    private void parsingdelayFieldKeyTyped(java.awt.event.KeyEvent evt) {//GEN-FIRST:event_parsingdelayFieldKeyTyped
        char ch = evt.getKeyChar();
        if (Character.isLetter(ch)) {
             evt.consume();
        }
    }//GEN-LAST:event_parsingdelayFieldKeyTyped

    /**
     * The same letter filter for the output width field.
     */
    private void outputwidthFieldKeyTyped(java.awt.event.KeyEvent evt) {//GEN-FIRST:event_outputwidthFieldKeyTyped
        char ch = evt.getKeyChar();
        if (Character.isLetter(ch)) {
             evt.consume();
        }
    }//GEN-LAST:event_outputwidthFieldKeyTyped

    /**
     * JComboBox can also fire this when update() calls setSelectedIndex, which is why update()
     * clears changed only after selecting the ladder.
     */
    private void ladderComboBoxActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_ladderComboBoxActionPerformed
        changed = true;
    }//GEN-LAST:event_ladderComboBoxActionPerformed

    /**
     * Check boxes fire action events when the user clicks them but not on setSelected, so update()
     * filling the box does not set the flag.
     */
    private void threeletterFieldActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_threeletterFieldActionPerformed
        changed = true;
    }//GEN-LAST:event_threeletterFieldActionPerformed

    private void segmentFieldActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_segmentFieldActionPerformed
        changed = true;
    }//GEN-LAST:event_segmentFieldActionPerformed

    private void rightnumFieldActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_rightnumFieldActionPerformed
        changed = true;
    }//GEN-LAST:event_rightnumFieldActionPerformed

    private void leftnumFieldActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_leftnumFieldActionPerformed
        changed = true;
    }//GEN-LAST:event_leftnumFieldActionPerformed

    private void caplabelFieldActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_caplabelFieldActionPerformed
        changed = true;
    }//GEN-LAST:event_caplabelFieldActionPerformed

    /**
     * Like the other text field handlers, this runs only on Enter; changing the width by typing
     * alone leaves changed false.
     */
    private void outputwidthFieldActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_outputwidthFieldActionPerformed
        changed = true;
    }//GEN-LAST:event_outputwidthFieldActionPerformed

    private void autoparsingFieldActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_autoparsingFieldActionPerformed
        changed = true;
    }//GEN-LAST:event_autoparsingFieldActionPerformed

    /**
     * Runs on Enter in the line width field; the value itself is read later by applyChanges.
     */
    private void linewidthFieldActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_linewidthFieldActionPerformed
 
        changed = true;
    }//GEN-LAST:event_linewidthFieldActionPerformed

    private void maxerrorFieldActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_maxerrorFieldActionPerformed
 
        changed = true;
    }//GEN-LAST:event_maxerrorFieldActionPerformed

    private void parsingdelayFieldActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_parsingdelayFieldActionPerformed
 
        changed = true;
    }//GEN-LAST:event_parsingdelayFieldActionPerformed


    /**
     * Writes the form back to both settings objects, editing values first and output values
     * second. Each numeric field is parsed on its own, so one bad entry skips only its own
     * setting: with parsing delay "abc" and line width "80", only the line width is written.
     * Setters run only when the new value differs from the stored one.
     */
    void applyChanges() {
        // update() reads from the same getDefault() call, so the values written here are what the
        // next update() shows.
        SequenceSettings sSets= SequenceSettings.getDefault();
        // parsingDelay
        try{
            // Integer.parseInt throws NumberFormatException on empty text, surrounding spaces or a
            // decimal point, such as "", " 5" or "2.5", and the catch leaves the delay unchanged;
            // "007" parses to 7.
            int inp=Integer.parseInt(parsingdelayField.getText());
            if (inp!=sSets.getParsingDelay()) {
                // The NumberFormatException catch must come before the IllegalArgumentException
                // one because it is a subclass of it. The second catch absorbs an
                // IllegalArgumentException from the setter, which leaves the stored value as it
                // was.
                sSets.setParsingDelay(inp);
            }
        } catch(NumberFormatException e) {}
        catch(IllegalArgumentException e) {}
        // maxerror
         try{
            // The same parse, compare and set steps for the parsing error limit, with the same two
            // catches.
            int inp=Integer.parseInt(maxerrorField.getText());
            if (inp!=sSets.getParsingErrors()) {
                sSets.setParsingErrors(inp);
            }
        } catch(NumberFormatException e) {}
         catch(IllegalArgumentException e) {}
         // linewidth
         try{
            // The same steps for the editing line width.
            int inp=Integer.parseInt(linewidthField.getText());
            if (inp!=sSets.getLineWidth()) {
                sSets.setLineWidth(inp);
            }
        } catch(NumberFormatException e) {}
         catch(IllegalArgumentException e) {}
         // caplabel
         boolean cl=caplabelField.isSelected();
            // The check box state is written only when it differs from the stored capital-letters
            // flag.
            if (cl!=sSets.isCapitalLetters()) {
                sSets.setCapitalLetters(cl);
            }
        // autoparsinglenght
        try{
            // The autoparsing field feeds setParsingLimit through the same parse, compare and
            // catch steps.
            int inp=Integer.parseInt(autoparsingField.getText());
            if (inp!=sSets.getParsingLimit()) {
                sSets.setParsingLimit(inp);
            }
        } catch(NumberFormatException e) {}
        catch(IllegalArgumentException e) {}

        
        //Output
        SeqPrinterSettings pSets= SeqPrinterSettings.getDefault();
        //left number
        boolean lnf=leftnumField.isSelected();
         // The printer check boxes are compared and copied in the same way as the capital-letters
         // flag.
         if (lnf!=pSets.isLCounter()) {
             pSets.setLCounter(lnf);
         }
        //right number
        boolean rnf=rightnumField.isSelected();
         if (rnf!=pSets.isRCounter()) {
             pSets.setRCounter(rnf);
         }
        // segment field
        boolean bsf=segmentField.isSelected();
         if (bsf!=pSets.isSegment()) {
             pSets.setSegment(bsf);
         }
        // three letter field
        boolean taf=threeletterField.isSelected();
         if (taf!=pSets.isAaaCode()) {
             pSets.setAaaCode(taf);
         }
        //output width
         try{
            // Only NumberFormatException is caught here, so any other exception from setLineSize
            // ends applyChanges before the ladder step below.
            int inp=Integer.parseInt(outputwidthField.getText());
            if (inp!=pSets.getLineSize()) {
               pSets.setLineSize(inp);
            }
        } catch(NumberFormatException e) {}

         
        // ladder
        int ind=ladderComboBox.getSelectedIndex();
        // getSelectedIndex returns -1 when nothing is selected, and then the stored ladder is
        // kept. Otherwise the index itself is stored: selecting the third name stores 2, the
        // position of its entry in ladderType.
        if(ind!=-1&&ind!=pSets.getLadder()){

            pSets.setLadder(ind);
        }

    }

    /**
     * Reports whether any control fired its action since the last update(); text typed without
     * pressing Enter does not count.
     */
    boolean isChanged() {
        return changed;
    }

    /**
     * Returns true for any contents; malformed numbers are not reported here but are skipped one
     * at a time in applyChanges.
     */
    boolean isDataValid() {
        return true;
    }

    /**
     * Loads both settings objects into the controls and marks the form unchanged. Numbers are
     * shown with String.valueOf, so a stored parsing delay of 500 appears as "500", which
     * applyChanges parses back to 500 and so does not call the setter.
     */
    void update() {
        isUpdating = true;
        //fill here data from preffernces
        
        SequenceSettings sSets= SequenceSettings.getDefault();
        // parsingdelay
        int inp=sSets.getParsingDelay();
        // Replaces the bundle default text set in initComponents.
        parsingdelayField.setText(String.valueOf(inp));
        // max error
        int inp2=sSets.getParsingErrors();
        maxerrorField.setText(String.valueOf(inp2));
        //linewidthfields
        int inp3=sSets.getLineWidth();
        linewidthField.setText(String.valueOf(inp3));
        //caplabel
        boolean cl=sSets.isCapitalLetters();
        caplabelField.setSelected(cl);
        //autoparsing
        int inp4=sSets.getParsingLimit();
        autoparsingField.setText(String.valueOf(inp4));
        
        // The output controls are filled from the printer settings in the same order applyChanges
        // writes them.
        SeqPrinterSettings pSets= SeqPrinterSettings.getDefault();
        //left number
        boolean lnf=pSets.isLCounter();
        leftnumField.setSelected(lnf);
        //right number
        boolean rnf=pSets.isRCounter();
        rightnumField.setSelected(rnf);
        // segment field
        boolean bsf=pSets.isSegment();
        segmentField.setSelected(bsf);
        // three letter field
        boolean taf=pSets.isAaaCode();
        threeletterField.setSelected(taf);
        //output width
        int inp5=pSets.getLineSize();
        outputwidthField.setText(String.valueOf(inp5));
        // ladder
        int ladder=pSets.getLadder();
        // The stored ladder must be -1 or a valid position in the box, 0 through
        // ladderNames.length - 1, because JComboBox.setSelectedIndex throws
        // IllegalArgumentException otherwise. This call can run ladderComboBoxActionPerformed.
        ladderComboBox.setSelectedIndex(ladder);
        
        // This must follow every control update, since setSelectedIndex above can set changed to
        // true through the ladder action handler.
        changed = false;
        // Cleared as the last step, after the form holds the stored values.
        isUpdating = false;
    }
}
