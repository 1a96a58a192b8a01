/*
 * Presents an options panel for sequence export, with separate DNA and protein sections. Each
 * section has an appendix text field, a single-sequence format combo box and a multiple-sequence
 * format combo box. The constructor replaces the placeholder items with the entries of
 * ExportSettings.dnaFormats and proteinFormats, so each combo box index lines up with an index
 * into its array. update() copies the values held by ExportSettings.getDefault() into the widgets
 * and clears the changed flag, and applyChanges() writes the widgets back into that same settings
 * object. Every action listener marks the panel as changed, and key listeners on both text fields
 * drop characters that cannot appear in file names.
 */
package org.taldavik.modules.seqcore.sequences.export;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;

import javax.swing.DefaultComboBoxModel;
import javax.swing.GroupLayout;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSeparator;
import javax.swing.JTextField;
import javax.swing.LayoutStyle;

import org.openide.util.NbBundle;

/**
 * Extends JPanel so the options controller can hand the instance out directly as its component;
 * its state is the widgets plus the two flags below.
 */
public class ExportCustomizer extends JPanel {
    /**
     * Set by every action listener and cleared at the end of update(); isChanged() reports it, so
     * its value is only meaningful once update() has run.
     */
    private boolean changed = false;
    /**
     * Raised for the duration of update() and lowered again at its end.
     */
    private boolean isUpdating = false;
    /**
     * Nine characters (backslash, slash, colon, asterisk, question mark, double quote, less-than,
     * greater-than and vertical bar) that consumeInvalidChar refuses; the backslash and the quote
     * are escaped in the literal.
     */
    private static String invalidFileNameChars = "\\/:*?\"<>|";

    /**
     * Builds the widgets first, because the loops below work on the combo box models that
     * initComponents installs.
     */
    public ExportCustomizer() {
        initComponents();
        // replace the placeholder items with the supported export formats
        DefaultComboBoxModel model = (DefaultComboBoxModel)DNAFormatComboBox.getModel();
        model.removeAllElements();
        // addItem on an emptied model selects the first added format, which can fire the action
        // listener and set changed before update() runs.
        for(int i = 0; i < ExportSettings.dnaFormats.length; i++)
            DNAFormatComboBox.addItem(ExportSettings.dnaFormats[i]);
        // The multiple-sequence DNA box gets the same dnaFormats list, so both DNA boxes share one
        // index space.
        model = (DefaultComboBoxModel)MultipleDNAFormatComboBox.getModel();
        model.removeAllElements();
        for(int i = 0; i < ExportSettings.dnaFormats.length; i++)
            MultipleDNAFormatComboBox.addItem(ExportSettings.dnaFormats[i]);
        // Both protein boxes are filled from proteinFormats instead, and update() and
        // applyChanges() index that array for these two boxes.
        model = (DefaultComboBoxModel)ProteinFormatComboBox.getModel();
        model.removeAllElements();
        for(int i = 0; i < ExportSettings.proteinFormats.length; i++)
            ProteinFormatComboBox.addItem(ExportSettings.proteinFormats[i]);
        model = (DefaultComboBoxModel)MultipleProteinFormatComboBox.getModel();
        model.removeAllElements();
        for(int i = 0; i < ExportSettings.proteinFormats.length; i++)
            MultipleProteinFormatComboBox.addItem(ExportSettings.proteinFormats[i]);
    }
    
    
    /**
     * Copies the panel into the shared ExportSettings instance. Both appendix texts are written
     * unconditionally, whereas each format is written only when its combo box has a selection and
     * the chosen entry differs from the stored value. The changed flag is left as it is.
     */
    void applyChanges() {
        ExportSettings settings = ExportSettings.getDefault();
        settings.setExportDNAAppendix(DNAAppendixField.getText());
        settings.setExportProteinAppendix(ProteinAppendixField.getText());
        int index;
        // getSelectedIndex returns -1 when nothing is selected, which would be out of range for
        // the array, so that case leaves the stored format alone. Example: picking the third entry
        // gives index 2, and dnaFormats[2] is stored only if the current DNA format is a different
        // string.
        if ((index = DNAFormatComboBox.getSelectedIndex()) != -1)
            if (!ExportSettings.dnaFormats[index].equals(settings.getDNAExportFormat()))
                settings.setDNAExportFormat(ExportSettings.dnaFormats[index]);
        // Same check against the multiple-sequence DNA setting, reading dnaFormats because this
        // box was filled from that array.
        if ((index = MultipleDNAFormatComboBox.getSelectedIndex()) != -1)
            if (!ExportSettings.dnaFormats[index].equals(settings.getAllDNAExportFormat()))
                settings.setAllDNAExportFormat(ExportSettings.dnaFormats[index]);
        // The protein boxes index proteinFormats; their positions correspond only to that array.
        if ((index = ProteinFormatComboBox.getSelectedIndex()) != -1)
            if (!ExportSettings.proteinFormats[index].equals(settings.getProteinExportFormat()))
                settings.setProteinExportFormat(ExportSettings.proteinFormats[index]);
        if ((index = MultipleProteinFormatComboBox.getSelectedIndex()) != -1)
            if (!ExportSettings.proteinFormats[index].equals(settings.getAllProteinExportFormat()))
                settings.setAllProteinExportFormat(ExportSettings.proteinFormats[index]);
    }

