/*
 * Modal dialog panel that collects a start and an end nucleotide motif, each with a toggle to keep
 * the motif itself, and turns them into a motif-extracting sequence transformer. The static
 * showMotifCustomizer builds a fresh panel and shows it through createTransformer. On OK, the
 * typed patterns are parsed as DNA and passed to SequenceCutter.MotifExtractor. The last entered
 * patterns and toggle states live in static fields, so each new panel starts from the previous
 * choice. Key filtering on both pattern fields drops typed characters outside an accepted letter
 * set.
 */
package org.taldavik.modules.seqbeans.fasta;

import java.awt.BorderLayout;
import java.awt.Toolkit;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;

import javax.swing.GroupLayout;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JSeparator;
import javax.swing.JTextField;
import javax.swing.LayoutStyle;
import javax.swing.border.EmptyBorder;

import org.biojava.bio.seq.DNATools;
import org.biojava.bio.symbol.IllegalSymbolException;
import org.biojava.bio.symbol.SymbolList;
import org.taldavik.ibe.seqcore.sequences.SeqModifier;
import org.openide.DialogDescriptor;
import org.openide.DialogDisplayer;
import org.openide.NotifyDescriptor;
import org.openide.awt.Mnemonics;
import org.openide.util.NbBundle;

public class MotifExtractorPanel extends JPanel {

	/**
	 * Shared by all panels: createTransformer writes these when OK is pressed, and the constructor
	 * reads them back at its end. They stay null until the first OK, and until then the bundle
	 * text stays in the field.
	 */
	private static String startPattern;
	private static String endPattern;
	/**
	 * Both toggles default to false, so they start unselected until a choice is saved.
	 */
	private static boolean includeStart;
	private static boolean includeEnd;

