/*
 * Swing panel for editing the properties of a nucleotide feature, either an existing RichFeature
 * or a new one laid over a selection of a sequence. Each constructor records the parent sequence
 * and its circular length, builds the form, then loadTabs creates type-specific FeatureTab panels
 * by reflection before the shared fields are filled. The location text is re-parsed on every key
 * release and on Enter, which shows or hides the error label and keeps the strand checkbox in
 * step, while toggling the checkbox rewrites the text as its complement. getFeatureTemplate parses
 * once more, lines the strand up with the checkbox and hands all field values to the selected tab.
 * For protein sequences both constructors return before any component is created.
 */
package org.taldavik.modules.seqcore.sequences.features.ui;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.Iterator;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.mellavio.modules.biocore.sequences.FeatureUtil;
import org.mellavio.modules.biocore.sequences.LocationUtil;
import org.mellavio.modules.biocore.sequences.SelectionSequence;
import org.mellavio.modules.biocore.sequences.SeqType;
import org.biojava.bio.seq.io.ParseException;
import org.biojavax.Note;
import org.biojavax.RankedCrossRef;
import org.biojavax.RichObjectFactory;
import org.biojavax.bio.seq.RichFeature;
import org.biojavax.bio.seq.RichLocation;
import org.biojavax.bio.seq.RichSequence;
import org.biojavax.bio.seq.io.GenbankLocationParser;
import org.taldavik.ibe.taldavik.dialogs.Dialogs;
import org.taldavik.modules.seqcore.sequences.features.FeatureTable;
import org.openide.util.NbBundle;

public class FeatureUI extends javax.swing.JPanel {

    private static final Logger LOG = 
            Logger.getLogger(FeatureUI.class.getName());
    /**
     * When the first cross-reference of an existing feature names this database, the database
     * field is made read-only.
     */
    private static String DATABASE_NAME = "REBASE";
    /**
     * Tab index selected at the end of loadTabs; it stays 0 for an existing feature and comes from
     * the position of the requested type in TAB_NAMES for a selection.
     */
    private int initialTabToSelect = 0;
    /**
     * Sequence passed to every tab constructor and whose length is the upper bound checked by
     * parseLocation.
     */
    private RichSequence parent;
    /**
     * Null when the panel was built from a selection; loadTabs uses it to pick which tab classes
     * to load and which constructor signature to call.
     */
    private RichFeature rf;
    /**
     * Applied to every location parsed from the text field, so typed locations get the same
     * circular length as the source location.
     */
    private int circularlength;

    /** Creates new form FeatureUI */
    public FeatureUI(RichSequence parentSequence, RichFeature f) {
        // Returning here leaves every component and field null, so no form is built for proteins.
        if (SeqType.isPROTEIN(parentSequence)) {
            return;
        }
        parent = parentSequence;
        circularlength = RichLocation.Tools.enrich(f.getLocation()).
                getCircularLength();
        rf = f;
        // initComponents must come before loadTabs, because loadTabs adds tabs to fTabs, which
        // initComponents creates.
        initComponents();

        loadTabs();

        RichLocation loc = RichLocation.Tools.enrich(f.getLocation());

        // The location is shown in GenBank location syntax, the same syntax parseLocation reads
        // back.
        locField.setText(GenbankLocationParser.writeLocation(loc));
        locError.setVisible(false);

        boolean isRC = loc.getStrand().equals(RichLocation.Strand.
                NEGATIVE_STRAND);
        rclocCheckBox.setSelected(isRC);

        Note gene;
        // If the feature has no gene note, the field keeps the text set from the resource bundle
        // in initComponents.
        if ((gene = FeatureUtil.getNote(f, "gene")) != null) {
            geneField.setText(gene.getValue());
        }

        String dbname = null;
        String accession = null;
        // Only the first cross-reference returned by the set's iterator is shown; any others are
        // not displayed.
        Set rcrs = f.getRankedCrossRefs();
        Iterator rcri = rcrs.iterator();
        if (rcri.hasNext()) {
            RankedCrossRef rcr = (RankedCrossRef) rcri.next();
            dbname = rcr.getCrossRef().getDbname();
            accession = rcr.getCrossRef().getAccession();

            if (rcr.getCrossRef().getDbname().equals(DATABASE_NAME)) {
                databaseField.setEditable(false);
            }
        }

        // Shown as database and accession joined by a colon, for example dbname REBASE with
        // accession 42 gives REBASE:42.
        if (dbname != null) {
            databaseField.setText(dbname + ":" + accession);
        }

        Note label;
        // Unlike gene and note, a missing label clears the field to an empty string.
        if ((label = FeatureUtil.getNote(f, "label")) != null) {
            labelField.setText(label.getValue());
        } else {
            labelField.setText("");
        }

        Note note;
        if ((note = FeatureUtil.getNote(f, "note")) != null) {
            noteField.setText(note.getValue());
        }
    }

