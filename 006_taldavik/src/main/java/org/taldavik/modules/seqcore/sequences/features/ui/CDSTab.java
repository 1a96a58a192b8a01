/*
 * A Swing panel for editing a CDS feature: the user picks a translation table, a reading frame
 * (codon start 1 to 3), a product and an experiment text, and these are written back as notes. The
 * constructor builds and lays out the controls and fills the table list from
 * TranslationTableEditor. When an existing feature is given, the constructor also presets the
 * controls from its transl_table, codon_start, product and experiment notes. When the base class
 * builds a feature template, it calls addFeatuteSpecificNotes. That method turns the control state
 * into notes and adds a translation note: it joins the location's blocks, trims them to whole
 * codons from the chosen frame and translates them with the selected genetic code.
 */
package org.taldavik.modules.seqcore.sequences.features.ui;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.DefaultComboBoxModel;

import org.mellavio.modules.biocore.sequences.AnnotationUtil;
import org.mellavio.modules.biocore.sequences.FeatureUtil;
import org.biojava.bio.BioException;
import org.biojava.bio.seq.DNATools;
import org.biojava.bio.seq.ProteinTools;
import org.biojava.bio.seq.RNATools;
import org.biojava.bio.seq.io.SymbolTokenization;
import org.biojava.bio.symbol.IllegalAlphabetException;
import org.biojava.bio.symbol.IllegalSymbolException;
import org.biojava.bio.symbol.Location;
import org.biojava.bio.symbol.SimpleSymbolList;
import org.biojava.bio.symbol.SymbolList;
import org.biojava.bio.symbol.SymbolListViews;
import org.biojava.utils.ChangeVetoException;
import org.biojavax.Note;
import org.biojavax.RichAnnotation;
import org.biojavax.bio.seq.RichFeature;
import org.biojavax.bio.seq.RichLocation;
import org.biojavax.bio.seq.RichSequence;
import org.taldavik.modules.seqcore.sequences.features.FeatureUtilities;
import org.taldavik.modules.seqcore.sequences.features.TranslationTableEditor;

public class CDSTab extends FeatureTab {

    private static final Logger logger = Logger.getLogger(CDSTab.class.getName());
    private String[] codes;
    private javax.swing.JComboBox codeBox;
    private javax.swing.JLabel codeLabel;
    private javax.swing.JTextField experimentField;
    private javax.swing.JLabel experimentLabel;
    private javax.swing.JRadioButton frame1Button;
    private javax.swing.JRadioButton frame2Button;
    private javax.swing.JRadioButton frame3Button;
    private javax.swing.JTextField productField;
    private javax.swing.JLabel productLabel;
    private javax.swing.ButtonGroup startGroup;
    private javax.swing.JLabel startLabel;

    /**
     * Used for a new CDS: with no feature, the controls keep the defaults set below, which are the
     * first table, frame 1 and the bundle texts.
     */
    public CDSTab(RichSequence parent) {
        this(parent, null);
    }

