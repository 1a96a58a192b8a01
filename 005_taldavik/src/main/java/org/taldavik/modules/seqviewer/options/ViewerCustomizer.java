/*
 * Swing form for editing the viewer's display settings held in ViewerSettings.getDefault(): line
 * width, capital letters, comp, ladder on/off, ladder type, draw space and draw RE ladder. update
 * copies the stored settings into the controls and clears the changed flag. The user then edits
 * the controls, whose action listeners set that flag, and applyChanges writes back only the values
 * that differ. The ladder-type combo shows labels looked up once per class from the resource
 * bundle, and its selected index is what gets stored as the ladder type. All visible texts come
 * from the bundle through NbBundle.
 */
package org.taldavik.modules.seqviewer.options;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.DefaultComboBoxModel;
import javax.swing.GroupLayout;
import javax.swing.GroupLayout.Alignment;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSeparator;
import javax.swing.JTextField;
import javax.swing.LayoutStyle.ComponentPlacement;

import org.taldavik.modules.seqviewer.lines.DNALine;

public class ViewerCustomizer extends JPanel {

    private static final Logger logger = Logger.getLogger(ViewerCustomizer.class.getName());
    /**
     * Set by the action listeners registered in initComponents when the user presses Enter in the
     * width field or clicks a check box. update resets it, and isChanged reports it.
     */
    private boolean changed = false;
    /**
     * True only while update is copying settings into the controls.
     */
    private boolean isUpdating = false;
    /**
     * Holds one label per entry of DNALine.ladderTypeArray, at the same index. It is filled by the
     * static block below and shared by every instance.
     */
    private static final String[] ladderTypeLabels = new String[DNALine.ladderTypeArray.length];

    static {
        // Each key is LAD_ followed by the string form of the array element; for example, an
        // element whose String.valueOf is "2" is looked up as LAD_2. NbBundle.getMessage throws
        // MissingResourceException for an absent key, so every element needs a bundle entry or the
        // class fails to initialise.
        for (int i = 0; i < DNALine.ladderTypeArray.length; i++) {
            StringBuilder sb = new StringBuilder("LAD_");
            sb.append(String.valueOf(DNALine.ladderTypeArray[i]));
            String str = org.openide.util.NbBundle.getMessage(ViewerCustomizer.class, sb.toString());
            ladderTypeLabels[i] = str;

        }
    }

    /**
     * initComponents must run first because it creates ladderComboBox. Its four placeholder items
     * are then removed and replaced by the bundle labels in array order, so combo index i stands
     * for ladderTypeArray[i]. Adding to the emptied model selects the first label.
     */
    public ViewerCustomizer() {
        initComponents();
        DefaultComboBoxModel cbm = (DefaultComboBoxModel) ladderComboBox.getModel();
        cbm.removeAllElements();
        for (int i = 0; i < ladderTypeLabels.length; i++) {
            ladderComboBox.addItem(ladderTypeLabels[i]);
        }
    }

    /**
     * Writes each control's value to the default ViewerSettings, calling a setter only when the
     * value differs from the stored one. It neither reads nor clears the changed flag.
     */
    void applyChanges() {
        ViewerSettings vs = ViewerSettings.getDefault();
        try {

            // Text such as "", "12.5" or a number beyond the int range fails to parse and throws
            // NumberFormatException. That is logged at FINE, the stored width stays as it was, and
            // the remaining settings are still applied. NumberFormatException extends
            // IllegalArgumentException, so its catch must stay first or the code no longer
            // compiles. The second catch takes any other IllegalArgumentException from the block.
            int newLinewidth = Integer.parseInt(linewidthField.getText());
            if (newLinewidth != vs.getLineWidth()) {
                vs.setLineWidth(newLinewidth);
            }
        } catch (NumberFormatException nfe) {
            logger.log(Level.FINE, "Issue!!", nfe);
        } catch (IllegalArgumentException iae) {
            logger.log(Level.FINE, "Issue!!", iae);
        }
        boolean newCaption = caplabelField.isSelected();
        if (newCaption != vs.isCapitalLetters()) {
            vs.setCapitalLetters(newCaption);
        }
        boolean newComp = compCheckBox.isSelected();
        if (newComp != vs.isComp()) {
            vs.setComp(newComp);
        }
        boolean newLadder = ladderCheckBox.isSelected();
        if (newLadder != vs.isLadder()) {
            vs.setLadder(newLadder);
        }
        // getSelectedIndex returns -1 when the combo has no selection, and that case is skipped.
        // Otherwise the index itself is stored as the ladder type.
        int newLadderType = ladderComboBox.getSelectedIndex();
        if (newLadderType != -1 && newLadderType != vs.getLadderType()) {
            vs.setLadderType(newLadderType);
        }
        boolean newDrawSpace = drawspaceCheckBox.isSelected();
        if (newDrawSpace != vs.isDrawSpace()) {
            vs.setDrawSpace(newDrawSpace);
        }
        boolean newDrawREL = drawreladderCheckBox.isSelected();
        if (newDrawREL != vs.isDrawRELadder()) {
            vs.setDrawRELadder(newDrawREL);
        }
        
    }

