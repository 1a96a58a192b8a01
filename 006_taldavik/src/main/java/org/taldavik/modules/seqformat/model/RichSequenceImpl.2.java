package org.taldavik.modules.seqformat.model;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;
import java.util.logging.Level;
import java.util.logging.Logger;
import org.mellavio.modules.biocore.sequences.SelectionSequence;
import org.biojava.utils.AbstractChangeable;
import org.biojava.utils.ChangeEvent;
import org.biojava.utils.ChangeSupport;
import org.biojava.utils.ChangeVetoException;
import org.biojavax.Comment;
import org.biojavax.CrossRef;
import org.biojavax.DocRef;
import org.biojavax.Note;
import org.biojavax.RankedDocRef;
import org.biojavax.RichAnnotation;
import org.biojavax.SimpleComment;
import org.biojavax.bio.BioEntry;
import org.biojavax.bio.BioEntryRelationship;
import org.biojavax.bio.seq.RichFeature;
import org.biojavax.bio.seq.RichSequence;
import org.taldavik.ibe.seqcore.sequences.AtomicModifiable;
import org.taldavik.ibe.seqcore.sequences.Colorable;
import org.taldavik.ibe.seqcore.sequences.ExtraFeatureHolder;
import org.taldavik.ibe.seqcore.sequences.Locatable;
import org.taldavik.ibe.seqcore.sequences.Orderable;
import org.taldavik.ibe.seqcore.sequences.Originable;
import org.taldavik.ibe.seqcore.sequences.Translatable;
import org.taldavik.modules.seqcore.sequences.SequenceSelector;
import org.taldavik.modules.seqcore.sequences.features.FeatureSelector;
import org.taldavik.modules.seqcore.sequences.features.FeatureUtilities;
import org.taldavik.modules.seqformat.Util;
import org.openide.util.NbBundle;