    /**
     * When a feature is given, it must belong to parent (asserted in FeatureTab), and its notes
     * preset the controls at the end of this constructor.
     */
    public CDSTab(RichSequence parent, RichFeature feature) {
        super(parent, feature);

        startGroup = new javax.swing.ButtonGroup();
        startLabel = new javax.swing.JLabel();
        frame1Button = new javax.swing.JRadioButton();
        frame2Button = new javax.swing.JRadioButton();
        frame3Button = new javax.swing.JRadioButton();
        codeLabel = new javax.swing.JLabel();
        codeBox = new javax.swing.JComboBox();
        productLabel = new javax.swing.JLabel();
        productField = new javax.swing.JTextField();
        experimentField = new javax.swing.JTextField();
        experimentLabel = new javax.swing.JLabel();



        startLabel.setText(org.openide.util.NbBundle.getMessage(CDSTab.class, "CDSTab.startLabel.text")); // NOI18N

        frame1Button.setText(org.openide.util.NbBundle.getMessage(CDSTab.class, "CDSTab.frame1Button.text")); // NOI18N

        frame2Button.setText(org.openide.util.NbBundle.getMessage(CDSTab.class, "CDSTab.frame2Button.text")); // NOI18N

        frame3Button.setText(org.openide.util.NbBundle.getMessage(CDSTab.class, "CDSTab.frame3Button.text")); // NOI18N

        codeLabel.setText(org.openide.util.NbBundle.getMessage(CDSTab.class, "CDSTab.codeLabel.text")); // NOI18N

        // These placeholder entries are removed before the real table names are added below.
        codeBox.setModel(new javax.swing.DefaultComboBoxModel(new String[]{"Item 1", "Item 2", "Item 3", "Item 4"}));

        productLabel.setText(org.openide.util.NbBundle.getMessage(CDSTab.class, "CDSTab.productLabel.text")); // NOI18N

        productField.setText(org.openide.util.NbBundle.getMessage(CDSTab.class, "CDSTab.productField.text")); // NOI18N

        experimentField.setText(org.openide.util.NbBundle.getMessage(CDSTab.class, "CDSTab.experimentField.text")); // NOI18N

        experimentLabel.setText(org.openide.util.NbBundle.getMessage(CDSTab.class, "CDSTab.experimentLabel.text")); // NOI18N

        javax.swing.GroupLayout layout = new javax.swing.GroupLayout(this);
        this.setLayout(layout);
        // Each of the code box, the frame buttons and the two text fields shares a row with its
        // label; the combo box and text fields stretch with the panel width up to Short.MAX_VALUE.
        layout.setHorizontalGroup(
            layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                    .addGroup(layout.createSequentialGroup()
                        .addComponent(codeLabel)
                        .addGap(52, 52, 52)
                        .addComponent(codeBox, 0, 195, Short.MAX_VALUE))
                    .addGroup(layout.createSequentialGroup()
                        .addComponent(startLabel)
                        .addGap(19, 19, 19)
                        .addComponent(frame1Button)
                        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(frame2Button)
                        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(frame3Button))
                    .addGroup(layout.createSequentialGroup()
                        .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                            .addComponent(experimentLabel)
                            .addComponent(productLabel))
                        .addGap(18, 18, 18)
                        .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                            .addComponent(experimentField, javax.swing.GroupLayout.DEFAULT_SIZE, 195, Short.MAX_VALUE)
                            .addComponent(productField, javax.swing.GroupLayout.DEFAULT_SIZE, 195, Short.MAX_VALUE))))
                .addContainerGap())
        );

        // The same four rows are stacked top to bottom, aligned on text baselines, with any spare
        // height left below the last row.
        layout.setVerticalGroup(
            layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                    .addComponent(codeLabel)
                    .addComponent(codeBox, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE))
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.UNRELATED)
                .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                    .addComponent(frame1Button)
                    .addComponent(frame2Button)
                    .addComponent(frame3Button)
                    .addComponent(startLabel))
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.UNRELATED)
                .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                    .addComponent(productField, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                    .addComponent(productLabel))
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.UNRELATED)
                .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                    .addComponent(experimentField, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                    .addComponent(experimentLabel))
                .addContainerGap(javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
        );

        // Grouping the three frame buttons makes them mutually exclusive, so
        // addFeatuteSpecificNotes sees a single selection; frame 1 is the default.
        startGroup.add(frame1Button);
        startGroup.add(frame2Button);
        startGroup.add(frame3Button);
        frame1Button.setSelected(true);

        ((DefaultComboBoxModel) codeBox.getModel()).removeAllElements();

        TranslationTableEditor.getCodeSize();
        // One combo entry is added per table key, in the key set's iteration order. The combo
        // index is what getTableNumberAtIndex and getIndexFromTableNumber convert, so the entries
        // must stay in the order those methods assume.
        Set<Integer> codeNames = TranslationTableEditor.getCodeKeys();
        for (Integer id : codeNames) {
            codeBox.addItem(TranslationTableEditor.getTable(id));
        }
        // This default selection holds unless a transl_table note below changes it.
        codeBox.setSelectedIndex(0);

        final RichFeature f = this.getFeature();
        if (this.getFeature() != null) {
            // find which transl_table note exists
            Note note = null;
            note = FeatureUtil.getNote(f, "transl_table");
            if (note != null) {
                try {
                    // A non-numeric note value throws NumberFormatException, which is an
                    // IllegalArgumentException, so it also lands in the fallback below.
                    codeBox.setSelectedIndex(TranslationTableEditor.getIndexFromTableNumber(Integer.valueOf(note.getValue())));
                } catch (IllegalArgumentException iae) {
                    // value in qualifiers is wrong
                    codeBox.setSelectedIndex(0);
                }
            }
            note = FeatureUtil.getNote(f, "codon_start");
            if (note != null) {
                int frame = Integer.valueOf(note.getValue());
                // Only 2 and 3 select the other buttons; 1, zero, negative values and values above
                // 3 all show frame 1, so codon_start 5 shows frame 1.
                if (frame <= 0 || frame > 3 || frame == 1) {
                    frame1Button.setSelected(true);
                } else if (frame == 2) {
                    frame2Button.setSelected(true);
                } else if (frame == 3) {
                    frame3Button.setSelected(true);
                }
            }
            // The product and experiment fields are only overwritten when the note exists;
            // otherwise they keep their bundle text.
            note = FeatureUtil.getNote(f, "product");
            if (note != null) {
                productField.setText(note.getValue());
            }
            note = FeatureUtil.getNote(f, "experiment");
            if (note != null) {
                experimentField.setText(note.getValue());
            }
        }
    }

    @Override
    public String getFeatureKey() {
        // This key names both the feature's type term and the tab title.
        return "CDS";
    }

    @Override
    public String getTabTitle() {
        // It performs the same lookup as the base class; the override only widens the method to
        // public.
        return FeatureUtilities.getFeatureKeyBundle(getFeatureKey());
    }

    @Override
    protected void addFeatuteSpecificNotes(
            final RichAnnotation annotation, final RichLocation location) {
        // transl_table
        int idx = codeBox.getSelectedIndex();
        // Table 1 is treated as the default and written as no note at all. A transl_table note
        // copied from the existing feature is removed, so switching back to table 1 clears it.
        final int tableNr = TranslationTableEditor.getTableNumberAtIndex(idx);
        if (tableNr != 1) {
            AnnotationUtil.addNote(annotation, "transl_table", String.valueOf(tableNr), true);
        } else if (annotation.containsProperty("transl_table")) {
            try {
                annotation.removeProperty("transl_table");
            } catch (ChangeVetoException e) {
                // If the removal is vetoed, it is only logged, and the old transl_table note
                // stays.
                logger.log(Level.INFO, null, e);
            }
        }

        // reading frame
        int frame = 1;
        // Frame 3 is taken whenever neither of the first two buttons is selected.
        if (frame1Button.isSelected()) {
            frame = 1;
        } else if (frame2Button.isSelected()) {
            frame = 2;
        } else {
            frame = 3;
        }
        // The codon_start note is written for every frame, including 1, unlike transl_table.
        AnnotationUtil.addNote(annotation, "codon_start", String.valueOf(frame), true);
        String text = productField.getText();
        // An empty field adds nothing, so a product or experiment note copied from the feature
        // keeps its old value.
        if (text != null && text.length() > 0) {
            AnnotationUtil.addNote(annotation, "product", text, true);
        }
        text = experimentField.getText();
        if (text != null && text.length() > 0) {
            AnnotationUtil.addNote(annotation, "experiment", text, true);
        }

        // calculate translation
        List symbols = new ArrayList();
        // Blocks are read in iterator order and their symbols are taken from the parent sequence
        // and appended. For example, join(1..5,10..14) yields the ten bases spliced together.
        final Iterator iterator = location.blockIterator();
        while (iterator.hasNext()) {
            Location l = (Location) iterator.next();
            symbols.addAll(l.symbols(getSequence()).toList());
        }

        boolean translate = true;
        SymbolList protein = null;
        try {
            // modulo counts the trailing bases that do not fill a codon after frame - 1 leading
            // bases are skipped. For example, 11 bases in frame 2 give (11 - 2 + 1) % 3 = 1, so
            // subList(1, 10) keeps 9 bases, which is three codons.
            int modulo = (symbols.size() - frame + 1) % 3;
            SimpleSymbolList sequence = new SimpleSymbolList(this.getSequence().getAlphabet(), symbols.subList(frame - 1, symbols.size() - modulo));
            // The DNA is transcribed to RNA because RNATools genetic codes translate RNA codons;
            // windowedSymbolList then groups every three symbols into one codon symbol.
            SymbolList transcript = DNATools.toRNA(sequence);
            SymbolList translate1 = SymbolListViews.windowedSymbolList(transcript, 3);
            protein = SymbolListViews.translate(translate1, RNATools.getGeneticCode(tableNr));
        } catch (IllegalAlphabetException e) {
            logger.log(Level.INFO, null, e);
            translate = false;
        } catch (IllegalSymbolException ise) {
            logger.log(Level.INFO, null, ise);
            translate = false;
        }
        if (translate) {
            try {
                // The protein is rendered as text through the "token" tokenization of the protein
                // alphabet with termination and stored as the translation note.
                SymbolTokenization tokenization = ProteinTools.getTAlphabet().getTokenization("token");
                AnnotationUtil.addNote(annotation, "translation", new StringBuilder(tokenization.tokenizeSymbolList(protein)).toString(), true);
            } catch (BioException e) {
                // If tokenizing fails, the translation note is left out and only logged.
                logger.log(Level.INFO, null, e);
            }
        }
    }
}