    /**
     * Tells whether the user changed any value in this form.
     *
     * @return changed state of this form.
     */
    boolean isChanged() {
        return changed;
    }

    /**
     * Makes no checks; the width text is only parsed later, in applyChanges.
     */
    boolean isDataValid() {
        return true;
    }

    /**
     * Requests the form to update itself according to the viewer settings.
     */
    void update() {
        // isUpdating brackets the refresh. Setting text or selection from code fires no
        // ActionEvent on these controls, so the listeners do not set changed here. changed is then
        // cleared at the end, so a freshly loaded form counts as unedited.
        isUpdating = true;
        ViewerSettings vs = ViewerSettings.getDefault();
        int newLinewidth = vs.getLineWidth();
        linewidthField.setText(String.valueOf(newLinewidth));
        boolean newCaption = vs.isCapitalLetters();
        caplabelField.setSelected(newCaption);
        boolean newComp = vs.isComp();
        compCheckBox.setSelected(newComp);
        boolean newLadder = vs.isLadder();
        ladderCheckBox.setSelected(newLadder);
        int newLadderType = vs.getLadderType();
        // setSelectedIndex throws IllegalArgumentException for an index below -1 or not less than
        // the item count. The stored ladder type must therefore be -1 or a valid index into
        // ladderTypeArray.
        ladderComboBox.setSelectedIndex(newLadderType);
        boolean newDrawSpace = vs.isDrawSpace();
        drawspaceCheckBox.setSelected(newDrawSpace);
        boolean newDrawREL = vs.isDrawRELadder();
        drawreladderCheckBox.setSelected(newDrawREL);        
        changed = false;
        isUpdating = false;
    }

    private JLabel capLabel;
    private JCheckBox caplabelField;
    private JCheckBox compCheckBox;
    private JLabel compLabel;
    private JLabel drawladderLabel;
    private JCheckBox drawreladderCheckBox;
    private JLabel drawreladderLabel;
    private JCheckBox drawspaceCheckBox;
    private JLabel drawspaceLabel;
    private JLabel editingLabel;
    private JSeparator jSeparator1;
    private JCheckBox ladderCheckBox;
    private JComboBox ladderComboBox;
    private JLabel ladderLabel;
    private JTextField linewidthField;
    private JLabel linewidthLabel;

