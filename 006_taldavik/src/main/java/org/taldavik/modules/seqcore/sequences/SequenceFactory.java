package org.taldavik.modules.seqcore.sequences;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.Locale;
import java.util.Set;
import java.util.TreeSet;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.mellavio.modules.biocore.sequences.LocationUtil;
import org.mellavio.modules.biocore.sequences.RichIdentifier;
import org.mellavio.modules.biocore.sequences.RichSequenceFactory;
import org.mellavio.modules.biocore.sequences.SeqType;
import org.biojava.bio.BioError;
import org.biojava.bio.BioException;
import org.biojava.bio.molbio.RestrictionEnzyme;
import org.biojava.bio.seq.DNATools;
import org.biojava.bio.seq.ProteinTools;
import org.biojava.bio.seq.RNATools;
import org.biojava.bio.seq.Sequence;
import org.biojava.bio.seq.StrandedFeature;
import org.biojava.bio.seq.impl.SimpleSequence;
import org.biojava.bio.symbol.AtomicSymbol;
import org.biojava.bio.symbol.IllegalAlphabetException;
import org.biojava.bio.symbol.SymbolList;
import org.biojava.bio.symbol.SymbolListViews;
import org.biojava.utils.ChangeVetoException;
import org.biojavax.Comment;
import org.biojavax.Namespace;
import org.biojavax.Note;
import org.biojavax.RankedDocRef;
import org.biojavax.RichObjectFactory;
import org.biojavax.SimpleComment;
import org.biojavax.SimpleNote;
import org.biojavax.SimpleRankedDocRef;
import org.biojavax.bio.BioEntryRelationship;
import org.biojavax.bio.seq.RichFeature;
import org.biojavax.bio.seq.RichLocation;
import org.biojavax.bio.seq.RichSequence;
import org.biojavax.bio.seq.SimplePosition;
import org.biojavax.bio.seq.SimpleRichLocation;
import org.biojavax.bio.seq.SimpleRichSequence;
import org.taldavik.ibe.seqcore.sequences.Translatable;
import org.taldavik.modules.seqcore.sequences.features.FeatureUtilities;
import org.taldavik.modules.seqcore.sequences.geneticcodes.CodesSettings;
import org.openide.util.NbBundle;

/**
 * Static helpers that build new RichSequences from existing ones: reverse complements,
 * subsequences, frame translations and the first coding stretch of a protein.
 */
public class SequenceFactory {
    private static final Logger logger = Logger.getLogger(SequenceFactory.class.getName());

    private SequenceFactory() {
    }

    public static final String PROP_ACCESSIONNUMBER = "accession";

    public static String DEFAULT_ACCESSION = "0";