    /**
     * True once any widget has fired an action event since the last update().
     */
    boolean isChanged() {
        return changed;
    }

    /**
     * Always reports valid; the only input restriction in this panel is the keystroke filter in
     * consumeInvalidChar.
     */
    boolean isDataValid() {
        return true;
    }

    /**
     * Loads the stored settings into the widgets. Each format is found by a linear search over its
     * array with equals. When the stored value matches no entry, for example null or a name absent
     * from the array, index stays 0 and the first format is shown. That requires each array to
     * have at least one entry, since setSelectedIndex(0) on an empty combo box throws
     * IllegalArgumentException.
     */
    void update() {
        isUpdating = true;
        ExportSettings settings = ExportSettings.getDefault();
        DNAAppendixField.setText(settings.getExportDNAAppendix());
        ProteinAppendixField.setText(settings.getExportProteinAppendix());
        // equals is called on the array entry, so a null stored format simply never matches and
        // does not throw.
        String format = settings.getDNAExportFormat();
        int index = 0;
        for(int i = 0; i < ExportSettings.dnaFormats.length; i++)
            if (ExportSettings.dnaFormats[i].equals(format)) {
                // break keeps the first match if the array held the same name twice.
                index = i; break;
            }
        // Changing the selection can fire the combo box's action listener and set changed, which
        // the reset at the end of this method undoes.
        DNAFormatComboBox.setSelectedIndex(index);
        format = settings.getAllDNAExportFormat();
        index = 0;
        for(int i = 0; i < ExportSettings.dnaFormats.length; i++)
            if (ExportSettings.dnaFormats[i].equals(format)) {
                index = i; break;
            }
        MultipleDNAFormatComboBox.setSelectedIndex(index);
        format = settings.getProteinExportFormat();
        index = 0;
        for(int i = 0; i < ExportSettings.proteinFormats.length; i++)
            if (ExportSettings.proteinFormats[i].equals(format)) {
                index = i; break;
            }
        ProteinFormatComboBox.setSelectedIndex(index);
        format = settings.getAllProteinExportFormat();
        index = 0;
        for(int i = 0; i < ExportSettings.proteinFormats.length; i++)
            if (ExportSettings.proteinFormats[i].equals(format)) {
                index = i; break;
            }
        MultipleProteinFormatComboBox.setSelectedIndex(index);
        // Must come after every setSelectedIndex above, otherwise listener activity caused by
        // loading would make the panel report edits the user never made.
        changed = false;
        isUpdating = false;
    }

    /**
     * Called from keyTyped on both appendix fields; consuming the event stops the text field from
     * inserting the character. Example: typing '/' finds it at position 1 of invalidFileNameChars,
     * so indexOf returns 1, which is >= 0, and the key is dropped, while a letter gives -1 and
     * passes. Only typed keys go through here; text placed with setText, as in update(), is not
     * filtered.
     */
    private static void consumeInvalidChar(KeyEvent e) {
        char c = e.getKeyChar();
        if (invalidFileNameChars.indexOf(c) >= 0)
            e.consume();
    }    
    

