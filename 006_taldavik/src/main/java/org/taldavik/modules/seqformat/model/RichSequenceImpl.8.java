package org.taldavik.modules.seqformat.model;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.logging.Level;
import java.util.logging.Logger;
import org.mellavio.modules.biocore.sequences.SelectionSequence;
import org.biojava.bio.Annotatable;
import org.biojava.ontology.Term;
import org.biojava.utils.AbstractChangeable;
import org.biojava.utils.ChangeEvent;
import org.biojava.utils.ChangeListener;
import org.biojava.utils.ChangeSupport;
import org.biojava.utils.ChangeType;
import org.biojava.utils.ChangeVetoException;
import org.biojavax.Note;
import org.biojavax.RichAnnotation;
import org.biojavax.RichObjectFactory;
import org.biojavax.SimpleNote;
import org.biojavax.bio.BioEntry;
import org.biojavax.bio.BioEntryRelationship;
import org.biojavax.bio.seq.RichSequence;
import org.biojavax.ontology.ComparableTerm;
import org.taldavik.ibe.seqcore.sequences.AtomicModifiable;
import org.taldavik.ibe.seqcore.sequences.Colorable;
import org.taldavik.ibe.seqcore.sequences.ExtraFeatureHolder;
import org.taldavik.ibe.seqcore.sequences.Locatable;
import org.taldavik.ibe.seqcore.sequences.Orderable;
import org.taldavik.ibe.seqcore.sequences.Originable;
import org.taldavik.ibe.seqcore.sequences.Translatable;
import org.taldavik.modules.seqcore.sequences.SequenceSelector;
import org.taldavik.modules.seqcore.sequences.features.FeatureSelector;
import org.taldavik.modules.seqformat.Util;
import org.openide.util.NbBundle;