    /**
     * Gets a reverse complement of a Sequence.
     * @param s the Sequence to reverse complement
     * @return a new, reverse complemented RichSequence object.
     */
    public static RichSequence getReverseComplementSequence(Sequence s) {
        // The source identifier supplies the namespace, and its display name seeds both the new
        // accession and the description text.
        RichIdentifier oldRI = RichIdentifier.create(s);
        String displayName = oldRI.getDisplayName();
        String name = displayName;
        String desc = displayName;
        String newName = RichSequenceFactory.createAccession(desc);
        desc = oldRI.getDescription();

        // Only the symbols are reversed here; features, notes, comments and references are rebuilt
        // one by one below when the source is a RichSequence.
        SymbolList reverseComplement = RichSequenceFactory.getReverseComplement(s);
        String newId = NbBundle.getMessage(SequenceFactory.class, "MES_revcomp");
        newId += " " + name;

        RichIdentifier ri = RichIdentifier.create(oldRI.getNamespace(), newName, newName, 1);
        ri.setDescription(newId);

        RichSequence revc = RichSequenceFactory.createSimpleRichSequence(ri, reverseComplement);


        // Add the features and other 'bits' :-)
        if (s instanceof RichSequence) {
            RichSequence rs = (RichSequence) s;
            revc.setCircular(rs.getCircular());
            // Features are renumbered from 1 in the order the source iterates them.
            int rank = 1;

            //first, the features
            Iterator featI = rs.features();
            while (featI.hasNext()) {
                try {
                    RichFeature orig = (RichFeature) featI.next();

                    RichFeature.Template template = new RichFeature.Template();
                    template.annotation = orig.getRichAnnotation();
                    template.sourceTerm = SeqUtilities.getTaldavikTerm();    // mark the feature as created by TaldaVik
                    template.typeTerm = orig.getTypeTerm();
                    template.featureRelationshipSet = orig.getFeatureRelationshipSet();
                    template.rankedCrossRefs = orig.getRankedCrossRefs();
                    // Each location is mirrored against the full source length, so a feature at
                    // 1..10 on a 100-base sequence ends up at 91..100 on the opposite strand.
                    RichLocation newLoc = LocationUtil.getReverseComplementLocation(RichLocation.Tools.enrich(orig.getLocation()),
                            s.length());

                    // complement a misc_binding feature of a palindromic restriction enzyme
                    if ("misc_binding".equals(orig.getTypeTerm().getName())) {    // check if it is misc_binding
                        // A palindromic site reads the same on both strands, so it is complemented
                        // back after mirroring and keeps its original strand.
                        if (FeatureUtilities.isRestrictionEnzyme(orig)) {
                            RestrictionEnzyme re = FeatureUtilities.extractREFromFeature(orig);
                            if (re != null && re.isPalindromic()) {
                                newLoc = LocationUtil.getComplementLocation(newLoc);
                            }
                        }
                    }

                    template.location = newLoc;
                    RichFeature f = (RichFeature) revc.createFeature(template);
                    // The name takes the rank the new sequence assigned, and the rank is only then
                    // overwritten with the local counter, so the name and the final rank can
                    // differ.
                    f.setName(revc.getAccession() + "#" + f.getRank());

                    f.setRank(rank++);
                } catch (BioException ex) {
                    logger.log(Level.INFO, "Error during reverse complementation of sequence", ex);
                } catch (ChangeVetoException ex) {
                    logger.log(Level.INFO, "Error during reverse complementation of sequence", ex);
                }
            }
            revc.setSeqVersion(rs.getSeqVersion());

            //now, the NOTES
            copyNotes(rs, revc);

            //next, the comments and features in the comments!
            Set comments = rs.getComments();
            // Extra features are parsed from the comment only when there is exactly one comment;
            // with none or several, the comments are copied unchanged.
            if (comments != null && comments.size() == 1) {
                Comment comm = (Comment) comments.iterator().next();
                Set extraFeatures = FeatureUtilities.generateExtraFeaturesFromComment(revc, comm);
                if (!extraFeatures.isEmpty()) {
                    Iterator iter = extraFeatures.iterator();
                    while (iter.hasNext()) {
                        RichFeature fff = (RichFeature) iter.next();
                        //move the location
                        RichLocation loc = RichLocation.Tools.enrich(fff.getLocation());
                        // Mirroring flips the strand and the second complement flips it back, so
                        // comment features keep their strand and only their positions move.
                        loc = LocationUtil.getReverseComplementLocation(loc, s.length());
                        loc = LocationUtil.getComplementLocation(loc);
                        fff.setLocation(loc);

                        //and the translation
                        if (Translatable.Tools.isTranslatedFeature(fff)) {
                            int originalFrame = Translatable.Tools.getFrame(fff);
                            if (!Translatable.Tools.isValidFrame(originalFrame)) {
                                // An invalid frame takes the feature out of the set, but execution
                                // continues and the frame is still recomputed on the object that
                                // was removed.
                                iter.remove();
                            }
                            // The frame is recomputed against the source length because the
                            // reading direction is reversed.
                            int newFrame = Translatable.Tools.getReverseComplementaryFrame(originalFrame, rs.length());
                            Translatable.Tools.setFrame(fff, newFrame);
                        }
                    }

                    //now remove the annotations from the comment
                    Set newCs = FeatureUtilities.removeExtraFeaturesFromComments(comments);
                    String note = "";
                    if (newCs.iterator().hasNext()) {
                        Comment c = (Comment) newCs.iterator().next();
                        note = c.getComment();
                    }

                    // and add the newly-created comment
                    String extraNote = FeatureUtilities.writeExtraFeatures(extraFeatures);
                    // The rewritten features are appended to whatever plain comment text remains,
                    // and a newline is added only when one is needed.
                    if (note.endsWith("\n")) { //test the end of the note

                        note += extraNote;
                    } else if (note.length() > 0) {
                        note += ("\n" + extraNote);
                    } else {
                        note = extraNote;
                    }
                    // A copy of the source's comment set is made here: its single comment is
                    // replaced, and that copy is then added to the new sequence.
                    comments = new TreeSet(comments);
                    comments.remove(comm);
                    comments.add(new SimpleComment(note, 1));
                }
            }

            // add the comments to the new sequence
            Set revC = comments;
            for (Iterator r = revC.iterator(); r.hasNext();) {
                Comment c = (Comment) r.next();
                revc.addComment(c);
            }

            //then the rankedDocRefs
            Set docrefs = rs.getRankedDocRefs();
            int docRank = 1;
            for (Iterator dr = docrefs.iterator(); dr.hasNext();) {
                RankedDocRef ref = (RankedDocRef) dr.next();
                RichLocation loc = ref.getLocation();
                // A reference without a location falls back to its start and end values; a
                // reference with neither throws a NullPointerException.
                int min = loc == null ? ref.getStart().intValue() : loc.getMin();
                int max = loc == null ? ref.getEnd().intValue() : loc.getMax();
                loc = new SimpleRichLocation(new SimplePosition(min), new SimplePosition(max), 0);
                loc = LocationUtil.getReverseComplementLocation(loc, s.length());
                // Document references are renumbered from 1 in iteration order.
                revc.addRankedDocRef(new SimpleRankedDocRef(ref.getDocumentReference(), loc.getMin(), loc.getMax(), docRank++));
            }

            //then the bioentryrels
            Set rels = rs.getRelationships();
            for (Iterator r = rels.iterator(); r.hasNext();) {
                BioEntryRelationship rel = (BioEntryRelationship) r.next();
                revc.addRelationship(rel);
            }
            if (rs.getTaxon() != null) {
                revc.setTaxon(rs.getTaxon());
            }
        }
        // This runs for every input, so a plain Sequence still gets a note saying it is a reverse
        // complement.
        RichSequenceFactory.addComment(revc, newId, true);

        String div = RichSequenceFactory.getDivision(s);
        revc.setDivision(div);
        return revc;
    }

