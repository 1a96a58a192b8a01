/*
 * An abstract base for panels that each edit one feature type of a sequence; it holds the parent
 * sequence and, when an existing feature is being edited, that feature. createFeatureTemplate
 * assembles a RichFeature.Template. It copies the feature's notes into a new annotation and sets
 * the source, type and location. It then lets the subclass add its own notes through
 * addFeatuteSpecificNotes, sets the gene, label and note values, and merges one optional database
 * cross-reference into the feature's existing ones. Subclasses supply the feature key, which names
 * both the type term and the tab title.
 */
package org.taldavik.modules.seqcore.sequences.features.ui;

import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import javax.swing.JPanel;

import org.mellavio.modules.biocore.sequences.AnnotationUtil;
import org.mellavio.modules.biocore.sequences.FeatureUtil;
import org.mellavio.modules.biocore.sequences.NoteUtil;
import org.biojavax.CrossRef;
import org.biojavax.Note;
import org.biojavax.RankedCrossRef;
import org.biojavax.RichAnnotation;
import org.biojavax.RichObjectFactory;
import org.biojavax.SimpleCrossRef;
import org.biojavax.SimpleNote;
import org.biojavax.SimpleRankedCrossRef;
import org.biojavax.SimpleRichAnnotation;
import org.biojavax.bio.seq.RichFeature;
import org.biojavax.bio.seq.RichFeatureRelationship;
import org.biojavax.bio.seq.RichLocation;
import org.biojavax.bio.seq.RichSequence;
import org.taldavik.modules.seqcore.sequences.SeqUtilities;
import org.taldavik.modules.seqcore.sequences.features.FeatureUtilities;

abstract class FeatureTab extends JPanel {

    private RichSequence parent;
    private RichFeature feature;

    /**
     * Because this constructor is private, subclasses must go through the constructor that takes a
     * sequence and a feature.
     */
    private FeatureTab() {
    }

    public FeatureTab(RichSequence parent, RichFeature feature) {
        // The feature must belong to parent, which is checked only when assertions are enabled; a
        // null feature means a new one is being created.
        assert feature == null || feature.getParent() == parent;
        this.parent = parent;
        this.feature = feature;
    }

    public RichSequence getSequence() {
        return this.parent;
    }

    public RichFeature getFeature() {
        return feature;
    }

    public abstract String getFeatureKey();

    protected String getTabTitle() {
        return FeatureUtilities.getFeatureKeyBundle(getFeatureKey());
    }

    /**
     * This is called after the copied notes are in annotation and before gene, label and note are
     * set. A subclass can therefore read or replace copied notes, but the first gene, label or
     * note entry it writes is then overwritten.
     */
    protected abstract void addFeatuteSpecificNotes(
            final RichAnnotation annotation, final RichLocation location);

    public RichFeature.Template createFeatureTemplate(final RichLocation location,
            String geneName, final String dbxref, String label,
            String note) {
        RichFeature.Template template = new RichFeature.Template();

        // The notes of an existing feature pass through NoteUtil.cloneNote into a fresh annotation
        // that the template receives; a new feature starts with no notes.
        RichAnnotation an = (feature == null) ? new SimpleRichAnnotation() : feature.getRichAnnotation();
        final Set<Note> notes = an.getNoteSet();
        SimpleRichAnnotation annotation = new SimpleRichAnnotation();
        for (Note m : notes) {
            annotation.addNote(NoteUtil.cloneNote(m));
        }
        template.annotation = annotation;

        template.sourceTerm = SeqUtilities.getTaldavikTerm();

        // The type term is looked up by feature key in the default ontology and created there if
        // absent.
        template.typeTerm = RichObjectFactory.getDefaultOntology().getOrCreateTerm(this.getFeatureKey());

        template.location = location;
        template.featureRelationshipSet = new TreeSet<RichFeatureRelationship>();

        addFeatuteSpecificNotes(annotation, location);

        // After the three blocks below, gene, label and note are always present. A null value
        // becomes an empty string, and the first existing note of that name gets the value. If
        // none exists, a note is added with a rank one past the current note count, so four notes
        // give rank 5.
        if (geneName == null) {
            geneName = "";
        }
        final List<Note> genes = AnnotationUtil.getNotes(annotation, "gene");
        if (!genes.isEmpty()) {
            final Note gene = genes.get(0);
            gene.setValue(geneName);
        } else {
            final int i = annotation.getNoteSet().size();
            annotation.addNote(new SimpleNote(FeatureUtil.getTerm("gene"), geneName, i + 1));
        }


        if (label == null) {
            label = "";
        }
        final List<Note> labels = AnnotationUtil.getNotes(annotation, "label");
        if (!labels.isEmpty()) {
            final Note l = labels.get(0);
            l.setValue(label);
        } else {
            final int i = annotation.getNoteSet().size();
            annotation.addNote(new SimpleNote(FeatureUtil.getTerm("label"), label, i + 1));
        }

        if (note == null) {
            note = "";
        }
        final List<Note> notesNote = AnnotationUtil.getNotes(annotation, "note");
        if (!notesNote.isEmpty()) {
            final Note l = notesNote.get(0);
            l.setValue(note);
        } else {
            final int i = annotation.getNoteSet().size();
            annotation.addNote(new SimpleNote(FeatureUtil.getTerm("note"), note, i + 1));
        }

        Set<RankedCrossRef> refs = new TreeSet<RankedCrossRef>();
        int i = 1;
        String dbxrefValue = null;
        String dbxrefName = null;
        if (dbxref != null) {
            // Only a value with exactly one colon is used: "GI:123" gives name GI and value 123,
            // while "a:b:c" or a value without a colon adds no cross-reference.
            String[] dbSplit = dbxref.split(":");
            if (dbSplit.length == 2) {
                dbxrefValue = dbSplit[1];
                dbxrefName = dbSplit[0];
            }
        }
        if (feature != null) {
            Set<RankedCrossRef> set = feature.getRankedCrossRefs();
            // Existing references are kept. The first one whose database name matches is replaced
            // by the new value at rank i, its 1-based position in iteration. The name is then
            // cleared so that later matches stay unchanged.
            for (RankedCrossRef r : set) {
                RankedCrossRef ref = (RankedCrossRef) r;
                final CrossRef crossRef = ref.getCrossRef();
                if (dbxrefName != null) {
                    if (crossRef.getDbname().equals(dbxrefName)) {
                        CrossRef dbXref = new SimpleCrossRef(dbxrefName, dbxrefValue, 0);
                        ref = new SimpleRankedCrossRef(dbXref, i);
                        dbxrefValue = null;
                        dbxrefName = null;
                    }
                }
                refs.add(ref);
                i += 1;
            }
        }
        // If nothing matched, the new reference is appended with the next rank: rank 3 after two
        // existing references, or rank 1 for a new feature.
        if (dbxrefName != null) {
            CrossRef dbXref = new SimpleCrossRef(dbxrefName, dbxrefValue, 0);
            refs.add(new SimpleRankedCrossRef(dbXref, i));
        }
        template.rankedCrossRefs = refs;

        return template;
    }
}
