package org.mellavio.modules.biocore.sequences;

import java.util.Iterator;
import java.util.TreeSet;
import java.util.concurrent.atomic.AtomicInteger;

import org.biojava.bio.BioException;
import org.biojava.bio.BioRuntimeException;
import org.biojava.bio.seq.DNATools;
import org.biojava.bio.seq.Feature;
import org.biojava.bio.seq.FeatureHolder;
import org.biojava.bio.seq.RNATools;
import org.biojava.bio.seq.Sequence;
import org.biojava.bio.symbol.Alphabet;
import org.biojava.bio.symbol.IllegalAlphabetException;
import org.biojava.bio.symbol.SimpleSymbolList;
import org.biojava.bio.symbol.SymbolList;
import org.biojava.bio.symbol.SymbolListViews;
import org.biojava.utils.ChangeVetoException;
import org.biojavax.Comment;
import org.biojavax.Note;
import org.biojavax.RankedCrossRef;
import org.biojavax.RankedDocRef;
import org.biojavax.RichObjectFactory;
import org.biojavax.SimpleComment;
import org.biojavax.SimpleRichAnnotation;
import org.biojavax.bio.BioEntryRelationship;
import org.biojavax.bio.seq.RichFeature;
import org.biojavax.bio.seq.RichLocation;
import org.biojavax.bio.seq.RichSequence;
import org.biojavax.bio.seq.SimpleRichSequence;

/**
 * Static methods that create and copy rich sequences. BioJava's checked
 * exceptions are turned into BioRuntimeException, so callers need no catch.
 */
public final class RichSequenceFactory {

    /** Counter that makes the accessions of createAccession unique. */
    private static final AtomicInteger COUNTER = new AtomicInteger();

    private RichSequenceFactory() {}

    /**
     * @return a new accession, unique in this session, made from base: for
     * example "AB123" gives "AB123_1", then "AB123_2"
     */
    public static String createAccession(String base) {
        // A null or empty base falls back to "seq", giving "seq_1" and so on.
        if (base == null || base.isEmpty()) base = "seq";
        // One counter serves all bases: "A" then "B" give "A_1" and "B_2". incrementAndGet keeps
        // numbers unique across threads.
        return base + "_" + COUNTER.incrementAndGet();
    }

    /**
     * @return a sequence over the given symbols with the namespace, name,
     * accession, version, description and identifier of id
     */
    public static RichSequence createSimpleRichSequence(RichIdentifier id, SymbolList syms) {
        // A null name is stored as an empty name. The last argument, 0.0, is the sequence version.
        RichSequence seq = new SimpleRichSequence(id.getNamespace(), nonNull(id.getName()),
                id.getAccession(), id.getVersion(), syms, 0.0);
        // Description and identifier are not constructor arguments, so they are set afterwards.
        setIdentity(seq, id);
        return seq;
    }

    /** @return an empty DNA sequence with an empty name in the default namespace */
    public static RichSequence createEmptyRichSequence() {
        return new SimpleRichSequence(RichObjectFactory.getDefaultNamespace(), "", "", 0,
                createEmptySymbolList(DNATools.getDNA()), 0.0);
    }

    /** @return a new, empty and editable symbol list of the alphabet */
    public static SymbolList createEmptySymbolList(Alphabet alphabet) {
        return new SimpleSymbolList(alphabet);
    }

    /**
     * Adds a comment, ranked after the existing ones.
     *
     * @param unique if true, the comment is not added when one with the same
     * text is already there
     */
    public static void addComment(RichSequence seq, String text, boolean unique) {
        if (unique) {
            // Exact, case-sensitive text match.
            for (Comment c : seq.getComments()) {
                if (c.getComment().equals(text)) return;
            }
        }
        try {
            // Rank is the count plus one: after 2 comments, the new one is ranked 3.
            seq.addComment(new SimpleComment(text, seq.getComments().size() + 1));
        } catch (ChangeVetoException ex) {
            throw new BioRuntimeException(ex);
        }
    }

