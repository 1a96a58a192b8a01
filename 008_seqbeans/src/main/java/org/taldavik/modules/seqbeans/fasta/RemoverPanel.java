/*
 * Modal dialog panel that asks for a regular expression and returns a SequenceRemover built from
 * it when OK is pressed with a valid, non-empty expression. showRemoverCustomizer creates a fresh
 * panel and runs createModifier, which shows the dialog and validates the input. The last accepted
 * expression is kept in a static field and placed in the text field of the next panel.
 */
package org.taldavik.modules.seqbeans.fasta;

import java.awt.BorderLayout;
import java.awt.Toolkit;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import javax.swing.GroupLayout;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.LayoutStyle;
import javax.swing.border.EmptyBorder;

import org.taldavik.modules.seqbeans.sequences.ElementModifier;
import org.openide.DialogDescriptor;
import org.openide.DialogDisplayer;
import org.openide.NotifyDescriptor;
import org.openide.util.NbBundle;

public class RemoverPanel extends JPanel {
    /**
     * Shared by every panel and updated only after an expression passes both checks. It starts
     * empty, so the first panel shows an empty field.
     */
    private static String lastRegex = "";
    private String regex;

	/** Creates new form RemoverPanel */
	public RemoverPanel() {
        regexLabel = new JLabel();
        regexField = new JTextField();
        exempleLabel = new JLabel();

        regexLabel.setText(NbBundle.getMessage(RemoverPanel.class, "RemoverPanel.regexLabel.text")); // NOI18N

        regexField.setText(NbBundle.getMessage(RemoverPanel.class, "RemoverPanel.regexField.text")); // NOI18N

        exempleLabel.setText(NbBundle.getMessage(RemoverPanel.class, "RemoverPanel.exempleLabel.text")); // NOI18N

        GroupLayout layout = new GroupLayout(this);
        this.setLayout(layout);
        layout.setHorizontalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                    .addComponent(regexLabel)
                    .addComponent(regexField, GroupLayout.Alignment.TRAILING, GroupLayout.DEFAULT_SIZE, 380, Short.MAX_VALUE)
                    .addComponent(exempleLabel, GroupLayout.DEFAULT_SIZE, 380, Short.MAX_VALUE))
                .addContainerGap())
        );
        layout.setVerticalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addComponent(regexLabel)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(regexField, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
                .addComponent(exempleLabel)
                .addContainerGap(GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
        );

        // This runs after the bundle text was set, so the field shows the last accepted expression
        // rather than the bundle default.
        regexField.setText(lastRegex);
	}

    /**
     * Returns null on cancel, on an empty expression or on a syntax error.
     */
    public static ElementModifier showRemoverCustomizer() {
        return new RemoverPanel().createModifier();
    }

    private ElementModifier createModifier() {
        JPanel panel;
        // The container panel
        (panel = new JPanel(new BorderLayout())).setBorder(new EmptyBorder(12, 12, 0, 12));
        // The panel sits inside a container with a 12-pixel empty border on the top, left and
        // right.
        panel.add(this);

        // The dialog description
        DialogDescriptor dd;
        (dd = new DialogDescriptor(panel, NbBundle.getMessage(RemoverPanel.class, "TITLE_remover"))).setModal(true);
        // the buttons
        JButton ok;
        (ok = new JButton(NbBundle.getMessage(HeaderCustomizerPanel.class, "BUTTON_OK"))).setDefaultCapable(true);
        dd.setOptions(new Object[]{ok, NotifyDescriptor.CANCEL_OPTION});
        dd.setClosingOptions(new Object[]{ok, NotifyDescriptor.CANCEL_OPTION});
        // Shows it an gets the result.
        if (DialogDisplayer.getDefault().notify(dd) == ok) {
            try {
                regex = regexField.getText();
                // Compiling only checks the syntax. An unbalanced bracket such as "[ab" throws
                // PatternSyntaxException, which beeps and returns null.
                Pattern.compile(regex);
                // The empty string compiles without error, so it needs this separate check.
                if (regex.length() == 0) {
                    Toolkit.getDefaultToolkit().beep();
                    return null;
                }
            } catch (PatternSyntaxException ex) {
                Toolkit.getDefaultToolkit().beep();
                return null;
            }

            // Only a valid, non-empty expression replaces the remembered one, so a rejected entry
            // is forgotten.
            lastRegex = regex;
            return new SequenceRemover(lastRegex);
        }
        return null;
    }

     // Variables declaration - do not modify
    private JLabel exempleLabel;
    private JTextField regexField;
    private JLabel regexLabel;
}