	// The customizer panel UI controller.
	public MotifExtractorPanel() {
        jLabel1 = new JLabel();
        motifLabel = new JLabel();
        startLabel = new JLabel();
        endLabel = new JLabel();
        includeLabel = new JLabel();
        includeStartButton = new JRadioButton();
        includeEndButton = new JRadioButton();
        patternLabel = new JLabel();
        startPatternField = new JTextField();
        endPatternField = new JTextField();
        jSeparator1 = new JSeparator();

        Mnemonics.setLocalizedText(jLabel1, NbBundle.getMessage(MotifExtractorPanel.class, "MotifExtractorPanel.jLabel1.text")); // NOI18N

        Mnemonics.setLocalizedText(motifLabel, NbBundle.getMessage(MotifExtractorPanel.class, "MotifExtractorPanel.motifLabel.text")); // NOI18N

        Mnemonics.setLocalizedText(startLabel, NbBundle.getMessage(MotifExtractorPanel.class, "MotifExtractorPanel.startLabel.text")); // NOI18N

        Mnemonics.setLocalizedText(endLabel, NbBundle.getMessage(MotifExtractorPanel.class, "MotifExtractorPanel.endLabel.text")); // NOI18N

        Mnemonics.setLocalizedText(includeLabel, NbBundle.getMessage(MotifExtractorPanel.class, "MotifExtractorPanel.includeLabel.text")); // NOI18N

        Mnemonics.setLocalizedText(includeStartButton, NbBundle.getMessage(MotifExtractorPanel.class, "MotifExtractorPanel.includeStartButton.text")); // NOI18N

        Mnemonics.setLocalizedText(includeEndButton, NbBundle.getMessage(MotifExtractorPanel.class, "MotifExtractorPanel.includeEndButton.text")); // NOI18N

        Mnemonics.setLocalizedText(patternLabel, NbBundle.getMessage(MotifExtractorPanel.class, "MotifExtractorPanel.patternLabel.text")); // NOI18N

        // Each typed character passes through filterKeyEvent, which consumes any key outside the
        // accepted letters so the field does not insert it. Text that reaches the field any other
        // way is checked later by DNATools.createDNA.
        startPatternField.setText(NbBundle.getMessage(MotifExtractorPanel.class, "MotifExtractorPanel.startPatternField.text")); // NOI18N
        startPatternField.addKeyListener(new KeyAdapter() {
            public final void keyTyped(KeyEvent evt) {
                filterKeyEvent(evt);
            }
        });

        endPatternField.setText(NbBundle.getMessage(MotifExtractorPanel.class, "MotifExtractorPanel.endPatternField.text")); // NOI18N
        endPatternField.addKeyListener(new KeyAdapter() {
            public final void keyTyped(KeyEvent evt) {
                filterKeyEvent(evt);
            }
        });

        // GroupLayout places three columns: the start and end labels, the include toggles, and the
        // pattern fields. The header labels sit on a row above a separator that spans them.
        GroupLayout layout = new GroupLayout(this);
        this.setLayout(layout);
        layout.setHorizontalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.TRAILING, false)
                    .addComponent(jSeparator1)
                    .addGroup(layout.createSequentialGroup()
                        .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING, false)
                            .addComponent(motifLabel, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                            .addComponent(startLabel, GroupLayout.DEFAULT_SIZE, 75, Short.MAX_VALUE)
                            .addComponent(endLabel, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                        .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                            .addComponent(includeLabel)
                            .addComponent(includeStartButton)
                            .addComponent(includeEndButton))
                        .addGap(18, 18, 18)
                        .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                            .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                                .addComponent(patternLabel, GroupLayout.PREFERRED_SIZE, 206, GroupLayout.PREFERRED_SIZE)
                                .addComponent(startPatternField, GroupLayout.Alignment.TRAILING, GroupLayout.PREFERRED_SIZE, 206, GroupLayout.PREFERRED_SIZE))
                            .addComponent(endPatternField, GroupLayout.PREFERRED_SIZE, 206, GroupLayout.PREFERRED_SIZE))
                        .addGap(0, 0, 0)))
                .addContainerGap(GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
        );
        layout.setVerticalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                    .addComponent(motifLabel)
                    .addComponent(includeLabel)
                    .addComponent(patternLabel))
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(jSeparator1, GroupLayout.PREFERRED_SIZE, 10, GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.TRAILING)
                    .addGroup(layout.createSequentialGroup()
                        .addComponent(startLabel)
                        .addGap(6, 6, 6))
                    .addComponent(includeStartButton)
                    .addComponent(startPatternField, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                .addGap(18, 18, 18)
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                    .addGroup(layout.createParallelGroup(GroupLayout.Alignment.TRAILING)
                        .addComponent(endLabel)
                        .addComponent(includeEndButton))
                    .addComponent(endPatternField, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                .addContainerGap(GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
        );

        // Saved values are applied after the bundle defaults, so they replace them.
        if (startPattern != null) {
            startPatternField.setText(startPattern);
        }
        if (endPattern != null) {
            endPatternField.setText(endPattern);
        }
        // The radio buttons act as independent toggles here; they are not put in a ButtonGroup, so
        // both can be selected at once.
        includeStartButton.setSelected(includeStart);
        includeEndButton.setSelected(includeEnd);
    }

    // Shows a dialogue with the panel
    public static SeqModifier.Transformer showMotifCustomizer() {
        // Returns null when the dialog is cancelled or a pattern does not parse, otherwise a new
        // MotifExtractor.
        return new MotifExtractorPanel().createTransformer();
    }

    // Creates the sequence transformer based on what the user selected in the panel
    private SeqModifier.Transformer createTransformer() {
        // The panel is wrapped in a container with a 12-pixel empty border on the top, left and
        // right and none at the bottom.
        JPanel panel;
        // The container panel
        (panel = new JPanel(new BorderLayout())).setBorder(new EmptyBorder(12, 12, 0, 12));
        panel.add(this);

        // The dialog description
        DialogDescriptor dd;
        (dd = new DialogDescriptor(panel, NbBundle.getMessage(CutterPanel.class, "TITLE_motifextractor"))).setModal(true);
        // the buttons
        JButton ok;
        (ok = new JButton(NbBundle.getMessage(CutterPanel.class, "BUTTON_OK"))).setDefaultCapable(true);
        // The same two buttons are set as closing options, so either one dismisses the dialog. The
        // OK button instance is then compared by identity with the value notify returns.
        dd.setOptions(new Object[]{ok, NotifyDescriptor.CANCEL_OPTION});
        dd.setClosingOptions(new Object[]{ok, NotifyDescriptor.CANCEL_OPTION});
        // Shows it an gets the result.
        if (DialogDisplayer.getDefault().notify(dd) == ok) {
            // The start motif
            SymbolList startMotif = null;

            // The raw text and toggle are saved before parsing, so even a pattern that fails to
            // parse is shown again next time.
            startPattern = startPatternField.getText();
            includeStart = includeStartButton.isSelected();
            // An empty field leaves the motif null, which makes MotifExtractor keep the start at
            // position 1.
            if (startPattern != null && !startPattern.isEmpty()) {
                try {
                    // DNATools.createDNA throws IllegalSymbolException for characters outside its
                    // DNA alphabet. The dialog then beeps and returns null before the end pattern
                    // is read or saved.
                    startMotif = DNATools.createDNA(startPattern);
                } catch (IllegalSymbolException ex) {
                    Toolkit.getDefaultToolkit().beep();
                    return null;
                }
            }

            // The end motif
            SymbolList endMotif = null;

            // The end side repeats the same save, skip-if-empty and parse steps.
            endPattern = endPatternField.getText();
            includeEnd = includeEndButton.isSelected();
            if (endPattern != null && !endPattern.isEmpty()) {
                try {
                    endMotif = DNATools.createDNA(endPattern);
                } catch (IllegalSymbolException ex) {
                    Toolkit.getDefaultToolkit().beep();
                    return null;
                }
            }

            // Extraction of the transformer.
            return new SequenceCutter.MotifExtractor(startMotif, includeStart, endMotif, includeEnd);
        }
        // Cancelling or closing the dialog any other way yields null and leaves the saved fields
        // untouched.
        return null;
    }

    /**
     * Filters a key event for the nucleotides.
     * @param event The event.
     */
    private static void filterKeyEvent(KeyEvent event) {
        // Only the letters in s, upper or lower case, are accepted. Any other typed character,
        // including digits and spaces, is consumed and never reaches the field.
        String s = "abcdghkmnrstvwyABCDGHKMNRSTVWY";
        if (s.indexOf(event.getKeyChar()) == -1) {
            event.consume();
        }
    }

    // Variables declaration - do not modify
    private JLabel endLabel;
    private JTextField endPatternField;
    private JRadioButton includeEndButton;
    private JLabel includeLabel;
    private JRadioButton includeStartButton;
    private JLabel jLabel1;
    private JSeparator jSeparator1;
    private JLabel motifLabel;
    private JLabel patternLabel;
    private JLabel startLabel;
    private JTextField startPatternField;

}