    /**
     * @return a deep copy: identity, symbols, notes, comments, references,
     * taxon, circularity and features (with copied locations and notes)
     */
    public static RichSequence cloneSequence(RichSequence seq) {
        // Symbols go into a new SimpleSymbolList instead of sharing the list of seq. The sequence
        // version is kept.
        RichSequence copy = new SimpleRichSequence(seq.getNamespace(), seq.getName(),
                seq.getAccession(), seq.getVersion(), new SimpleSymbolList(seq), seq.getSeqVersion());
        // The description and identifier are read back from seq through a RichIdentifier.
        setIdentity(copy, RichIdentifier.create(seq));
        // copyContents leaves name, accession and symbols alone, so the identity set above stays.
        copyContents(seq, copy);
        return copy;
    }

    /**
     * @return a selection made on parent at loc; its content is a copy of sub,
     * its identity comes from id
     */
    public static SelectionSequence createSelectionSequence(Sequence sub, RichIdentifier id,
            RichSequence parent, RichLocation loc) {
        SimpleSelectionSequence sel = new SimpleSelectionSequence(id, new SimpleSymbolList(sub),
                parent, loc);
        setIdentity(sel, id);
        // sub may be a plain Sequence. enrich wraps it so its notes and features can be copied.
        copyContents(RichSequence.Tools.enrich(sub), sel);
        return sel;
    }

    /**
     * @return a serializable copy of seq with the identity of id; it
     * serializes through the GenBank format
     */
    public static SerializableRichSequence createRichSequenceShadow(RichSequence seq, RichIdentifier id) {
        // Identity first, then contents, as in the other copies.
        RichSequenceShadow shadow = new RichSequenceShadow(id, new SimpleSymbolList(seq));
        setIdentity(shadow, id);
        copyContents(seq, shadow);
        return shadow;
    }

    /** @return the complement (not reversed) of a DNA or RNA sequence, under a new accession */
    public static RichSequence getComplementSequence(Sequence seq) {
        SymbolList comp;
        try {
            // The alphabet decides: RNA goes to RNATools and anything else to DNATools, which
            // rejects protein.
            comp = isRNA(seq) ? RNATools.complement(seq) : DNATools.complement(seq);
        } catch (IllegalAlphabetException ex) {
            // Rethrown unchecked, so callers need no catch.
            throw new IllegalArgumentException("Only DNA or RNA can be complemented", ex);
        }
        // Complement only, not reversed: ACG gives TGC.
        return derive(seq, comp, "Complement of ");
    }

    /** @return the sequence in reverse order, under a new accession */
    public static RichSequence getReverseSequence(Sequence seq) {
        // reverse gives a view. Copying it into its own list detaches the result from seq.
        return derive(seq, new SimpleSymbolList(SymbolListViews.reverse(seq)), "Reverse of ");
    }

    /** @return the reverse complement of a DNA or RNA symbol list */
    public static SymbolList getReverseComplement(SymbolList syms) {
        try {
            // ACG gives CGT, reversed and complemented.
            return isRNA(syms) ? RNATools.reverseComplement(syms) : DNATools.reverseComplement(syms);
        } catch (IllegalAlphabetException ex) {
            throw new IllegalArgumentException("Only DNA or RNA can be reverse complemented", ex);
        }
    }

    /** @return the division of a rich sequence, "" for anything else */
    public static String getDivision(Sequence seq) {
        if (seq instanceof RichSequence) {
            String div = ((RichSequence) seq).getDivision();
            // A null division is returned as "", so callers never get null here.
            return div == null ? "" : div;
        }
        return "";
    }

    // ******************** Helpers ******************** //

    private static boolean isRNA(SymbolList syms) {
        // Only the alphabet type counts, so DNA, protein and unknown all give false.
        return SeqType.getTypeFromAlphabet(syms.getAlphabet()) == SeqType.TYPE_RNA;
    }

    private static String nonNull(String s) {
        return s == null ? "" : s;
    }