    /** Creates new form FeatureUI */
    public FeatureUI(SelectionSequence s, String type) {
        if (SeqType.isPROTEIN(s)) {
            return;
        }
        // Locations are bounded by the full parent sequence, not by the selection.
        parent = s.getParent();
        circularlength = s.getSelectionLocation().getCircularLength();

        // An empty type selects CDS, which is index 0 of TAB_NAMES.
        if ("".equals(type)) {
            type = "CDS";
        }
        // A type not found in TAB_NAMES leaves j at 0; for example misc_RNA gives j = 3.
        int j = 0;
        for (int i = 0; i < TAB_NAMES.length; i++) {
            if (TAB_NAMES[i].equals(type)) {
                j = i;
                break;
            }
        }
        // Set before initComponents and loadTabs, because loadTabs reads it when it selects the
        // tab.
        initialTabToSelect = j;

        initComponents();

        loadTabs();

        // Only the location fields are filled here; gene, database, label and note keep their
        // bundle defaults.
        RichLocation loc = s.getSelectionLocation();

        locField.setText(GenbankLocationParser.writeLocation(loc));
        locError.setVisible(false);

        boolean isRC = loc.getStrand().equals(RichLocation.Strand.
                NEGATIVE_STRAND);

        rclocCheckBox.setSelected(isRC);
    }

    /**
     * Adds the FeatureTab panels to fTabs in order: one per TAB_NAMES entry for a selection, or a
     * single one matching the feature's key for an existing feature, then possibly a GenericTab,
     * and finally selects initialTabToSelect.
     */
    private void loadTabs() {
        // key stays empty for a selection and is the feature's type name otherwise.
        String key = "";
        if (rf == null) {
            key = "";
        } else {
            key = rf.getTypeTerm().getName();
        }
        
        String tabs[] = TAB_NAMES;

        if (rf != null) {

            // Whole families of keys share one tab: any signal key maps to misc_signal, any RNA
            // key to misc_RNA and any miscellaneous key to misc_feature; other keys such as CDS
            // are used unchanged.
            if (FeatureTable.isSignalKey(key)) {
                key = "misc_signal";
            } else if (FeatureTable.isRNAKey(key)) {
                key = "misc_RNA";
            } else if (FeatureTable.isMiscellaneousKey(key)) {
                key = "misc_feature";
            }
            
            // An existing feature gets at most one type-specific tab.
            tabs = new String[] {key};
        }

        int j = 0;
        ClassLoader cl = Thread.currentThread().getContextClassLoader();

        for (int i = 0; i < tabs.length; i++) {
            try {
                // The class name is built from the key, so CDS resolves to
                // org.taldavik.modules.seqcore.sequences.features.ui.CDSTab, loaded and
                // initialised through the context class loader.
                Class c = Class.forName("org.taldavik.modules.seqcore.sequences"
                        + ".features.ui." + tabs[i] + "Tab", true, cl);
                // A selection tab is built from the sequence alone; an existing-feature tab also
                // receives the feature so it can show its values.
                if (rf == null) {

                    Constructor ctr = c.getConstructor(RichSequence.class);
                    FeatureTab tab = (FeatureTab) ctr.newInstance(parent);
                    // j counts only tabs that were actually created, so the inserted indices stay
                    // contiguous even when some classes fail to load.
                    addTab(tab, j++);
                } else {

                    Constructor ctr = c.getConstructor(RichSequence.class,
                            RichFeature.class);
                    FeatureTab tab = (FeatureTab) ctr.newInstance(parent, rf);
                    addTab(tab, j++);
                }
            } catch (InstantiationException ex) {
                LOG.log(Level.FINE, "", ex);
            } catch (IllegalAccessException ex) {
                LOG.log(Level.FINE, "", ex);
            } catch (IllegalArgumentException ex) {
                LOG.log(Level.FINE, "", ex);
            } catch (InvocationTargetException ex) {
                LOG.log(Level.FINE, "", ex);
            } catch (NoSuchMethodException ex) {
                LOG.log(Level.FINE, "", ex);
            } catch (SecurityException ex) {
                LOG.log(Level.FINE, "", ex);
            } catch (ClassNotFoundException ex) {
                LOG.log(Level.FINE, "", ex);
            }
        }
        
        

        // A GenericTab is appended for every selection, for an existing feature whose key produced
        // no tab, and when the mapped key passes the signal or RNA test; with all five selection
        // tabs loaded it lands at index 5.
        if (rf == null || j == 0 || FeatureTable.isSignalKey(key)
                || FeatureTable.isRNAKey(key)) {
            addTab(new GenericTab(parent, rf), j);
        }

        // The tab at initialTabToSelect is selected. In the selection constructor
        // that index comes from TAB_NAMES, which matches the tab order only when every named tab
        // class loads.
        fTabs.setSelectedIndex(initialTabToSelect);
    }

