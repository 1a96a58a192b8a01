package org.mellavio.modules.biocore.sequences;

import java.util.ArrayList;
import java.util.List;

import org.biojava.utils.ChangeVetoException;
import org.biojavax.Note;
import org.biojavax.RichAnnotation;
import org.biojavax.SimpleNote;
import org.biojava.bio.BioRuntimeException;

/**
 * Static helpers for the notes of annotations.
 */
public final class AnnotationUtil {

    private AnnotationUtil() {}

    /**
     * Adds a note with the term and value, ranked after the existing notes. With replace, the
     * value of the first note of that term is set instead, when there is one.
     */
    public static void addNote(RichAnnotation a, String term, String value, boolean replace) {
        // Without replace the list stays empty, so a new note is added even when the term already
        // has one.
        List<Note> notes = replace ? getNotes(a, term) : new ArrayList<Note>();
        try {
            if (notes.isEmpty()) {
                // Rank is the note count plus one: after 3 notes, the new one is ranked 4.
                a.addNote(new SimpleNote(FeatureUtil.getTerm(term), value, a.getNoteSet().size() + 1));
            } else {
                // Only the lowest-ranked note of the term changes. Others keep their values.
                notes.get(0).setValue(value);
            }
        } catch (ChangeVetoException e) {
            // The veto is rethrown unchecked, so callers need no catch.
            throw new BioRuntimeException(e);
        }
    }

    /** @return the notes of the term, in rank order */
    public static List<Note> getNotes(RichAnnotation a, String term) {
        List<Note> notes = new ArrayList<Note>();
        for (Object o : a.getNoteSet()) {
            Note n = (Note) o;
            // The term name must match exactly, case included.
            if (n.getTerm().getName().equals(term)) {
                notes.add(n);
            }
        }
        notes.sort((n1, n2) -> n1.getRank() - n2.getRank());
        return notes;
    }
}