    /**
     * Creates and wires every widget. Labels take their text from the NbBundle resource keyed by
     * class and field name. Both text fields get a listener that sets changed plus the character
     * filter. Each combo box gets a placeholder model, later replaced by the constructor, and a
     * listener that sets changed.
     */
    @SuppressWarnings("unchecked")
    // <editor-fold defaultstate="collapsed" desc=" Generated Code ">//GEN-BEGIN:initComponents
    private void initComponents() {

        DNAAppendixLabel = new JLabel();
        this.ProteinAppendixLabel = new JLabel();
        this.DNAAppendixField = new JTextField();
        this.ProteinAppendixField = new JTextField();
        this.DNAFormatLabel = new JLabel();
        this.DNAFormatComboBox = new JComboBox();
        this.ProteinFormatLabel = new JLabel();
        this.ProteinFormatComboBox = new JComboBox();
        this.DNAExportLabel = new JLabel();
        this.jSeparator1 = new JSeparator();
        this.ProteinExportLabel = new JLabel();
        this.jSeparator2 = new JSeparator();
        this.DNASingleLabel = new JLabel();
        this.DNAMultipleLabel = new JLabel();
        this.MultipleDNAFormatComboBox = new JComboBox();
        this.ProteinSingleLabel = new JLabel();
        this.ProteinMultipleLabel = new JLabel();
        this.MultipleProteinFormatComboBox = new JComboBox();

        this.DNAAppendixLabel.setText(NbBundle.getMessage(ExportCustomizer.class, "ExportCustomizer.DNAAppendixLabel.text")); // NOI18N

        this.ProteinAppendixLabel.setText(NbBundle.getMessage(ExportCustomizer.class, "ExportCustomizer.ProteinAppendixLabel.text")); // NOI18N

        this.DNAAppendixField.setText(NbBundle.getMessage(ExportCustomizer.class, "ExportCustomizer.DNAAppendixField.text")); // NOI18N
        // A JTextField fires action events only when Enter is pressed in it, so typing without
        // Enter does not set changed.
        this.DNAAppendixField.addActionListener(new ActionListener() {
            public final void actionPerformed(final ActionEvent evt) {
                changed = true;
            }
        });
        // Consuming the KEY_TYPED event is what keeps the character out of the field's document.
        this.DNAAppendixField.addKeyListener(new KeyAdapter() {
            public final void keyTyped(final KeyEvent evt) {
                consumeInvalidChar(evt);
            }
        });

        this.ProteinAppendixField.setText(NbBundle.getMessage(ExportCustomizer.class, "ExportCustomizer.ProteinAppendixField.text")); // NOI18N
        this.ProteinAppendixField.addActionListener(new ActionListener() {
            public final void actionPerformed(final ActionEvent evt) {
                changed = true;
            }
        });
        this.ProteinAppendixField.addKeyListener(new KeyAdapter() {
            public final void keyTyped(final KeyEvent evt) {
                consumeInvalidChar(evt);
            }
        });

        this.DNAFormatLabel.setText(NbBundle.getMessage(ExportCustomizer.class, "ExportCustomizer.DNAFormatLabel.text")); // NOI18N

        // Placeholder strings that the constructor removes before any real format is added.
        this.DNAFormatComboBox.setModel(new DefaultComboBoxModel(new String[]{ "Item 1", "Item 2", "Item 3", "Item 4"}));
        // Fires on selection changes, including those made by update() and by the constructor's
        // addItem calls.
        this.DNAFormatComboBox.addActionListener(new ActionListener() {
            public final void actionPerformed(final ActionEvent evt) {
                changed = true;
            }
        });

        this.ProteinFormatLabel.setText(NbBundle.getMessage(ExportCustomizer.class, "ExportCustomizer.ProteinFormatLabel.text")); // NOI18N

        this.ProteinFormatComboBox.setModel(new DefaultComboBoxModel(new String[]{ "Item 1", "Item 2", "Item 3", "Item 4"}));
        this.ProteinFormatComboBox.addActionListener(new ActionListener() {
            public final void actionPerformed(final ActionEvent evt) {
                changed = true;
            }
        });

        this.DNAExportLabel.setText(NbBundle.getMessage(ExportCustomizer.class, "ExportCustomizer.DNAExportLabel.text")); // NOI18N

        this.ProteinExportLabel.setText(NbBundle.getMessage(ExportCustomizer.class, "ExportCustomizer.ProteinExportLabel.text")); // NOI18N

        this.DNASingleLabel.setText(NbBundle.getMessage(ExportCustomizer.class, "ExportCustomizer.DNASingleLabel.text")); // NOI18N

        this.DNAMultipleLabel.setText(NbBundle.getMessage(ExportCustomizer.class, "ExportCustomizer.DNAMultipleLabel.text")); // NOI18N

        this.MultipleDNAFormatComboBox.setModel(new DefaultComboBoxModel(new String[]{ "Item 1", "Item 2", "Item 3", "Item 4"}));
        this.MultipleDNAFormatComboBox.addActionListener(new ActionListener() {
            public final void actionPerformed(final ActionEvent evt) {
                changed = true;
            }
        });

        this.ProteinSingleLabel.setText(NbBundle.getMessage(ExportCustomizer.class, "ExportCustomizer.ProteinSingleLabel.text")); // NOI18N

        this.ProteinMultipleLabel.setText(NbBundle.getMessage(ExportCustomizer.class, "ExportCustomizer.ProteinMultipleLabel.text")); // NOI18N

        this.MultipleProteinFormatComboBox.setModel(new DefaultComboBoxModel(new String[]{ "Item 1", "Item 2", "Item 3", "Item 4"}));
        this.MultipleProteinFormatComboBox.addActionListener(new ActionListener() {
            public final void actionPerformed(final ActionEvent evt) {
                changed = true;
            }
        });

        // The sizes below use GroupLayout constants by value: -2 is PREFERRED_SIZE, -1 is
        // DEFAULT_SIZE and 32767 is Short.MAX_VALUE. So addComponent(c, -2, 103, -2) fixes a width
        // of 103 pixels, while (0, -1, 32767) lets a component stretch.
        final GroupLayout layout=new GroupLayout(this);
        this.setLayout(layout);
        // Horizontally, the DNA and protein blocks each indent their labels by 10 pixels, then
        // place the appendix field and the single/multiple labels with their combo boxes in a
        // column to the right. Parallel groups created with resizable false give both combo boxes
        // of a pair the same width, and gaps with a maximum of 32767 absorb extra panel width.
        layout.setHorizontalGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
        .addGroup(layout.createSequentialGroup()
            .addContainerGap()
            .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                .addGroup(layout.createSequentialGroup()
                    .addComponent(this.DNAExportLabel, -2, (int)103, -2)
                    .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                    .addComponent(this.jSeparator1))
                .addGroup(layout.createSequentialGroup()
                    .addGap((int)10, (int)10, (int)10)
                    .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                        .addComponent(this.DNAAppendixLabel)
                        .addComponent(this.DNAFormatLabel))
                    .addGap((int)52, (int)52, (int)52)
                    .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                        .addComponent(this.DNAAppendixField, -2, (int)99, -2)
                        .addGroup(layout.createSequentialGroup()
                            .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                                .addComponent(this.DNASingleLabel)
                                .addComponent(this.DNAMultipleLabel, GroupLayout.Alignment.TRAILING))
                            .addGap((int)50, (int)50, (int)50)
                            .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING, false)
                                .addComponent(this.DNAFormatComboBox, (int)0, (int)99, (int)32767)
                                .addComponent(this.MultipleDNAFormatComboBox, (int)0, -1, (int)32767))))
                    .addGap(0, 0, (int)32767))
                .addGroup(layout.createSequentialGroup()
                    .addGap((int)0, (int)0, (int)0)
                    .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                        .addGroup(layout.createSequentialGroup()
                            .addGap((int)10, (int)10, (int)10)
                            .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                                .addComponent(this.ProteinAppendixLabel)
                                .addComponent(this.ProteinFormatLabel))
                            .addGap((int)44, (int)44, (int)44)
                            .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                                .addComponent(this.ProteinAppendixField, -2, (int)102, -2)
                                .addGroup(layout.createSequentialGroup()
                                    .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                                        .addComponent(this.ProteinSingleLabel)
                                        .addComponent(this.ProteinMultipleLabel))
                                    .addGap((int)59, (int)59, (int)59)
                                    .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING, false)
                                        .addComponent(this.ProteinFormatComboBox, (int)0, (int)102, (int)32767)
                                        .addComponent(this.MultipleProteinFormatComboBox, (int)0, -1, (int)32767)))))
                        .addGroup(layout.createSequentialGroup()
                            .addGap((int)86, (int)86, (int)86)
                            .addComponent(this.jSeparator2, -2, (int)452, -2))
                        .addComponent(this.ProteinExportLabel))
                    .addGap(0, 0, (int)32767)))
            .addContainerGap()));
        // Vertically the rows run DNA heading, DNA appendix and DNA single format. The DNA
        // multiple format sits beside the protein heading and separator, followed by protein
        // appendix, protein single format and protein multiple format. Baseline groups line each
        // label up with its combo box, and the final container gap of at least 67 takes leftover
        // height.
        layout.setVerticalGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
        .addGroup(layout.createSequentialGroup()
            .addContainerGap()
            .addGroup(layout.createParallelGroup(GroupLayout.Alignment.TRAILING)
                .addComponent(this.DNAExportLabel, -2, 23, -2)
                .addComponent(this.jSeparator1, -2, 11, -2))
            .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
            .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                .addComponent(this.DNAAppendixLabel)
                .addComponent(this.DNAAppendixField, -2, -1, -2))
            .addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
            .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                .addComponent(this.DNAFormatLabel)
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                    .addComponent(this.DNAFormatComboBox, -2, -1, -2)
                    .addComponent(this.DNASingleLabel)))
            .addGap((int)13, (int)13, (int)13)
            .addGroup(layout.createParallelGroup(GroupLayout.Alignment.TRAILING)
                .addComponent(this.ProteinExportLabel, -2, 23, -2)
                .addGroup(layout.createSequentialGroup()
                    .addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                        .addComponent(this.MultipleDNAFormatComboBox, -2, -1, -2)
                        .addComponent(this.DNAMultipleLabel))
                    .addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
                    .addComponent(this.jSeparator2, -2, 10, -2)))
            .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
            .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                .addGroup(layout.createSequentialGroup()
                    .addComponent(this.ProteinAppendixLabel)
                    .addGap((int)17, (int)17, (int)17)
                    .addComponent(this.ProteinFormatLabel))
                .addGroup(layout.createSequentialGroup()
                    .addComponent(this.ProteinAppendixField, -2, -1, -2)
                    .addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
                    .addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                        .addComponent(this.ProteinFormatComboBox, -2, -1, -2)
                        .addComponent(this.ProteinSingleLabel))))
            .addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
            .addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                .addComponent(this.ProteinMultipleLabel)
                .addComponent(this.MultipleProteinFormatComboBox, -2, -1, -2))
            .addContainerGap((int)67, (int)32767)));
    }// </editor-fold>//GEN-END:initComponents

    // Variables declaration - do not modify//GEN-BEGIN:variables
    private JTextField DNAAppendixField;
    private JLabel DNAAppendixLabel;
    private JLabel DNAExportLabel;
    /**
     * Item order matches ExportSettings.dnaFormats, which lets update() and applyChanges()
     * translate between selection index and format name; the same holds for
     * MultipleDNAFormatComboBox.
     */
    private JComboBox DNAFormatComboBox;
    private JLabel DNAFormatLabel;
    private JLabel DNAMultipleLabel;
    private JLabel DNASingleLabel;
    private JComboBox<String> MultipleDNAFormatComboBox;
    private JComboBox<String> MultipleProteinFormatComboBox;
    private JTextField ProteinAppendixField;
    private JLabel ProteinAppendixLabel;
    private JLabel ProteinExportLabel;
    /**
     * Item order matches ExportSettings.proteinFormats, as it does for
     * MultipleProteinFormatComboBox.
     */
    private JComboBox ProteinFormatComboBox;
    private JLabel ProteinFormatLabel;
    private JLabel ProteinMultipleLabel;
    private JLabel ProteinSingleLabel;
    /**
     * Separators beside the DNA and protein headings; they carry no state.
     */
    private JSeparator jSeparator1;
    private JSeparator jSeparator2;
    // End of variables declaration//GEN-END:variables
    
}