    /** A new sequence over syms named with a new accession made from the name of seq. */
    private static RichSequence derive(Sequence seq, SymbolList syms, String what) {
        RichIdentifier old = RichIdentifier.create(seq);
        // The display name is the base: "AB123" gives "AB123_n", with n from the shared counter.
        String acc = createAccession(old.getDisplayName());
        // The new accession serves as both name and accession, at version 1. The namespace is kept
        // from seq.
        RichIdentifier id = RichIdentifier.create(old.getNamespace(), acc, acc, 1);
        // Gives, e.g., "Complement of AB123".
        id.setDescription(what + old.getDisplayName());
        RichSequence res = createSimpleRichSequence(id, syms);
        try {
            if (seq instanceof RichSequence) {
                // Circularity comes only from rich sequences. A plain sequence leaves the new
                // one's default.
                res.setCircular(((RichSequence) seq).getCircular());
            }
            res.setDivision(getDivision(seq));
        } catch (ChangeVetoException ex) {
            throw new BioRuntimeException(ex);
        }
        return res;
    }

    /** Sets the description and identifier of id on seq. */
    private static void setIdentity(RichSequence seq, RichIdentifier id) {
        try {
            seq.setDescription(id.getDescription());
            seq.setIdentifier(id.getIdentifier());
        } catch (ChangeVetoException ex) {
            throw new BioRuntimeException(ex);
        }
    }

    /** Copies everything but the identity and the symbols from one sequence to another. */
    static void copyContents(RichSequence from, RichSequence to) {
        try {
            to.setCircular(from.getCircular());
            to.setDivision(from.getDivision());
            // Taxon is left untouched when from has none.
            if (from.getTaxon() != null) to.setTaxon(from.getTaxon());
            // Notes are cloned, but the comment, reference and relationship objects below are
            // added as they are, shared by both sequences.
            for (Note n : from.getNoteSet()) to.getRichAnnotation().addNote(NoteUtil.cloneNote(n));
            for (Comment c : from.getComments()) to.addComment(c);
            for (RankedDocRef r : from.getRankedDocRefs()) to.addRankedDocRef(r);
            for (RankedCrossRef r : from.getRankedCrossRefs()) to.addRankedCrossRef(r);
            for (BioEntryRelationship r : from.getRelationships()) to.addRelationship(r);
            // Features come last, each with its sub-features, created through the target's
            // createFeature.
            for (Feature f : from.getFeatureSet()) copyFeature(RichFeature.Tools.enrich(f), to);
        } catch (BioException | ChangeVetoException ex) {
            throw new BioRuntimeException(ex);
        }
    }

    /** Creates a copy of f (location and notes copied) on the holder, with its sub-features. */
    private static void copyFeature(RichFeature f, FeatureHolder to) throws BioException, ChangeVetoException {
        RichFeature.Template t = new RichFeature.Template();
        // The location is cloned, so the copy does not share the original's.
        t.location = LocationUtil.cloneLocation(f.getLocation());
        t.type = f.getType();
        t.typeTerm = f.getTypeTerm();
        t.source = f.getSource();
        t.sourceTerm = f.getSourceTerm();
        SimpleRichAnnotation notes = new SimpleRichAnnotation();
        for (Note n : f.getNoteSet()) notes.addNote(NoteUtil.cloneNote(n));
        t.annotation = notes;
        // Cross references go into a new set. Feature relationships start empty and are not
        // carried over.
        t.rankedCrossRefs = new TreeSet<>(f.getRankedCrossRefs());
        t.featureRelationshipSet = new TreeSet<>();
        // createFeature attaches the copy to the holder, which is a sequence or a parent feature.
        RichFeature copy = (RichFeature) to.createFeature(t);
        copy.setName(f.getName());
        copy.setRank(f.getRank());
        // Recursion places sub-features under the copy, keeping the feature tree's shape.
        for (Iterator<?> subs = f.features(); subs.hasNext(); ) {
            copyFeature(RichFeature.Tools.enrich((Feature) subs.next()), copy);
        }
    }
}