    /**
     * Inserts the tab at position i and takes its title from the tab itself.
     */
    private void addTab(FeatureTab t, int i) {
        fTabs.add(t, i);
        fTabs.setTitleAt(i, t.getTabTitle());
    }

    /**
     * Order here fixes the tab order for a selection and the index found for a requested type; an
     * entry only appears if a class named entry + Tab exists with a constructor taking a
     * RichSequence.
     */
    public static final String[] TAB_NAMES = {
        "CDS",
        "primer_bind",
        "misc_feature",
        "misc_RNA",
        "misc_signal",};
    /** This method is called from within the constructor to
     * initialize the form.
     */
    private void initComponents() {//GEN-BEGIN:initComponents
        fTabs = new javax.swing.JTabbedPane();
        noteLabel = new javax.swing.JLabel();
        locLabel = new javax.swing.JLabel();
        locField = new javax.swing.JTextField();
        locError = new javax.swing.JLabel();
        rclocCheckBox = new javax.swing.JCheckBox();
        labelLabel = new javax.swing.JLabel();
        labelField = new javax.swing.JTextField();
        databaseField = new javax.swing.JTextField();
        geneField = new javax.swing.JTextField();
        databaseLabel = new javax.swing.JLabel();
        geneLabel = new javax.swing.JLabel();
        jScrollPane1 = new javax.swing.JScrollPane();
        noteField = new javax.swing.JTextArea();

        noteLabel.setText(org.openide.util.NbBundle.getMessage(FeatureUI.class, "FeatureUI.noteLabel.text")); // NOI18N

        locLabel.setText(org.openide.util.NbBundle.getMessage(FeatureUI.class, "FeatureUI.locLabel.text")); // NOI18N

        locField.setText(org.openide.util.NbBundle.getMessage(FeatureUI.class, "FeatureUI.locField.text")); // NOI18N
        // Enter and each key release both run the same parse, so the error label and strand
        // checkbox follow the text as it is typed.
        locField.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                locFieldActionPerformed(evt);
            }
        });
        locField.addKeyListener(new java.awt.event.KeyAdapter() {
            public void keyReleased(java.awt.event.KeyEvent evt) {
                locFieldKeyReleased(evt);
            }
        });

        // Red error text, hidden by the constructors and shown only while parseLocation rejects
        // the text.
        locError.setForeground(new java.awt.Color(255, 0, 0));
        locError.setText(org.openide.util.NbBundle.getMessage(FeatureUI.class, "FeatureUI.locError.text")); // NOI18N

        rclocCheckBox.setText(org.openide.util.NbBundle.getMessage(FeatureUI.class, "FeatureUI.rclocCheckBox.text")); // NOI18N
        rclocCheckBox.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                rclocCheckBoxActionPerformed(evt);
            }
        });

        labelLabel.setText(org.openide.util.NbBundle.getMessage(FeatureUI.class, "FeatureUI.labelLabel.text")); // NOI18N

        labelField.setText(org.openide.util.NbBundle.getMessage(FeatureUI.class, "FeatureUI.labelField.text")); // NOI18N
        // keyTyped is used so that disallowed characters can be consumed before they reach the
        // field.
        labelField.addKeyListener(new java.awt.event.KeyAdapter() {
            public void keyTyped(java.awt.event.KeyEvent evt) {
                labelFieldKeyTyped(evt);
            }
        });

        databaseField.setText(org.openide.util.NbBundle.getMessage(FeatureUI.class, "FeatureUI.databaseField.text")); // NOI18N

        geneField.setText(org.openide.util.NbBundle.getMessage(FeatureUI.class, "FeatureUI.geneField.text")); // NOI18N

        databaseLabel.setText(org.openide.util.NbBundle.getMessage(FeatureUI.class, "FeatureUI.databaseLabel.text")); // NOI18N

        geneLabel.setText(org.openide.util.NbBundle.getMessage(FeatureUI.class, "FeatureUI.geneLabel.text")); // NOI18N

        noteField.setColumns(20);
        noteField.setLineWrap(true);
        noteField.setRows(5);
        // Quote handling for the note lives in noteFieldKeyTyped, which fires before the typed
        // character is inserted.
        noteField.addKeyListener(new java.awt.event.KeyAdapter() {
            public void keyTyped(java.awt.event.KeyEvent evt) {
                noteFieldKeyTyped(evt);
            }
        });
        jScrollPane1.setViewportView(noteField);

        javax.swing.GroupLayout layout = new javax.swing.GroupLayout(this);
        this.setLayout(layout);
        layout.setHorizontalGroup(
            layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                    .addComponent(fTabs, javax.swing.GroupLayout.Alignment.TRAILING, javax.swing.GroupLayout.DEFAULT_SIZE, 357, Short.MAX_VALUE)
                    .addGroup(layout.createSequentialGroup()
                        .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                            .addComponent(locLabel)
                            .addComponent(noteLabel))
                        .addGap(18, 18, 18)
                        .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                            .addGroup(layout.createSequentialGroup()
                                .addComponent(locError)
                                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED, 43, Short.MAX_VALUE)
                                .addComponent(rclocCheckBox))
                            .addComponent(locField, javax.swing.GroupLayout.DEFAULT_SIZE, 295, Short.MAX_VALUE)
                            .addComponent(jScrollPane1, javax.swing.GroupLayout.DEFAULT_SIZE, 295, Short.MAX_VALUE)))
                    .addGroup(layout.createSequentialGroup()
                        .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                            .addComponent(labelLabel)
                            .addComponent(databaseLabel))
                        .addGap(12, 12, 12)
                        .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                            .addComponent(databaseField, javax.swing.GroupLayout.DEFAULT_SIZE, 295, Short.MAX_VALUE)
                            .addComponent(labelField, javax.swing.GroupLayout.DEFAULT_SIZE, 295, Short.MAX_VALUE)))
                    .addGroup(javax.swing.GroupLayout.Alignment.TRAILING, layout.createSequentialGroup()
                        .addComponent(geneLabel)
                        .addGap(33, 33, 33)
                        .addComponent(geneField, javax.swing.GroupLayout.DEFAULT_SIZE, 295, Short.MAX_VALUE)))
                .addContainerGap())
        );
        layout.setVerticalGroup(
            layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(javax.swing.GroupLayout.Alignment.TRAILING, layout.createSequentialGroup()
                .addContainerGap()
                .addComponent(fTabs, javax.swing.GroupLayout.DEFAULT_SIZE, 207, Short.MAX_VALUE)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.UNRELATED)
                .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                    .addComponent(geneField, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                    .addComponent(geneLabel))
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.UNRELATED)
                .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                    .addComponent(databaseField, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                    .addComponent(databaseLabel))
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.UNRELATED)
                .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                    .addComponent(labelLabel)
                    .addComponent(labelField, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE))
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.UNRELATED)
                .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                    .addComponent(noteLabel)
                    .addComponent(jScrollPane1, javax.swing.GroupLayout.PREFERRED_SIZE, 52, javax.swing.GroupLayout.PREFERRED_SIZE))
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.UNRELATED)
                .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                    .addComponent(locLabel)
                    .addComponent(locField, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE))
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.UNRELATED)
                .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                    .addComponent(locError)
                    .addComponent(rclocCheckBox))
                .addContainerGap())
        );
    }//GEN-END:initComponents

    /**
     * Blocks characters that FeatureTable does not allow, replaces any disallowed characters
     * already in the text with '_' (such as pasted ones), cuts the text to maxLabel characters,
     * and blocks further typing at the limit.
     */
    private void labelFieldKeyTyped(java.awt.event.KeyEvent evt) {//GEN-FIRST:event_labelFieldKeyTyped
        char c = evt.getKeyChar();
        if (!FeatureTable.isFeaturetablecomponentsCharacter(c)) {
            evt.consume();
        }

        // replaced avoids a setText call, and the caret move it causes, when nothing changed.
        boolean replaced = false;
        String txt = labelField.getText();
        StringBuilder sb = new StringBuilder(txt);
        for (int i = 0; i < txt.length(); i++) {
            if (!FeatureTable.isFeaturetablecomponentsCharacter(txt.charAt(i))) {
                sb.setCharAt(i, '_');
                replaced = true;
            }
        }
        if (replaced) {
            labelField.setText(sb.toString());
        }

        txt = labelField.getText();
        if (txt.length() > maxLabel) {
            labelField.setText(txt.substring(0, maxLabel));
        }
        // Selected text will be replaced by the typed key, so it is not counted: with 32
        // characters and 5 selected, 32 - 5 = 27 is below the limit and the key is accepted.
        int aux=0;
        if (labelField.getSelectedText()!=null)
            aux = labelField.getSelectedText().length();
        
        if (labelField.getText().length()-aux==maxLabel) 
            evt.consume();
    }//GEN-LAST:event_labelFieldKeyTyped