    /**
     * Copies a subSequence of a RichSequence into a new RichSequence. Certain properties are copied directly.
     * Features are selected by containment: if the feature is fully contained within start and stop, then it is
     * copied; features not contained within the new Sequence are discarded. Extra features stored in the comment
     * are copied by their intersection with the new Sequence.
     * 
     * @param toCopy
     *            the RichSequence to copy to a new Sequence
     * @param start
     *            the index of the first base to copy
     * @param end
     *            the index of the last base to copy
     * @param namespace
     *            the namespace of this sequence
     * @param name
     *            the name of the new Sequence
     * @param accession
     *            the accession of the new Sequence
     * @param weight
     *            the weight of the new Sequence
     * @param seqVersion
     *            the sequence version
     * @return a new RichSequence containing a subset of this RichSequence
     * @throws IndexOutOfBoundsException
     */
    public static RichSequence subSequence(RichSequence toCopy, int start, int end, Namespace namespace, String name,
            String accession, String description, int seqVersion, Double weight) throws IndexOutOfBoundsException {
        SymbolList sym;
        // With start > end an empty sequence is produced, and end is clamped so the range used for
        // the containment tests below collapses to the single position start.
        if (start > end) // empty sl
        {
            end = start;
            sym = RichSequenceFactory.createEmptySymbolList(toCopy.getAlphabet());
        } else {
            sym = toCopy.subList(start, end);
        }

        SimpleRichSequence newSeq = new SimpleRichSequence(namespace, name, accession, seqVersion, sym, weight);

        // There are two windows, one per strand, so a feature is only kept or intersected when the
        // window's strand matches.
        RichLocation newLocP = new SimpleRichLocation(new SimplePosition(start), new SimplePosition(end), 0);
        RichLocation newLocN = new SimpleRichLocation(new SimplePosition(start), new SimplePosition(end), 0, RichLocation.Strand.NEGATIVE_STRAND);
        try {
            //FIRST move the features
            int rank = 1;
            for (Iterator feats = toCopy.features(); feats.hasNext();) {
                RichFeature feat = (RichFeature) feats.next();
                RichLocation loc = LocationUtil.cloneLocation(feat.getLocation());
                // Circularity is cleared so that containment and intersection treat the locations
                // as linear.
                loc.setCircularLength(0);
                if (feat.getStrand().equals(StrandedFeature.POSITIVE)) {
                    //SIMPLE CONTAINMENT TEST - if A contains B
                    // it's in, otherwise it's out
                    if (newLocP.contains(loc)) {
                        RichFeature.Template templ = (RichFeature.Template) feat.makeTemplate();
                        // The feature is shifted so that base start becomes base 1; for example,
                        // with start 11 a feature at 15..20 moves to 5..14.
                        loc = LocationUtil.translateLocation(loc, -start + 1);
                        templ.location = loc;
                        RichFeature f = (RichFeature) newSeq.createFeature(templ);
                        f.setRank(rank);

                        // rename the features properly
                        f.setName(accession + "#" + rank++);
                    }
                } else if (newLocN.contains(loc)) {
                    RichFeature.Template templ = (RichFeature.Template) feat.makeTemplate();
                    loc = LocationUtil.translateLocation(loc, -start + 1);
                    templ.location = loc;
                    RichFeature f = (RichFeature) newSeq.createFeature(templ);
                    f.setRank(rank);

                    // rename the features properly
                    f.setName(accession + "#" + rank++);
                }
            }

            // second, copy the notes and the taxon
            copyNotes(toCopy, newSeq);
            if (toCopy.getTaxon() != null) {

                newSeq.setTaxon(toCopy.getTaxon());
            }

            // add a note on the new sequence as to where it came from
            String desc = "subsequence";
            // An empty subsequence gets no range in its description.
            if (start != end) {
                desc += " (" + start + ":" + end + ")";
            }

            String note = toCopy.getDescription();
            if (note != null && !note.isEmpty()) {
                desc += " of " + note;
            } else {
                desc += " of " + toCopy.getName();
            }
            newSeq.setDescription(desc);
            if (toCopy.getDivision() != null) {
                newSeq.setDivision(toCopy.getDivision());
            }

            // now, the COMMENTS, including the comments from annotations
            Set comments = toCopy.getComments();
            // Only a single comment is parsed for extra features; with any other count no comment
            // is copied to the subsequence at all.
            if (comments != null && !comments.isEmpty() && comments.size() == 1) {
                Set extraFeatures = FeatureUtilities.generateExtraFeaturesFromComment(toCopy, (Comment) comments.iterator().next());
                //now intersect each of these
                Iterator iter = extraFeatures.iterator();
                while (iter.hasNext()) {
                    RichFeature fff = (RichFeature) iter.next();
                    RichLocation tttt = LocationUtil.cloneLocation(fff.getLocation());
                    tttt.setCircularLength(0);
                    if (fff.getStrand().equals(StrandedFeature.POSITIVE)) {
                        tttt = (RichLocation) tttt.intersection(newLocP);
                    } else {
                        tttt = (RichLocation) tttt.intersection(newLocN);
                    }
                    // The intersection is compared by identity with the shared empty location, so
                    // only features that lie fully outside the window are dropped; partial
                    // overlaps are clipped.
                    if (tttt == RichLocation.EMPTY_LOCATION) {
                        iter.remove();
                    } else {
                        fff.setLocation(LocationUtil.translateLocation(tttt, -start + 1));
                    }
                }
                for (Iterator ff = extraFeatures.iterator(); ff.hasNext();) {
                    RichFeature fff = (RichFeature) ff.next();
                    //and correct the frames
                    if (Translatable.Tools.isTranslatedFeature(fff)) {
                        // The frame shift depends on how far start is from a codon boundary: start
                        // 1 gives 0, start 2 gives 2 and start 3 gives 1.
                        Translatable.Tools.translateFrame(fff, ((3 - (start - 1)) % 3));
                    }
                }
                String extraNotes = FeatureUtilities.writeExtraFeatures(extraFeatures);
                Comment c = new SimpleComment(extraNotes, 1);
                newSeq.addComment(c);
            }
        } catch (ChangeVetoException ex) {
            // Checked BioJava exceptions are rethrown unchecked, so a failure here aborts the
            // whole copy instead of skipping one item.
            throw new BioError(ex);
        } catch (BioException ex) {
            throw new BioError(ex);
        }

        return newSeq;
    }

