/*
 * Shows a modal NetBeans dialog where the user picks a cut mode (start or end), a start position
 * and a cut length, and turns the accepted values into a SequenceCutter.Truncater. Static fields
 * hold the last accepted values, and each new panel copies them into its own fields and widgets in
 * the constructor. showCutterCustomizer builds a fresh panel and calls runDialog, which blocks
 * until the dialog closes, reads and checks the widgets, and returns null on cancel or bad input.
 * Key listeners drop letter keystrokes, and action listeners set the changed flag.
 */
package org.taldavik.modules.seqbeans.fasta;

import java.awt.BorderLayout;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;

import javax.swing.ButtonGroup;
import javax.swing.GroupLayout;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JSeparator;
import javax.swing.JTextField;
import javax.swing.LayoutStyle;
import javax.swing.border.EmptyBorder;

import org.taldavik.ibe.seqcore.sequences.SeqModifier;
import org.openide.DialogDescriptor;
import org.openide.DialogDisplayer;
import org.openide.NotifyDescriptor;
import org.openide.util.NbBundle;

/**
 * Allows the user to define a truncator.
 */
public class CutterPanel extends JPanel
        implements ActionListener {
    // variables for last setting, so that if the user reruns truncate,
    // they see the results of their last change
    private static String lastMode = SequenceCutter.MODE_START;
    /**
     * Only runDialog writes these, after OK with valid values, so a cancelled or rejected dialog
     * leaves them as they were; being static, every panel shares them.
     */
    private static int lastStartPosition = 1;
    private static int lastCutLength = 20;
    // variables for this setting
    private boolean changed = false;
    /**
     * Seeded from the remembered values; runDialog overwrites them from the widgets on OK, even
     * when the check that follows then rejects the input.
     */
    private String mode = lastMode;
    private int startPosition = lastStartPosition;
    private int cutLength = lastCutLength;
    
    /** Creates new CutterPanel */
    public CutterPanel() {
        // self is this; registering it as the listener sends both radio buttons' events to
        // actionPerformed below.
        final CutterPanel self = this;
        // Must run first: the widget fields stay null until initComponents creates them, and the
        // bundle texts it puts in the fields are replaced by the next two lines.
        initComponents();
        startcutField.setText(String.valueOf(self.startPosition));
        lengthcutField.setText(String.valueOf(self.cutLength));
        modestartButton.addActionListener(self);
        // If mode matches neither constant, no button is selected, and runDialog then keeps the
        // mode it already has.
        modestartButton.setSelected
          (SequenceCutter.MODE_START.equals(self.mode));
        modeendButton.addActionListener(self);
        modeendButton.setSelected(SequenceCutter.MODE_END.equals(self.mode));
     // Fires when Enter is pressed in the field; the parsed value is compared with startPosition,
     // and text that does not parse leaves changed untouched.
     startcutField.addActionListener(new ActionListener() {
         public final void actionPerformed(final ActionEvent event) {
             try {
                 if (Integer.parseInt(startcutField.getText()) !=
                      startPosition) {
                     changed = true;
                 }
             } catch (final NumberFormatException e) {
                 // nothing
             }
         }
     });
     // Filters keystrokes before they reach the field; see rejectLetters.
     startcutField.addKeyListener(new KeyAdapter() {
         public final void keyTyped(final KeyEvent event) {
             rejectLetters(event);
         }
     });
     // Same Enter-key check as the start field, compared against cutLength.
     lengthcutField.addActionListener(new ActionListener() {
         public final void actionPerformed(final ActionEvent event) {
             try {
                 if (Integer.parseInt(lengthcutField.getText()) !=
                       cutLength) {
                     changed = true;
                 }
             } catch (final NumberFormatException e) {
                 // nothing
             }
         }
     });
     lengthcutField.addKeyListener(new KeyAdapter() {
         public final void keyTyped(final KeyEvent e) {
             rejectLetters(e);
         }
     });
    }

    /**
     * Brings up the whole dialog.
     */
    public static SeqModifier.Transformer showCutterCustomizer() {
        // Each call builds a new panel, so the widgets start from the remembered values; the
        // result is null on cancel or invalid input.
        return new CutterPanel().runDialog();
    }
    
    /**
     * show the cutter panel, collect the results from the user, and create
     * a Transformer from them.
     */
     private SeqModifier.Transformer runDialog() {
         // The wrapper adds a 12-pixel margin on the top, left and right and none at the bottom,
         // around this panel.
         final JPanel panel = new JPanel(new BorderLayout());
         panel.setBorder(new EmptyBorder(12,12,0,12));
         panel.add(this);
         final DialogDescriptor dd =
           new DialogDescriptor
             (panel, NbBundle.getMessage
                       (CutterPanel.class, "TITLE_cutter"));
         // Modal, so notify below blocks and the widgets are read only after the dialog has
         // closed.
         dd.setModal(true);
         final JButton okButton;
         // okButton is assigned inside the array so the same instance can be compared with
         // notify's return value.
         dd.setOptions(new Object[] {
             okButton = new JButton(NbBundle.getMessage
                                      (CutterPanel.class,"BUTTON_OK")),
             NotifyDescriptor.CANCEL_OPTION
         });
         okButton.setDefaultCapable(true);
         // Both options close the dialog; they are told apart only by the value notify returns.
         dd.setClosingOptions(new Object[] {
             okButton,
             NotifyDescriptor.CANCEL_OPTION
         });
         // Any result other than okButton, such as Cancel or closing the window, falls through to
         // return null.
         if (DialogDisplayer.getDefault().notify(dd) == okButton) {
             try {
                 // The two buttons share a ButtonGroup, so at most one is selected; if neither is,
                 // mode keeps its earlier value.
                 if (modestartButton.isSelected()) {
                     mode = SequenceCutter.MODE_START;
                 } else if (modeendButton.isSelected()) {
                     mode = SequenceCutter.MODE_END;
                 }
                 // Letters cannot be typed, but signs, spaces and dots can, so text such as "1.5"
                 // or " 3" throws here and takes the beep path.
                 startPosition = Integer.parseInt(startcutField.getText());
                 cutLength = Integer.parseInt(lengthcutField.getText());
             } catch (final NumberFormatException e) {
                 Toolkit.getDefaultToolkit().beep();
                 return null;
             }
             // Parsing alone accepts zero and negatives; for example a start of 0 or a length of
             // -3 is rejected here with a beep.
             if (startPosition <= 0 || cutLength <= 0) {
                 Toolkit.getDefaultToolkit().beep();
                 return null;
             }
             // Remembered only now, after both checks pass, so the next dialog opens with these
             // accepted values.
             lastMode = mode;
             lastStartPosition = startPosition;
             lastCutLength = cutLength;
             // The mode, the position (at least 1) and the length (at least 1) all reach the
             // Truncater unchanged.
             return new SequenceCutter.Truncater(mode, startPosition, cutLength);
         }
         // canceled
         return null;
     }

     /**
      * Consuming the event stops the character from reaching the field; digits, signs, punctuation
      * and whitespace pass through.
      */
     private static void rejectLetters(final KeyEvent event) {
         final char c;
         // Character.isLetter also matches letters outside ASCII, so accented and other scripts'
         // letters are blocked too.
         if (Character.isLetter(c = event.getKeyChar())) {
             event.consume();
         }
     }
    
    /** This method is called from within the constructor to
     * initialize the form.
     * WARNING: Do NOT modify this code. The content of this method is
     * always regenerated by the Form Editor.
     */
    private void initComponents() {//GEN-BEGIN:initComponents
        // buttonGroup1 makes the two radio buttons mutually exclusive once both are added below.
        buttonGroup1 = new javax.swing.ButtonGroup();
        jSeparator1 = new javax.swing.JSeparator();
        positionLabel = new javax.swing.JLabel();
        lengthcutLabel = new javax.swing.JLabel();
        lengthcutField = new javax.swing.JTextField();
        startcutField = new javax.swing.JTextField();
        startcutLabel = new javax.swing.JLabel();
        modeLabel = new javax.swing.JLabel();
        modestartButton = new javax.swing.JRadioButton();
        modeendButton = new javax.swing.JRadioButton();

        // Horizontally, four left-aligned rows stack: the start and length labels with their
        // fields (indented 20), the mode label with both radio buttons (indented 10), the position
        // label, and the separator, which stretches from 380 pixels.
        GroupLayout layout = new GroupLayout(this);
        this.setLayout(layout);
        layout.setHorizontalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                    .addGroup(layout.createSequentialGroup()
                        .addGap(20, 20, 20)
                        .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                            .addComponent(startcutLabel)
                            .addComponent(lengthcutLabel))
                        .addGap(18, 18, 18)
                        .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING, false)
                            .addComponent(lengthcutField)
                            .addComponent(startcutField, GroupLayout.DEFAULT_SIZE, 75, Short.MAX_VALUE)))
                    .addGroup(layout.createSequentialGroup()
                        .addGap(10, 10, 10)
                        .addComponent(modeLabel)
                        .addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
                        .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                            .addComponent(modeendButton)
                            .addComponent(modestartButton)))
                    .addGroup(layout.createSequentialGroup()
                        .addContainerGap()
                        .addComponent(positionLabel))
                    .addGroup(layout.createSequentialGroup()
                        .addContainerGap()
                        .addComponent(jSeparator1, GroupLayout.DEFAULT_SIZE, 380, Short.MAX_VALUE)))
                .addContainerGap())
        );
        // Vertically: the mode row, the end button, a 16-pixel gap, a 5-pixel-high separator, the
        // position label, the start row and the length row, then a bottom gap of at least 154
        // pixels that can grow.
        layout.setVerticalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                    .addComponent(modeLabel)
                    .addComponent(modestartButton))
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(modeendButton)
                .addGap(16, 16, 16)
                .addComponent(jSeparator1, GroupLayout.PREFERRED_SIZE, 5, GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(positionLabel)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                    .addComponent(startcutLabel)
                    .addComponent(startcutField, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                    .addComponent(lengthcutLabel)
                    .addComponent(lengthcutField, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                .addContainerGap(154, Short.MAX_VALUE))
        );

        startcutLabel.setText(org.openide.util.NbBundle.getMessage(CutterPanel.class, "CutterPanel.startcutLabel.text")); // NOI18N

        // This bundle text is replaced by the constructor with startPosition as soon as
        // initComponents returns.
        startcutField.setText(org.openide.util.NbBundle.getMessage(CutterPanel.class, "CutterPanel.startcutField.text")); // NOI18N

        lengthcutLabel.setText(org.openide.util.NbBundle.getMessage(CutterPanel.class, "CutterPanel.lengthcutLabel.text")); // NOI18N

        // Likewise replaced by the constructor with cutLength.
        lengthcutField.setText(org.openide.util.NbBundle.getMessage(CutterPanel.class, "CutterPanel.lengthcutField.text")); // NOI18N

        // Adding both buttons to the group is what lets selecting one deselect the other.
        buttonGroup1.add(modestartButton);
        modestartButton.setLabel(org.openide.util.NbBundle.getMessage(CutterPanel.class, "CutterPanel.modestartButton.label")); // NOI18N

        modeLabel.setText(org.openide.util.NbBundle.getMessage(CutterPanel.class, "CutterPanel.modeLabel.text")); // NOI18N

        buttonGroup1.add(modeendButton);
        modeendButton.setLabel(org.openide.util.NbBundle.getMessage(CutterPanel.class, "CutterPanel.modeendButton.label")); // NOI18N

        positionLabel.setText(org.openide.util.NbBundle.getMessage(CutterPanel.class, "CutterPanel.positionLabel.text")); // NOI18N
    }//GEN-END:initComponents
    
    /** Marks the settings as changed when a mode button is chosen. */
    public void actionPerformed(final ActionEvent event) {
        // Called by either radio button, because the constructor registers this panel as their
        // listener.
        changed = true;
    }
        
    // Variables declaration - do not modify//GEN-BEGIN:variables
    private javax.swing.ButtonGroup buttonGroup1;
    private javax.swing.JSeparator jSeparator1;
    private javax.swing.JTextField lengthcutField;
    private javax.swing.JLabel lengthcutLabel;
    private javax.swing.JLabel modeLabel;
    private javax.swing.JRadioButton modeendButton;
    private javax.swing.JRadioButton modestartButton;
    private javax.swing.JLabel positionLabel;
    private javax.swing.JTextField startcutField;
    private javax.swing.JLabel startcutLabel;
    // End of variables declaration//GEN-END:variables
    
}
