package org.mellavio.modules.biocore.sequences;

import java.util.Set;
import java.util.SortedSet;

import org.biojavax.Note;
import org.biojavax.SimpleNote;

/**
 * Static helpers for BioJava notes.
 */
public final class NoteUtil {

    private NoteUtil() {}

    /** @return a new note with the same term, value and rank */
    public static Note cloneNote(Note n) {
        return new SimpleNote(n.getTerm(), n.getValue(), n.getRank());
    }

    /**
     * @return true if the set already iterates in the natural order of the
     * notes (a sorted set without its own comparator), so it needs no copy
     * into a TreeSet
     */
    public static boolean isNoteSetOrdered(Set<Note> s) {
        // A custom comparator may order differently, so only a null comparator counts as natural
        // order.
        return s instanceof SortedSet && ((SortedSet<Note>) s).comparator() == null;
    }
}