final class RichSequenceImpl 
				extends AbstractChangeable 
				implements SelectionSequence, BioEntry, RichSequence, AtomicModifiable,
				Colorable, ExtraFeatureHolder, Locatable, Orderable, Originable, 
				Translatable, SequenceSelector, FeatureSelector  {
    
        private static final Logger logger;
        private RichSeqElementImpl seqElement;
        private boolean modified = false;
        
        private ChangeHandler listener;

        private Set<BioEntryRelationship> relationships;     
        
	private int depth = 0;
      
        /**
         * Note annotation of the sequence; every change locks the owning sequence.
         */
        final class AnnotationHolder extends AbstractChangeable implements RichAnnotation {
                private NoteChangeListener listener;
                private final Object lock = new Object();
                private Set<Note> notes;
        
                public AnnotationHolder() {
                        this.notes = new TreeSet<Note>();
                        listener = new NoteChangeListener();
                }
        
                public final void clear() throws ChangeVetoException{
			// The write lock is taken before anything else and released in finally, so an
			// exception cannot leave it held.
			Object changed = writeLock();
                        try {
                                if (isCreating()) {
                                        throw new UnsupportedOperationException("Unsupported Operation during sequence creation, set directly indeed");
                                }
                                // Suspension is switched off for the bulk change. It is switched
                                // back on in finally, even when a removal is vetoed or throws.
                                setSuspended(false);
                                // Iterate over a copy, because removeNote removes from notes while
                                // the loop runs.
                                for (Object n: new ArrayList(notes)) {
                                        removeNote((Note)n);
                                }
                        } finally {
                                setSuspended(true);
                                releaseWriteLock(changed);
                        }
                }
                
                /**
                 * {@inheritDoc}
                 */
                @Override
                public final void removeNote(Note note) throws ChangeVetoException {
                        if (note == null) {
                                // With assertions enabled a null note fails here. With them
                                // disabled the call silently does nothing.
                                assert(false): NbBundle.getMessage(RichSequenceImpl.class, "LBL_notenull");
                                return;
                        }
			Object changed = writeLock();
                        try {
                                if (isCreating()) {
                                        throw new UnsupportedOperationException("Unsupported Operation during sequence creation, set directly indeed");
                                }
                                // Removing a note that is not present is a no-op. It fires no
                                // event and does not mark the sequence modified.
                                if (!this.contains(note)) return;
                                if (hasListeners(Annotatable.ANNOTATION)) {
                                        ChangeEvent ce = new ChangeEvent(this, Annotatable.ANNOTATION, null, note);
                                        ChangeSupport cs = getChangeSupport(Annotatable.ANNOTATION);
                                        // The pre-event, the removal and the post-event all happen
                                        // while holding the change support. Listeners therefore
                                        // see them as one step.
                                        synchronized(cs) {
                                                cs.firePreChangeEvent(ce);
                                                this.notes.remove(note);
                                                cs.firePostChangeEvent(ce);
                                        }
                                } else {
                                        this.notes.remove(note);
                                }
                                // Detach the listeners, so later edits to the removed note no
                                // longer rebuild this set.
                                removeNoteListeners(note);
                                note.removeChangeListener(this.listener, Note.RANK);
                                note.removeChangeListener(this.listener, Note.TERM);
                                note.removeChangeListener(this.listener, Note.VALUE);
                                logger.log(Level.FINE, "Note removed: {0}", note.toString());
                                setModified(true);
                        } finally {
                                releaseWriteLock(changed);
                        }
                }
                
                /**
                 * {@inheritDoc}
                 */
                @Override
                public final void addNote(Note note) throws ChangeVetoException {
                        if (note == null) {
                                assert(false): NbBundle.getMessage(RichSequenceImpl.class, "LBL_notenull");
                                return;
                        }
			Object changed = writeLock();
                        try {
                                if (isCreating()) {
                                        throw new UnsupportedOperationException("Unsupported Operation during sequence creation, set directly indeed");
                                }
                                // A note equal to one already held is ignored. It fires no event
                                // and does not change the modified state.
                                if (this.contains(note)) return;
                                if (hasListeners(Annotatable.ANNOTATION)) {
                                        ChangeEvent ce = new ChangeEvent(this, Annotatable.ANNOTATION, note, null);
                                        ChangeSupport cs = getChangeSupport(Annotatable.ANNOTATION);
                                        synchronized(cs) {
                                                cs.firePreChangeEvent(ce);
                                                this.notes.add(note);
                                                cs.firePostChangeEvent(ce);
                                        }
                                } else {
                                        this.notes.add(note);
                                }
                                // Each held note is observed for RANK, TERM and VALUE changes, so
                                // in-place edits reach NoteChangeListener.
                                addNoteListeners(note);
                                note.addChangeListener(this.listener, Note.RANK);
                                note.addChangeListener(this.listener, Note.TERM);
                                note.addChangeListener(this.listener, Note.VALUE);
                                logger.log(Level.FINE, "Note added: {0}", note.toString());
                                setModified(true);
                        } finally {
                                releaseWriteLock(changed);
                        }
                }
                
                /**
                 * {@inheritDoc}
                 */
                @Override
                public final Note getNote(Note note) throws NoSuchElementException {
                        if (note == null) {
                                assert(false): NbBundle.getMessage(RichSequenceImpl.class, "LBL_notenull");
                                return null;
                        }
                        Iterator i = this.notes.iterator();
                        while (i.hasNext()) {
                                Note n = (Note)i.next();
                                if (note.equals(n)) return n;
                        }
                        throw new NoSuchElementException("No such property: "+ note.getTerm()+ ", rank "+ note.getRank());
                }
                
                /**
                 * {@inheritDoc}
                 */
                @Override
                public final boolean contains(Note note) {
                        return this.notes.contains(note);
                }
                
                /**
                 * {@inheritDoc}
                 */
                @Override
                public final Set<Note> getNoteSet() {
                        // This is the live set, not a copy. setNoteSet also iterates it as the old
                        // side.
                        return this.notes;
                }
                
                /**
                 * {@inheritDoc}
                 */
                @Override
                public final void setNoteSet(Set<Note> notes) throws ChangeVetoException {
			Object changed = writeLock();
                        try {
                        if(isCreating()){
                                // While the sequence is being created, the given set is taken over
                                // as is. No events fire and modified is not set, but listeners are
                                // still attached to each note. This is the only mutator that works
                                // during creation; the others throw.
                                this.notes = notes;                                
                                if (!notes.isEmpty()) {
                                for (Note n: this.notes) {
                                        addNoteListeners(n);
                                        n.addChangeListener(this.listener, Note.RANK);
                                        n.addChangeListener(this.listener, Note.TERM);
                                        n.addChangeListener(this.listener, Note.VALUE);
                                }
                                }
                                return;
                        }
                        // we assume notes have sensical (and necessarily different) ranks
                        setSuspended(false);
                        Set<Note> removes = new HashSet<Note>();
                        Set<Note> adds = new HashSet<Note>();
                        Map<Note, Note> changes = new HashMap<Note, Note>();
                        // first, see if any have the same rank, are different, and record them
                        // next, see if any notes are removed
                        // then, see if any new ones are there and add them
                        Iterator oldi = this.getNoteSet().iterator();
                        // Walk the old and new sets side by side like a merge. Both iterators run
                        // in compareTo order: the new set is first copied into a TreeSet for this.
                        // Every kept or added note is renumbered with consecutive ranks from 1.
                        // Example: old {x, y} and new {y, z}, with x < y < z. x is only in the old
                        // set and goes to removes. y is in both, so it goes to changes with rank
                        // 1. z is only in the new set, so it goes to adds with rank 2.
                        TreeSet s = Util.getTreeSetFromSet(notes);
                        Iterator newi = s.iterator();
                        boolean oldn = true;
                        boolean newn = true;
                        Note oldnote = null;
                        Note newnote = null;
                        int rank = 1;
                        while (true) {
                                if (oldn) {
                                        if (oldi.hasNext()) oldnote = (Note)oldi.next();
                                        else break;
                                        oldn=false;
                                }
                                if (newn) {
                                        if (newi.hasNext()) newnote = (Note)newi.next();
                                        else break;
                                        newn=false;
                                }
                                int cmp = oldnote.compareTo(newnote);
                                if (cmp < 0) {
                                        // the old note should be removed, it is not in the new set
                                        removes.add(oldnote);
                                        oldn = true;
                                } else if (cmp > 0) {
                                        // the new note should be added, it is not in the old set
                                        adds.add(newnote);
                                        if (newnote.getRank()!=rank)  newnote.setRank(rank);
                                        rank++;
                                        newn = true;
                                } else {
                                        // the old note is the same as the new note, but might need to be updated
                                        if (oldnote.getRank() != rank) newnote.setRank(rank);
                                        changes.put(oldnote, newnote);
                                        rank++;
                                        oldn = true;
                                        newn = true;
                                }
                        }
                        // The loop stops as soon as either iterator runs out. An old note already
                        // read but not yet matched is still pending, so it is removed here.
                        if (!oldn) removes.add(oldnote);
                        while (oldi.hasNext()) {
                                removes.add((Note)oldi.next());
                        }
                        // The same holds for a pending new note. It is added and ranked next, so
                        // the ranks stay consecutive.
                        if (!newn) {
                                adds.add(newnote);
                                if (newnote.getRank()!=rank)  newnote.setRank(rank);
                                rank++;
                        }
                        while (newi.hasNext()) {
                                Note n = (Note)newi.next();
                                adds.add(n);
                                if (n.getRank()!=rank) n.setRank(rank);
                                rank++;
                        }
			// Removals run before value changes, and changes run before additions. This keeps the
			// contains checks in removeNote and addNote seeing the intended set.
			if(!removes.isEmpty())
                        for (Note r: removes) this.removeNote(r);
			if(!changes.isEmpty())
                        for (Note c: changes.keySet()) {
                                Note n = changes.get(c);
                                String ov = c.getValue();
                                String nv = n.getValue();
                                if ((ov == null && nv != null) || ov != null && !ov.equals(nv)) {
                                        c.setValue(n.getValue());
                                        logger.log(Level.FINE, "Note changed from: {0} to: {1}", new Object[]{ov, nv});
                                        setModified(true);
                                }
                                c.setRank(n.getRank());
                        }
			if(!adds.isEmpty())
                        for (Note a: adds) this.addNote(a);
                        // Every kept or added note used up exactly one rank, so the final size
                        // must be the last rank used. With the example above that is 2, since rank
                        // ends at 3.
                        assert this.notes.size() == rank-1 : "Error counting notes";
                        } finally {
                                setSuspended(true);
                                releaseWriteLock(changed);
                        }
                }
                
                /**
                 * {@inheritDoc}
                 */
                @Override
                public final Note[] getProperties(Object term) {
                        ComparableTerm t;
                        if (term instanceof Term) {
                                t = RichObjectFactory.getDefaultOntology().getOrImportTerm((Term)term);
                        } else {
                                t = RichObjectFactory.getDefaultOntology().getOrCreateTerm(term.toString());
                        }
                        LinkedList<Note> l = new LinkedList<Note>();
                        // Only notes whose term equals the resolved term are kept. They are
                        // returned sorted, and the array is empty when none match.
                        for (Note n: this.notes) {
                                if (n.getTerm().equals(t)) l.add(n);
                        }
                        // sort them
                        Collections.sort(l);
                        Note[] notes = new Note[l.size()];
                        l.toArray(notes);
                        return notes;
                }
                
                /**
                 * {@inheritDoc}
                 */
                @Override
                public final Object getProperty(Object term) throws NoSuchElementException {
                        ComparableTerm t;
                        if (term instanceof Term) {
                                t = RichObjectFactory.getDefaultOntology().getOrImportTerm((Term)term);
                        } else {
                                t = RichObjectFactory.getDefaultOntology().getOrCreateTerm(term.toString());
                        }
                        for (Note n: this.notes) {
                                // Only the value of the first matching note in set order is
                                // returned, even if several notes share the term.
                                if (n.getTerm().equals(t)) return n.getValue();
                        }
                        throw new NoSuchElementException(NbBundle.getMessage(RichSequenceImpl.class, "LBL_noproperty") + t);
                }
                
                /**
                 * {@inheritDoc}
                 */
                @Override
                public final void setProperty(Object term, Object value) throws IllegalArgumentException, ChangeVetoException {
                        if (term == null) {
                                assert(false): NbBundle.getMessage(RichSequenceImpl.class, "LBL_propertynull");
                                return;
                        }
                        ComparableTerm t;
                        if (term instanceof Term) {
                                t = RichObjectFactory.getDefaultOntology().getOrImportTerm((Term)term);
                        } else {
                                t = RichObjectFactory.getDefaultOntology().getOrCreateTerm(term.toString());
                        }
                        // The new note starts with rank 0. A null value stays null and is not
                        // turned into the string "null".
                        Note note = new SimpleNote(t, (String) ((value==null) ? value : value.toString()), 0);
                        this.addNote(note);
                }
                
                /**
                 * {@inheritDoc}
                 */
                @Override
                public final void removeProperty(Object term) throws NoSuchElementException, ChangeVetoException {
                        ComparableTerm t;
                        if (term instanceof Term) {
                                t = RichObjectFactory.getDefaultOntology().getOrImportTerm((Term)term);
                        } else {
                                t = RichObjectFactory.getDefaultOntology().getOrCreateTerm(term.toString());
                        }
                        // Iterate over a copy, since removeNote changes the set. Only the first
                        // note with the term is removed.
                        for (Note n: new ArrayList<Note>(this.notes)) {
                                if (n.getTerm().equals(t)) {
                                        this.removeNote(n);
                                        return;
                                }
                        }
                        throw new NoSuchElementException(NbBundle.getMessage(RichSequenceImpl.class, "LBL_noproperty") + t);
                }
                
                /**
                 * {@inheritDoc}
                 */
                @Override
                public final boolean containsProperty(Object term) {
                        ComparableTerm t;
                        if (term instanceof Term) {
                                t = RichObjectFactory.getDefaultOntology().getOrImportTerm((Term)term);
                        } else {
                                t = RichObjectFactory.getDefaultOntology().getOrCreateTerm(term.toString());
                        }
                        for (Note n : this.notes) {
                                if (n.getTerm().equals(t)) return true;
                        }
                        return false;
                }
                
                /**
                 * {@inheritDoc}
                 */
                @Override
                public final Set keys() {
                        return this.asMap().keySet();
                }
                
                /**
                 * {@inheritDoc}
                 */
                @Override
                public final Map asMap() {
                        // There is one entry per term. When notes share a term, the later one in
                        // set order overwrites the earlier value.
                        Map<ComparableTerm, String> m = new TreeMap<ComparableTerm, String>();
                        for (Note n : this.notes) {
                                ComparableTerm t = n.getTerm();
                                m.put(t, n.getValue());
                        }
                        return m;
                }
                /**
                 * Rebuilds the note set when a note's term or rank changes.
                 */
                final class NoteChangeListener implements ChangeListener {
                        
                        private AnnotationHolder annotation;
                        
                        private NoteChangeListener() {
                                // Keeps a reference to the enclosing holder, so postChange can
                                // replace that holder's note set.
                                this.annotation = RichSequenceImpl.AnnotationHolder.this;
                        }
                        
                        /**
                         * {@inheritDoc}
                         */
                        @Override
                        public final void preChange(ChangeEvent ce) throws ChangeVetoException {
                        }
                        
                        /**
                         * {@inheritDoc}
                         */
                        @Override
                        public final void postChange(ChangeEvent ce) {
                                // if a note has had its term changed, or if
                                // a note's ranking has changed (and it hadn't been modified yet)
                                // we need to rebuild our collection.
                                ChangeType ct = ce.getType();
                                // && binds tighter than ||. So a TERM change always triggers the
                                // rebuild, and a RANK change triggers it only while the sequence
                                // is not yet modified.
                                if (ct == Note.TERM || ct == Note.RANK && !RichSequenceImpl.this.modified) {
                                        synchronized (this.annotation.lock) {
                                                // the act of recreating the set will cause it to be rebuilt and checked
                                                this.annotation.notes = new TreeSet<Note>(this.annotation.notes);
                                        }
                                }
                        }
                }
        }

}