    /**
     * Copies the notes of one sequence onto another, leaving out any "acc" note and giving the
     * current date to notes that look like a date.
     */
    private static void copyNotes(RichSequence toCopy, RichSequence newSeq) {
        Set notes = toCopy.getNoteSet();
        Set ns = new TreeSet();

        //first plain notes
        int rank = 1;    //to generate new rank
        for (Iterator n = notes.iterator(); n.hasNext();) {
            Note note = (Note) n.next();

            //do not add ACC note
            if (!note.getTerm().getName().equals("acc")) {
                //a date note gets the current date
                String noteVal = note.getValue();
                // A value like 01-JAN-2000 is exactly 11 characters long, so the length check
                // stops the regex from running on most values.
                if (noteVal.length() == 11) {
                    Matcher matcher = datePattern.matcher(noteVal);
                    if (matcher.matches()) {
                        Date date = new Date();
                        SimpleDateFormat sdf = new SimpleDateFormat("dd-MMM-yyyy", Locale.ENGLISH);
                        // A date note keeps its original rank, while other notes are renumbered
                        // from 1 in iteration order, so ranks may clash within the TreeSet.
                        ns.add(new SimpleNote(note.getTerm(), sdf.format(date).toUpperCase(), note.getRank()));
                    } else {
                        ns.add(new SimpleNote(note.getTerm(), note.getValue(), rank++));
                    }
                } else {
                    ns.add(new SimpleNote(note.getTerm(), note.getValue(), rank++));
                }
            }
        }
        newSeq.setNoteSet(ns);
    }
    private static Pattern datePattern = Pattern.compile("^\\d\\d.(JAN|FEB|MAR|APR|MAY|JUN|JUL|AUG|SEP|OCT|NOV|DEC).\\d\\d\\d\\d$");