    /**
     * Creates every control, sets its bundle text, wires the listeners and lays the controls out
     * in two columns: labels start 20 pixels in, and controls sit 10 pixels to their right.
     */
    private void initComponents() {
        setPreferredSize(new java.awt.Dimension(400, 356));

        editingLabel = new JLabel();
        linewidthLabel = new JLabel();
        linewidthField = new JTextField();
        capLabel = new JLabel();
        caplabelField = new JCheckBox();
        jSeparator1 = new JSeparator();
        compLabel = new JLabel();
        compCheckBox = new JCheckBox();
        ladderLabel = new JLabel();
        ladderComboBox = new JComboBox();
        drawladderLabel = new JLabel();
        ladderCheckBox = new JCheckBox();
        drawspaceLabel = new JLabel();
        drawspaceCheckBox = new JCheckBox();
        drawreladderLabel = new JLabel();
        drawreladderCheckBox = new JCheckBox();

        editingLabel.setText(org.openide.util.NbBundle.getMessage(ViewerCustomizer.class, "ViewerCustomizer.editingLabel.text")); // NOI18N

        linewidthLabel.setText(org.openide.util.NbBundle.getMessage(ViewerCustomizer.class, "ViewerCustomizer.linewidthLabel.text")); // NOI18N

        // setColumns(3) gives a preferred width of three characters, but the horizontal layout
        // below fixes the field at 161 pixels.
        linewidthField.setColumns(3);
        linewidthField.setText(org.openide.util.NbBundle.getMessage(ViewerCustomizer.class, "ViewerCustomizer.linewidthField.text")); // NOI18N
        // JTextField fires this action when Enter is pressed in the field; that is the point at
        // which the width counts as changed.
        linewidthField.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent evt) {
                    changed = true;
                }
             });
        // Consuming a letter in keyTyped stops it from being inserted. Digits, signs and other
        // characters still pass, so "-3" can be entered and some text can still fail to parse in
        // applyChanges.
        linewidthField.addKeyListener(new KeyAdapter() {
                public void keyTyped(KeyEvent evt) {
                    char cur = evt.getKeyChar();
                    if ((Character.isLetter(cur))) {
                        evt.consume();
                    }
                }
            });


        capLabel.setText(org.openide.util.NbBundle.getMessage(ViewerCustomizer.class, "ViewerCustomizer.capLabel.text")); // NOI18N

        caplabelField.setText(org.openide.util.NbBundle.getMessage(ViewerCustomizer.class, "ViewerCustomizer.caplabelField.text")); // NOI18N
        caplabelField.setMargin(new java.awt.Insets(2, 0, 2, 2));
        caplabelField.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent evt) {
                    changed = true;
                }
            });

        compLabel.setText(org.openide.util.NbBundle.getMessage(ViewerCustomizer.class, "ViewerCustomizer.compLabel.text")); // NOI18N

        compCheckBox.setText(org.openide.util.NbBundle.getMessage(ViewerCustomizer.class, "ViewerCustomizer.compCheckBox.text")); // NOI18N
        compCheckBox.setMargin(new java.awt.Insets(2, 0, 2, 2));
        compCheckBox.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent evt) {
                    changed = true;
                }
            });

        ladderLabel.setText(org.openide.util.NbBundle.getMessage(ViewerCustomizer.class, "ViewerCustomizer.ladderLabel.text")); // NOI18N

        // These are placeholder items only; the constructor replaces them with the bundle labels.
        ladderComboBox.setModel(new DefaultComboBoxModel(new String[] { "Item 1", "Item 2", "Item 3", "Item 4" }));

        drawladderLabel.setText(org.openide.util.NbBundle.getMessage(ViewerCustomizer.class, "ViewerCustomizer.drawladderLabel.text")); // NOI18N

        ladderCheckBox.setText(org.openide.util.NbBundle.getMessage(ViewerCustomizer.class, "ViewerCustomizer.ladderCheckBox.text")); // NOI18N
        ladderCheckBox.setMargin(new java.awt.Insets(2, 0, 2, 2));
        ladderCheckBox.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent evt) {
                    changed = true;
                }
            });

        drawspaceLabel.setText(org.openide.util.NbBundle.getMessage(ViewerCustomizer.class, "ViewerCustomizer.drawspaceLabel.text")); // NOI18N

        drawspaceCheckBox.setText(org.openide.util.NbBundle.getMessage(ViewerCustomizer.class, "ViewerCustomizer.drawspaceCheckBox.text")); // NOI18N
        drawspaceCheckBox.setActionCommand(org.openide.util.NbBundle.getMessage(ViewerCustomizer.class, "ViewerCustomizer.drawspaceCheckBox.actionCommand")); // NOI18N
        drawspaceCheckBox.setMargin(new java.awt.Insets(2, 0, 2, 2));
        drawspaceCheckBox.setMaximumSize(new java.awt.Dimension(19, 21));
        drawspaceCheckBox.setPreferredSize(new java.awt.Dimension(19, 21));
        // Clicking this box does not request focus for it; the RE ladder box below is set the same
        // way.
        drawspaceCheckBox.setRequestFocusEnabled(false);
        drawspaceCheckBox.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent evt) {
                    changed = true;
                }
            });

        drawreladderLabel.setText(org.openide.util.NbBundle.getMessage(ViewerCustomizer.class, "ViewerCustomizer.drawreladderLabel.text")); // NOI18N

        drawreladderCheckBox.setText(org.openide.util.NbBundle.getMessage(ViewerCustomizer.class, "ViewerCustomizer.drawreladderCheckBox.text")); // NOI18N
        drawreladderCheckBox.setActionCommand(org.openide.util.NbBundle.getMessage(ViewerCustomizer.class, "ViewerCustomizer.drawreladderCheckBox.actionCommand")); // NOI18N
        drawreladderCheckBox.setMargin(new java.awt.Insets(2, 0, 2, 2));
        drawreladderCheckBox.setRequestFocusEnabled(false);
        drawreladderCheckBox.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent evt) {
                    changed = true;
                }
            });

        // The first horizontal row holds the heading label at 92 pixels, with the separator
        // filling the rest. Below it come a label column that does not resize and a control
        // column. The draw-space label gives the label column a preferred width of 136.
        GroupLayout layout = new GroupLayout(this);
        this.setLayout(layout);
        layout.setHorizontalGroup(
            layout.createParallelGroup(Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addComponent(editingLabel, GroupLayout.PREFERRED_SIZE, 92, GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(ComponentPlacement.RELATED)
                .addComponent(jSeparator1))
            .addGroup(layout.createSequentialGroup()
                .addGap(20, 20, 20)
                .addGroup(layout.createParallelGroup(Alignment.LEADING, false)
                    .addComponent(capLabel)
                    .addComponent(compLabel)
                    .addComponent(ladderLabel)
                    .addComponent(drawladderLabel)
                    .addComponent(linewidthLabel)
                    .addComponent(drawspaceLabel, GroupLayout.DEFAULT_SIZE, 136, Short.MAX_VALUE)
                    .addComponent(drawreladderLabel, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
                .addGap(10, 10, 10)
                .addGroup(layout.createParallelGroup(Alignment.LEADING)
                    .addComponent(drawreladderCheckBox, GroupLayout.PREFERRED_SIZE, 187, GroupLayout.PREFERRED_SIZE)
                    .addComponent(drawspaceCheckBox, GroupLayout.PREFERRED_SIZE, 187, GroupLayout.PREFERRED_SIZE)
                    .addGroup(layout.createParallelGroup(Alignment.LEADING, false)
                        .addComponent(ladderCheckBox, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                        .addComponent(compCheckBox, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                        .addComponent(caplabelField, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                        .addComponent(linewidthField, GroupLayout.PREFERRED_SIZE, 161, GroupLayout.PREFERRED_SIZE)
                        .addComponent(ladderComboBox, GroupLayout.PREFERRED_SIZE, 201, GroupLayout.PREFERRED_SIZE)))
                .addContainerGap(33, Short.MAX_VALUE))
        );
        // Rows run top to bottom: heading, line width, caps, comp, ladder check box, ladder combo,
        // draw space, draw RE ladder. The ladder check box is paired with drawladderLabel and the
        // combo with ladderLabel. Rows of text controls align on their baselines.
        layout.setVerticalGroup(
            layout.createParallelGroup(Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addGroup(layout.createParallelGroup(Alignment.TRAILING)
                    .addComponent(jSeparator1, GroupLayout.PREFERRED_SIZE, 12, GroupLayout.PREFERRED_SIZE)
                    .addComponent(editingLabel, GroupLayout.PREFERRED_SIZE, 25, GroupLayout.PREFERRED_SIZE))
                .addPreferredGap(ComponentPlacement.RELATED)
                .addGroup(layout.createParallelGroup(Alignment.BASELINE)
                    .addComponent(linewidthField, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                    .addComponent(linewidthLabel, GroupLayout.PREFERRED_SIZE, 12, GroupLayout.PREFERRED_SIZE))
                .addPreferredGap(ComponentPlacement.UNRELATED)
                .addGroup(layout.createParallelGroup(Alignment.BASELINE)
                    .addComponent(capLabel)
                    .addComponent(caplabelField))
                .addGap(7, 7, 7)
                .addGroup(layout.createParallelGroup(Alignment.BASELINE)
                    .addComponent(compLabel)
                    .addComponent(compCheckBox))
                .addGap(9, 9, 9)
                .addGroup(layout.createParallelGroup(Alignment.LEADING)
                    .addComponent(ladderCheckBox)
                    .addComponent(drawladderLabel))
                .addGap(6, 6, 6)
                .addGroup(layout.createParallelGroup(Alignment.BASELINE)
                    .addComponent(ladderComboBox, GroupLayout.PREFERRED_SIZE, 27, GroupLayout.PREFERRED_SIZE)
                    .addComponent(ladderLabel))
                .addGap(18, 18, 18)
                .addGroup(layout.createParallelGroup(Alignment.LEADING)
                    .addComponent(drawspaceCheckBox, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                    .addComponent(drawspaceLabel))
                .addPreferredGap(ComponentPlacement.UNRELATED)
                .addGroup(layout.createParallelGroup(Alignment.LEADING)
                    .addComponent(drawreladderLabel)
                    .addComponent(drawreladderCheckBox))
                .addContainerGap())
        );

        // Only the ladder check box gets an accessible description, read from the bundle like the
        // visible texts.
        ladderCheckBox.getAccessibleContext().setAccessibleDescription(org.openide.util.NbBundle.getMessage(ViewerCustomizer.class, "ViewerCustomizer.ladderCheckBox.AccessibleContext.accessibleDescription")); // NOI18N
    }                        
}