/**
 * Upper bound on label length, enforced both by truncation and by consuming keys.
 */
int maxLabel = 32;

    
    /**
     * A typed double quote becomes a doubled quote appended at the end of the text, unless the
     * text already ends with a quote. For example abc becomes abc"" while abc" lets the key
     * through at the caret. Empty text gives lastIndexOf -1, which equals length - 1, so the quote
     * is also typed normally.
     */
    private void noteFieldKeyTyped(java.awt.event.KeyEvent evt) {//GEN-FIRST:event_noteFieldKeyTyped
        char c = evt.getKeyChar();
        
        if (c == '"') {
            String txt = noteField.getText();
            if (txt.lastIndexOf('"') != txt.length() - 1) {
                txt += "\"\"";
                noteField.setText(txt);
                evt.consume();
            }
        }
    }//GEN-LAST:event_noteFieldKeyTyped

    /**
     * Runs after the checkbox has changed, so isSelected is the new state; the text is
     * complemented only when its strand disagrees with it, and unparsable text is left as it is.
     */
    private void rclocCheckBoxActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_rclocCheckBoxActionPerformed

        RichLocation l = parseLocation(locField.getText());
        if (l == null) {
            return;
        }

        if (rclocCheckBox.isSelected()) {
            if (l.getStrand().equals(RichLocation.Strand.NEGATIVE_STRAND)) {
                return;
            } else {
                l = LocationUtil.getComplementLocation(l);
                locField.setText(GenbankLocationParser.writeLocation(l));
            }
        } else {
            if (l.getStrand().equals(RichLocation.Strand.POSITIVE_STRAND)) {
                return;
            } else {
                l = LocationUtil.getComplementLocation(l);
                locField.setText(GenbankLocationParser.writeLocation(l));
            }
        }
    }//GEN-LAST:event_rclocCheckBoxActionPerformed

    /**
     * A valid location also resets the checkbox from its strand, so the two never disagree while
     * the text parses.
     */
    private void locFieldKeyReleased(java.awt.event.KeyEvent evt) {//GEN-FIRST:event_locFieldKeyReleased
        RichLocation l = parseLocation(locField.getText());
        locError.setVisible(l == null);
        if (l != null) {
            boolean isRC = l.getStrand().equals(RichLocation.Strand.
                    NEGATIVE_STRAND);
            rclocCheckBox.setSelected(isRC);
        }
    }//GEN-LAST:event_locFieldKeyReleased

    /**
     * Same check as locFieldKeyReleased, run when Enter is pressed.
     */
    private void locFieldActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_locFieldActionPerformed
        RichLocation l = parseLocation(locField.getText());
        locError.setVisible(l == null);
        if (l != null) {
            boolean isRC = l.getStrand().equals(RichLocation.Strand.
                    NEGATIVE_STRAND);
            rclocCheckBox.setSelected(isRC);
        }
    }//GEN-LAST:event_locFieldActionPerformed

    /**
     * Returns null when the text fails to parse, when the order check fails, or when the location
     * ends past the parent; for example with a parent of length 100, 90..120 has max 120 and is
     * rejected.
     */
    private RichLocation parseLocation(String s) {
        RichLocation l;

        try {
            l = GenbankLocationParser.parseLocation(
                    RichObjectFactory.getDefaultNamespace(), "", s);
        } catch (ParseException ex) {
            return null;
        }

        if (l == null) {
            return null;
        }

        // The circular length is set before the order check and the bound check so both see the
        // location as it was set up for the source sequence.
        l.setCircularLength(circularlength);

        if (!LocationUtil.verifyLocationOrder(l, true)) {
            return null;
        }

        if (l.getMax() > parent.length()) {
            return null;
        }

        return l;
    }

    /**
     * Returns null after an error dialog when the location is invalid; otherwise the selected tab
     * builds the template from the location and the text fields.
     */
    public RichFeature.Template getFeatureTemplate() {
        String label = labelField.getText();
        if (label != null && label.isEmpty()) {
            label = "";
        }

        RichLocation l = parseLocation(locField.getText());
        if (l == null) {
            Dialogs.notifyError(
                    NbBundle.getMessage(FeatureUI.class, "LBL_Error"),
                    NbBundle.getMessage(FeatureUI.class, "ERR_wrongloc"));
            return null;
        }

        // The strand sent on follows the checkbox: a positive location with the box ticked is
        // complemented, and any non-positive location with the box clear is complemented too.
        if (l.getStrand().equals(RichLocation.Strand.POSITIVE_STRAND)) {
            if (rclocCheckBox.isSelected()) {
                l = LocationUtil.getComplementLocation(l);
            }
        } else {
            if (!rclocCheckBox.isSelected()) {
                l = LocationUtil.getComplementLocation(l);
            }
        }

        // Cast assumes every component in fTabs is a FeatureTab, which holds because addTab is the
        // only way tabs are added.
        FeatureTab t = (FeatureTab) fTabs.getSelectedComponent();
        return t.createFeatureTemplate(l, geneField.getText(),
                databaseField.getText(), label, noteField.getText());
    }
    
    // Variables declaration - do not modify//GEN-BEGIN:variables
    private javax.swing.JTextField databaseField;
    private javax.swing.JLabel databaseLabel;
    /**
     * Holds the FeatureTab panels added by loadTabs; its selected component builds the template.
     */
    private javax.swing.JTabbedPane fTabs;
    private javax.swing.JTextField geneField;
    private javax.swing.JLabel geneLabel;
    private javax.swing.JScrollPane jScrollPane1;
    private javax.swing.JTextField labelField;
    private javax.swing.JLabel labelLabel;
    /**
     * Visible only while the text in locField fails parseLocation.
     */
    private javax.swing.JLabel locError;
    private javax.swing.JTextField locField;
    private javax.swing.JLabel locLabel;
    private javax.swing.JTextArea noteField;
    private javax.swing.JLabel noteLabel;
    /**
     * Ticked means the negative strand; kept in step with locField by the location handlers and
     * used by getFeatureTemplate.
     */
    private javax.swing.JCheckBox rclocCheckBox;
    // End of variables declaration//GEN-END:variables
}