    /**
     * Gets the frame translation of a Sequence
     * @param s the Sequence to translate
     * @param frame the integer frame to translate (-3, -2, -1, 1,2,3)
     * @return a translated RichSequence, or null if the alphabet cannot be translated
     */
    public static RichSequence getTranslation(Sequence s, int frame) {
        // Frames above 3 map onto negative frames: 4 becomes -1, 5 becomes -2 and 6 becomes -3.
        if (frame > 3) {
            frame = -frame + 3;
        }
        if (s == null) {
            return RichSequenceFactory.createEmptyRichSequence();
        }
        int format = SeqType.getFormatFromAlphabet(s.getAlphabet());
        if (format != 262144 && format != 131072) {    // neither RNA nor DNA
            return RichSequenceFactory.createEmptyRichSequence();
        }
        Sequence ret;

        switch (frame) {
            case -1: // frame -1; tricky
            case -2: // frame -2; tricky
            case -3: { // frame -3; tricky
                int offset = -frame;
                // The reading frame is cut so its length is a multiple of 3. For example, a length
                // of 10 with frame -2 gives offset 2 and len 9, so bases 2..10 are taken before
                // reverse complementing.
                int len = s.length() - offset + 1;
                int rem = len % 3;
                RichIdentifier ri = RichIdentifier.create(s);
                String displayName = ri.getDisplayName();
                if (rem != 0) {
                    // The suffix marks that trailing bases were cut off to make the length a
                    // multiple of 3.
                    displayName += "%3"; // uncommon alphabet code; allowed?
                }

                Sequence newS = new SimpleSequence(s.subList(offset, offset - 1 + len - rem), null, displayName, null);
                ret = getReverseComplementSequence(newS);
                break;
            }
            case 3: // frame 3; tricky
            case 2: // frame 2; tricky
            case 1: { // frame 1; okay
                int len = s.length() - frame + 1;
                int rem = len % 3;
                RichIdentifier ri = RichIdentifier.create(s);
                String displayName = ri.getDisplayName();
                if (rem != 0) {
                    displayName += "%3"; // uncommon alphabet code; allowed?
                }
                ret = new SimpleSequence(s.subList(frame, frame - 1 + len - rem), null, displayName, null);
                break;
            }
            default:
                return RichSequenceFactory.createEmptyRichSequence();
        }

        try {
            SymbolList translation = null;
            SymbolList rna;
            switch (format) {
                case 131072: {    // DNA: turn to RNA
                    rna = DNATools.toRNA(ret);
                    if (CodesSettings.isCodeUniversal()) {
                        translation = RNATools.translate(rna);
                    } else {
                        translation = SymbolListViews.translate(SymbolListViews.windowedSymbolList(rna, 3), CodesSettings.getCurrentTranslationTable());
                    }
                    break;
                }
                case 262144: {    // already RNA
                    rna = ret;
                    if (CodesSettings.isCodeUniversal()) {
                        translation = RNATools.translate(rna);
                    } else {
                        translation = SymbolListViews.translate(SymbolListViews.windowedSymbolList(rna, 3), CodesSettings.getCurrentTranslationTable());
                    }
                    break;
                }
                default:
                    break;
            }
            // The name comes from the framed sequence, so a negative frame yields the reverse
            // complement's generated accession plus the frame suffix.
            RichIdentifier ri = RichIdentifier.create(ret);
            String name = ri.getDisplayName();

            name += "_F";
            name += frame;
            RichSequence result = new SimpleRichSequence(RichObjectFactory.getDefaultNamespace(), name, name, 0, translation, 0.0);
            String desc = NbBundle.getMessage(SequenceFactory.class, "MES_translationmessage");
            desc += name;
            result.setDescription(desc);
            return result;
        } catch (IllegalAlphabetException ex) {
            logger.log(Level.INFO, "Error during translation of sequence", ex);
            // Returns null only when the alphabet is rejected; unsupported frames and alphabets
            // return an empty sequence instead.
            return null;
        }
    }