final class RichSequenceImpl extends AbstractChangeable implements SelectionSequence, BioEntry, RichSequence, AtomicModifiable,
        Colorable, ExtraFeatureHolder, Locatable, Orderable, Originable, Translatable, SequenceSelector, FeatureSelector {

    private static final Logger logger = Logger.getLogger(RichSequenceImpl.class.getName());
    private RichSeqElementImpl seqElement;
    private ChangeHandler listener;
    private Set<Comment> comments;
    private Set<RankedDocRef> docRefs;
    private Set<BioEntryRelationship> relationships;
    private int depth = 0;
    private SortedSet<RichFeature> extraFeatureSet;

    // Locks for docrefs and comments
    private final Object docRefLock = new Object();
    private final Object commentsLock = new Object();
    private final Object commentLock = new Object();

    /**
     * Replaces the ranked docrefs with refs. After creation the change is made through
     * addRankedDocRef and removeRankedDocRef so events fire. During creation the set is filled
     * directly.
     */
    final void setRankedDocRefs(Set<RankedDocRef> refs) throws ChangeVetoException {
        Object hold = writeLock();
        try {
            if (!seqElement.isCreated()) {
                // Change events stay live only for the update; the finally block suspends them
                // again on every exit, including exceptions.
                setSuspended(false);

                // grab the events
                Set<RankedDocRef> toRemove = new HashSet<>();
                Set<RankedDocRef> toAdd = new HashSet<>();
                Map<RankedDocRef, RankedDocRef> toMod = new HashMap<>();

                // now we can begin
                Iterator<RankedDocRef> ti = getRankedDocRefs().iterator();
                // sort the incoming set into a temporary set
                SortedSet<RankedDocRef> shifted = Util.getTreeSetFromSet(refs);
                Iterator<RankedDocRef> di = shifted.iterator();
                RankedDocRef t = null;
                RankedDocRef d = null;
                // tn and dn mean "fetch the next existing or incoming element on this pass". Each
                // starts true so the first pass loads one of each.
                boolean tn = true;
                boolean dn = true;
                // Ranks are handed out 1, 2, 3 ... in merged order to every kept or added entry,
                // so the result is numbered without gaps. For example, two kept refs and one new
                // ref get ranks 1, 2 and 3.
                int rank = 1;
                int i;
                while (true) {
                    if (tn) {
                        if (ti.hasNext()) {
                            t = ti.next();
                            tn = false;
                        } else break;
                    }
                    if (dn) {
                        if (di.hasNext()) {
                            d = di.next();
                            dn = false;
                        } else break;
                    }
                    // Both iterators walk sets in sorted order, so this is a merge. An existing
                    // entry that sorts lower has no incoming match and is dropped. An incoming
                    // entry that sorts lower is new. Equal entries are kept and compared field by
                    // field below.
                    i = t.compareTo(d);
                    if (i < 0) {
                        toRemove.add(t);
                        tn = true;
                    } else if (i > 0) {
                        toAdd.add(d);
                        if (d.getRank() != rank) {
                            d.setRank(rank);
                        }
                        rank++;
                        dn = true;
                    } else {
                        if (t.getRank() != rank) {
                            t.setRank(rank);
                        }
                        toMod.put(t, d);
                        rank++;
                        tn = true;
                        dn = true;
                    }
                }
                // The loop stops as soon as either side runs out. An existing element already
                // fetched but not yet compared is left over, and it has no incoming match.
                if (!tn) toRemove.add(t);
                while (ti.hasNext()) toRemove.add(ti.next());
                // A fetched incoming element that was never compared still needs a rank and must
                // be added.
                if (!dn) {
                    toAdd.add(d);
                    if (d.getRank() != rank) {
                        d.setRank(rank);
                    }
                    rank++;
                }
                while (di.hasNext()) {
                    d = di.next();
                    toAdd.add(d);
                    if (d.getRank() != rank) {
                        d.setRank(rank);
                    }
                    rank++;
                }

                // Removals are applied before additions. This keeps docRefs from holding both an
                // old and a new entry that differ only in rank.
                if (!toRemove.isEmpty()) {
                    for (RankedDocRef t2 : toRemove)
                        removeRankedDocRef(t2);
                }
                if (!toMod.isEmpty()) {
                    for (RankedDocRef ie2 : toMod.keySet()) {
                        RankedDocRef rdr = toMod.get(ie2); // incoming value to compare with
                        DocRef dr = ie2.getDocumentReference();
                        DocRef et = rdr.getDocumentReference();
                        CrossRef c = dr.getCrossref();
                        CrossRef ce = et.getCrossref();
                        // A crossref that differs, or appears where there was none, replaces only
                        // the crossref of the existing docref. The RankedDocRef itself is kept.
                        if ((c != null && !c.equals(ce)) || (c == null && ce != null)) {
                            // just change the crossref, not the whole docref
                            dr.setCrossref(ce);
                            logger.log(Level.FINE, "RankedDocRef docref crossref modified: {0}{1}", new Object[]{ie2.toString(), String.valueOf(c)});
                            setModified(true);
                        } else if ((c != null) || (ce != null)) {
                            // sort through the notes
                            Set<Note> notes = new HashSet<>(); Set<Note> noteEvents = new HashSet<>(); Map<Note, Note> toModNotes = new HashMap<>();
                            Iterator<Note> ni = c.getNoteSet().iterator();
                            Iterator<Note> nei = ce.getNoteSet().iterator();
                            Note n = null;
                            Note ne = null;
                            int noteRank = 1;
                            while (true) {
                                if (n == null) {
                                    if (ni.hasNext()) {
                                        n = ni.next();
                                    } else break;
                                }
                                if (ne == null) {
                                    if (nei.hasNext()) {
                                        ne = nei.next();
                                    } else break;
                                }
                                i = n.compareTo(ne);
                                if (i < 0) {
                                    notes.add(n);
                                    n = null;
                                } else if (i > 0) {
                                    noteEvents.add(ne);
                                    if (ne.getRank() != noteRank) {
                                        ne.setRank(noteRank);
                                    }
                                    noteRank++;
                                    ne = null;
                                } else {
                                    if (n.getRank() != noteRank) {
                                        n.setRank(noteRank);
                                    }
                                    toModNotes.put(n, ne);
                                    noteRank++;
                                    n = null;
                                    ne = null;
                                }
                            }
                            if (n != null) notes.add(n);
                            while (ni.hasNext()) notes.add(ni.next());
                            if (ne != null) {
                                noteEvents.add(ne);
                                if (ne.getRank() != noteRank) {
                                    ne.setRank(noteRank);
                                }
                                noteRank++;
                            }
                            while (nei.hasNext()) {
                                ne = nei.next();
                                noteEvents.add(ne);
                                if (ne.getRank() != noteRank) {
                                    ne.setRank(noteRank);
                                }
                                noteRank++;
                            }

                            // Notes are removed, then updated, then added on the existing
                            // crossref's annotation. The incoming crossref is only read.
                            if (!notes.isEmpty()) {
                                RichAnnotation ann = (RichAnnotation) c.getAnnotation();
                                for (Note ne2 : notes) {
                                    ann.removeNote(ne2);
                                    logger.log(Level.FINE, "RankedDocRef changed, crossref note removed: {0}: {1}", new Object[]{c.toString(), ne2.toString()});
                                    setModified(true);
                                }
                            }
                            if (!toModNotes.isEmpty()) {
                                String from;
                                String to;
                                for (Note ne2 : toModNotes.keySet()) {
                                    n = toModNotes.get(ne2);
                                    from = ne2.getValue();
                                    to = n.getValue();
                                    // The value is copied only when it really changed, so an
                                    // unchanged note does not mark the sequence as modified.
                                    if ((from == null && to != null) || (from != null && !from.equals(to))) {
                                        ne2.setValue(to);
                                        logger.log(Level.FINE, "RankedDocRef docref:{0} crossref note changed from: {1} to: {2}", new Object[]{c.toString(), from, to});
                                        setModified(true);
                                    }
                                }
                            }
                            if (!noteEvents.isEmpty()) {
                                RichAnnotation ann = (RichAnnotation) c.getAnnotation();
                                for (Note ne2 : noteEvents) {
                                    ann.addNote(ne2);
                                    logger.log(Level.FINE, "RankedDocRef changed, crossref note added: {0}: {1}", new Object[]{c.toString(), ne2.toString()});
                                    setModified(true);
                                }
                            }
                        }

                        // The remark is compared even when the crossref was handled above. A
                        // matched docref can differ in both at once.
                        String from = dr.getRemark();
                        String to = et.getRemark();
                        if ((from != null && !from.equals(to)) || (from == null && to != null)) {
                            dr.setRemark(to);
                            logger.log(Level.FINE, "RankedDocRef docref remark: {0}: {1}", new Object[]{ie2.toString(), from});
                            setModified(true);
                        }
                    }
                }
                if (!toAdd.isEmpty()) {
                    for (RankedDocRef s : toAdd)
                        addRankedDocRef(s);
                }
                // Every kept or added entry took one rank, so after the merge the stored set must
                // hold exactly rank - 1 elements.
                assert (docRefs.size() == rank - 1) : "Error counting docrefs";
                return;
            }

            // while the sequence is being created: set directly, no events fired
            synchronized (docRefLock) {
                // The creation path runs once per sequence. It builds the set and registers the
                // listener for the whole collection before any entry is added.
                assert docRefs == null : "Error: rankeddocrefs were not null";
                if (docRefs == null) {
                    docRefs = new TreeSet<>();
                    addChangeListener(listener, BioEntry.RANKEDDOCREF);
                }
            }
            // An empty input still leaves an empty set with its listener attached, so later add
            // and remove calls find docRefs non-null.
            if (refs.isEmpty()) return; // nothing to do
            docRefs.addAll(refs);
            // Listeners are attached to each ref, its docref and its crossref notes, the same as
            // addRankedDocRef does, so edits to these nested objects reach this sequence.
            for (RankedDocRef rd : docRefs) {
                rd.addChangeListener(listener, RankedDocRef.LOCATION);
                rd.addChangeListener(listener, RankedDocRef.RANK);
                DocRef dr = rd.getDocumentReference();
                dr.addChangeListener(listener, DocRef.CROSSREF);
                dr.addChangeListener(listener, DocRef.REMARK);
                CrossRef cr = dr.getCrossref();
                if (cr != null) {
                    Set<Note> noteset = cr.getNoteSet();
                    for (final Note n : noteset)
                        addNoteListeners(n);
                }
            }
        } finally {
            setSuspended(true);
            releaseWriteLock(hold);
        }
    }

    @Override
    public final void addRankedDocRef(RankedDocRef ref) throws ChangeVetoException {
        Object hold = writeLock();
        try {
            // isCreated() is true while the sequence is being built. At that time the set is
            // filled by setRankedDocRefs and single edits are refused.
            if (seqElement.isCreated()) throw new UnsupportedOperationException("Unsupported Operation during sequence creation, set directly indeed");
            if (ref == null) {
                assert false : NbBundle.getMessage(RichSequenceImpl.class, "LBL_docrefnull");
                return;
            }

            // On a circular sequence the location must know the sequence length before the range
            // check below.
            if (getCircular()) ref.getLocation().setCircularLength(length());

            // Adding a ref that is already present is a no-op. It fires no event and does not set
            // the modified flag.
            if (docRefs.contains(ref)) return; // already added

            checkLocaleLocation(ref.getLocation());
            if (hasListeners(BioEntry.RANKEDDOCREF)) {
                // The new value goes in the third argument and the old value in the fourth;
                // removal swaps them.
                ChangeEvent ce = new ChangeEvent(this, BioEntry.RANKEDDOCREF, ref, null);
                ChangeSupport cs = getChangeSupport(BioEntry.RANKEDDOCREF);
                // The pre-event, the mutation and the post-event happen under the ChangeSupport
                // monitor. A veto thrown by firePreChangeEvent leaves docRefs unchanged.
                synchronized (cs) {
                    cs.firePreChangeEvent(ce);
                    docRefs.add(ref);
                    cs.firePostChangeEvent(ce);
                }
            } else docRefs.add(ref);
            ref.addChangeListener(listener, RankedDocRef.LOCATION);
            ref.addChangeListener(listener, RankedDocRef.RANK);
            DocRef dr = ref.getDocumentReference();
            dr.addChangeListener(listener, DocRef.CROSSREF);
            dr.addChangeListener(listener, DocRef.REMARK);
            CrossRef cr = dr.getCrossref();
            if (cr != null) {
                Set<Note> noteset = cr.getNoteSet();
                for (final Note n : noteset)
                    addNoteListeners(n);
            }
            logger.log(Level.FINE, "RankedDocRef added: {0}", ref.toString());
            setModified(true);
        } finally {
            releaseWriteLock(hold);
        }
    }

    public final void removeRankedDocRef(RankedDocRef ref) throws ChangeVetoException {
        Object hold = writeLock();
        try {
            if (seqElement.isCreated()) throw new UnsupportedOperationException("Unsupported Operation during sequence creation, set directly indeed");
            if (ref == null) {
                assert false : NbBundle.getMessage(RichSequenceImpl.class, "LBL_docrefnull");
                return;
            }
            if (!docRefs.contains(ref)) return; // nothing to remove
            if (hasListeners(BioEntry.RANKEDDOCREF)) {
                ChangeEvent ce = new ChangeEvent(this, BioEntry.RANKEDDOCREF, null, ref);
                ChangeSupport cs = getChangeSupport(BioEntry.RANKEDDOCREF);
                synchronized (cs) {
                    cs.firePreChangeEvent(ce);
                    docRefs.remove(ref);
                    cs.firePostChangeEvent(ce);
                }
            } else docRefs.remove(ref);
            // The listeners are detached exactly as addRankedDocRef attached them, so a removed
            // ref no longer reports into this sequence.
            ref.removeChangeListener(listener, RankedDocRef.LOCATION);
            ref.removeChangeListener(listener, RankedDocRef.RANK);
            DocRef dr = ref.getDocumentReference();
            dr.removeChangeListener(listener, DocRef.CROSSREF);
            dr.removeChangeListener(listener, DocRef.REMARK);
            CrossRef cr = dr.getCrossref();
            if (cr != null) {
                Set<Note> noteset = cr.getNoteSet();
                for (final Note n : noteset)
                    removeNoteListeners(n);
            }
            logger.log(Level.FINE, "RankedDocRef removed: {0}", ref.toString());
            setModified(true);
        } finally {
            releaseWriteLock(hold);
        }
    }

     // comment tools
    @Override
    public final Set<Comment> getComments() {
        synchronized (commentsLock) {
            // Extra-feature lines are stripped from the stored comments first, so appending them
            // again below does not duplicate them.
            Set<Comment> test = FeatureUtilities.removeExtraFeaturesFromComments(this.comments);
            if (extraFeatureSet.isEmpty() == false) {
                // The features are only folded back in when there is at most one comment to hold
                // them.
                if (test == null || test.size() > 1) {
                    // no single comment to append the extra features to
                } else {
                    String comment = "";
                    Iterator<Comment> i = test.iterator();
                    if (i.hasNext()) {
                        Comment unprocessedComment = i.next();
                        comment = unprocessedComment.getComment();
                    }
                    String extraFeatureComment = FeatureUtilities.writeExtraFeatures(this.extraFeatureSet);
                    // This avoids a blank line between the text and the features, or a leading
                    // newline when the comment is empty. For example, "abc" becomes "abc\n"
                    // followed by the features.
                    if (comment.endsWith("\n")) {
                        comment = comment + extraFeatureComment;
                    } else if (comment.length() > 0) {
                        comment = comment + "\n" + extraFeatureComment;
                    } else {
                        comment = extraFeatureComment;
                    }
                    // Generate new set of comments
                    test = new TreeSet<>();
                    // The result replaces the stored set with a single comment of rank 1.
                    test.add(new SimpleComment(comment, 1));
                }
            }
            // The field is only reassigned when the content differs, so an unchanged set keeps its
            // identity.
            if (!test.equals(this.comments)) {
                this.comments = test;
            }
            return this.comments;
        }
    }

    /**
     * Lines starting with "FT " in a single comment are parsed into extra features. A null or
     * empty set clears them. The set is then reconciled with the stored comments.
     */
    final void setComments(Set set) throws ChangeVetoException { 
        synchronized (commentsLock) {
            Object hold = writeLock();
            try {
                Set<Comment> comments = Util.castSet(set, Comment.class);
                if (comments == null) {
                    logger.log(Level.INFO, "Comment not found in: {0}", this.toString());
                }
                if (comments != null && !comments.isEmpty() && comments.size() <= 1) {
                    Iterator<Comment> i = comments.iterator();
                    Comment firstComment = i.next();
                    String unprocessedComment = firstComment.getComment();
                    // parse into extra features
                    String[] lines = unprocessedComment.split("\\n|\\r|\\r\\n");
                    reconcileExtraFeatures(FeatureUtilities.generateExtraFeaturesFromComment(this, lines));

                    boolean hasNonSpecialLines = false;
                    StringBuffer processedComment = new StringBuffer();
                    for (int index = 0; index < lines.length; index++) {
                        if (lines[index].startsWith("FT ") == false) {
                            processedComment.append(lines[index]);
                            processedComment.append('\n');
                            hasNonSpecialLines = true;
                        }
                    }
                    if (hasNonSpecialLines) {
                        //remove last newline
                        processedComment = processedComment.deleteCharAt(processedComment.length()-1);
                    }
                    String newComment = processedComment.toString();
                    // the stripped comment is built but not stored
                    Set<Comment> test = new TreeSet<>();
                    test.add(new SimpleComment(newComment, 1));
                } else {
                    //handle null or empty case as this is how commment column is cleared
                    reconcileExtraFeatures(new TreeSet<>());
                }

                if (!seqElement.isCreated()) {
                    setSuspended(false);

                    Set<Comment> toRemove = new HashSet<>();
                    Set<Comment> toAdd = new HashSet<>();

                    // The current comments come from getComments(), which already holds the extra
                    // features again. The walk compares against that view.
                    Iterator<Comment> ti = getComments().iterator();
                    // sort the incoming set into a temporary set
                    SortedSet<Comment> shifted = Util.getTreeSetFromSet(set);
                    Iterator<Comment> di = shifted.iterator();
                    Comment t = null;
                    Comment d = null;
                    boolean tn = true;
                    boolean dn = true;
                    int rank = 1;
                    int i;
                    while (true) {
                        if (tn) {
                            if (ti.hasNext()) {
                                t = ti.next();
                                tn = false;
                            } else break;
                        }
                        if (dn) {
                            if (di.hasNext()) {
                                d = di.next();
                                dn = false;
                            } else break;
                        }
                        i = t.compareTo(d);
                        if (i < 0) {
                            toRemove.add(t);
                            tn = true;
                        } else if (i > 0) {
                            toAdd.add(d);
                            if (d.getRank() != rank) {
                                d.setRank(rank);
                            }
                            rank++;
                            dn = true;
                        } else {
                            // For equal comments only the rank is adjusted. The text is what
                            // compareTo matched on.
                            if (t.getRank() != rank) {
                                t.setRank(rank);
                            }
                            rank++;
                            tn = true;
                            dn = true;
                        }
                    }
                    if (!tn) toRemove.add(t);
                    while (ti.hasNext()) toRemove.add(ti.next());
                    if (!dn) {
                        toAdd.add(d);
                        if (d.getRank() != rank) {
                            d.setRank(rank);
                        }
                        rank++;
                    }
                    while (di.hasNext()) {
                        d = di.next();
                        toAdd.add(d);
                        if (d.getRank() != rank) {
                            d.setRank(rank);
                        }
                        rank++;
                    }

                    if (!toRemove.isEmpty()) {
                        for (Comment t2 : toRemove)
                            removeComment(t2);
                    }
                    if (!toAdd.isEmpty()) {
                        for (Comment s : toAdd)
                            addComment(s);
                    }
                    // As with docrefs, each kept or added comment took one rank.
                    assert (this.comments.size() == rank - 1) : "Error counting comments";
                } else {
                    // while the sequence is being created: set directly, no events fired
                    synchronized (commentsLock) {
                        assert this.comments == null : "Error: comments were not null";
                        if (this.comments == null) {
                            this.comments = new TreeSet<>();
                            addChangeListener(listener, BioEntry.COMMENT);
                        }
                    }
                    // During creation the incoming comments are stored directly, with a rank
                    // listener on each and no events fired.
                    if (!set.isEmpty()) {
                        this.comments.addAll(set);
                        for (final Comment c : this.comments) {
                            c.addChangeListener(listener, Comment.RANK);
                        }
                    }
                }
            } finally {
                setSuspended(true);
                releaseWriteLock(hold);
            }
        }
    }

    @Override
    public final void addComment(Comment comment) throws ChangeVetoException {
        Object hold = writeLock();
        // Comment edits are serialised on commentLock inside the write lock. setComments holds
        // commentsLock instead, so the two locks guard different paths.
        synchronized (commentLock) {
            assert comment != null : NbBundle.getMessage(RichSequenceImpl.class, "LBL_commentnull");
            try {
                if (seqElement.isCreated()) throw new UnsupportedOperationException("Unsupported Operation during sequence creation, set directly indeed");
                // Adding a comment that is already present changes nothing and fires no event.
                if (comments.contains(comment)) return; // already added
                if (hasListeners(BioEntry.COMMENT)) {
                    ChangeEvent ce = new ChangeEvent(this, BioEntry.COMMENT, comment, null);
                    ChangeSupport cs = getChangeSupport(BioEntry.COMMENT);
                    synchronized (cs) {
                        cs.firePreChangeEvent(ce);
                        comments.add(comment);
                        cs.firePostChangeEvent(ce);
                    }
                } else comments.add(comment);
                // The rank listener lets rank changes on this comment reach the sequence.
                // removeComment detaches it.
                comment.addChangeListener(listener, Comment.RANK);
                logger.log(Level.FINE, "Comment added: {0}", comment.toString());
                setModified(true);
            } finally {
                releaseWriteLock(hold);
            }
        }
    }

    public final void removeComment(Comment comment) throws ChangeVetoException {
        synchronized (commentLock) {
            // A null comment is a no-op when assertions are off. With assertions on, it fails with
            // the bundled message.
            if (comment == null) {
                assert false : NbBundle.getMessage(RichSequenceImpl.class, "LBL_commentnull");
                return;
            }
            Object hold = writeLock();
            try {
                if (seqElement.isCreated()) throw new UnsupportedOperationException("Unsupported Operation during sequence creation, set directly indeed");
                if (!comments.contains(comment)) return; // nothing to remove
                if (hasListeners(BioEntry.COMMENT)) {
                    ChangeEvent ce = new ChangeEvent(this, BioEntry.COMMENT, null, comment);
                    ChangeSupport cs = getChangeSupport(BioEntry.COMMENT);
                    synchronized (cs) {
                        cs.firePreChangeEvent(ce);
                        comments.remove(comment);
                        cs.firePostChangeEvent(ce);
                    }
                } else comments.remove(comment);
                comment.removeChangeListener(listener, Comment.RANK);
                logger.log(Level.FINE, "Comment removed: {0}", comment.toString());
                setModified(true);
            } finally {
                releaseWriteLock(hold);
            }
        }
    }

}