    /**
     * Returns the protein up to, but not including, the first stop symbol. It returns null for
     * non-protein input, an empty sequence or a leading stop, and returns the whole sequence when
     * there is no stop.
     */
    public static RichSequence getFirstCodingSequence(Sequence seq) {
        int alph = SeqType.getFormatFromAlphabet(seq.getAlphabet());
        assert alph == 524288;    // protein sequence expected
        if (alph != 524288) {
            return null;
        }
        if (seq.length() == 0) {
            return null;
        }
        AtomicSymbol term = ProteinTools.ter();
        int to;
        // The loop ends with to on the first stop position, or on length + 1 when no stop is
        // found.
        for (to = 1; to < seq.length() + 1; to++) {
            if (seq.symbolAt(to) == term) {
                break;
            }
        }
        if (to == 1) {    // seq starts with a stop codon
            return null;
        }
        if (to == seq.length() + 1) {    // no stop codon
            return RichSequence.Tools.enrich(seq);
        }
        RichIdentifier ri = RichIdentifier.create(seq);
        String name = ri.getDisplayName();
        name += "[1," + String.valueOf(to - 1) + "]";
        RichSequence ret = new SimpleRichSequence(RichObjectFactory.getDefaultNamespace(), name, name, 0, seq.subList(1, to - 1), new Double(0.0));
        return ret;
    }
}
