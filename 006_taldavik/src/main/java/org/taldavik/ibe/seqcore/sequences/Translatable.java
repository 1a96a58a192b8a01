/*
 * Declares a RichSequence that can hold frame translations over regions, plus a helper class with
 * the shared frame logic. Frames are ints 1..6: 1..3 are forward frames and 4..6 stand for the
 * reverse frames -1..-3. frameToQualifier and qualifierToFrame convert between that form and the
 * string qualifier. getFrame and setFrame read and write it as a single "frame" note on a feature.
 * translateSequence, untranslateSequence and clearTranslation wrap the interface's three mutators
 * in a runnable passed to SeqEditSupport.invokeAtomicOnSequence. editTranslatedFeature recomputes
 * the blocks and frames of up to six translated features after a region of the sequence is edited.
 */
package org.taldavik.ibe.seqcore.sequences;

import java.awt.Toolkit;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.Set;
import java.util.TreeSet;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.mellavio.modules.biocore.sequences.LocationUtil;
import org.biojava.bio.symbol.Location;
import org.biojavax.Note;
import org.biojavax.RichAnnotation;
import org.biojavax.RichObjectFactory;
import org.biojavax.SimpleNote;
import org.biojavax.bio.seq.Position;
import org.biojavax.bio.seq.RichFeature;
import org.biojavax.bio.seq.RichLocation;
import org.biojavax.bio.seq.RichSequence;
import org.biojavax.bio.seq.SimplePosition;
import org.biojavax.bio.seq.SimpleRichLocation;
import org.taldavik.modules.seqformat.source.SeqEditSupport;

/**
 * Interface marking that object can be translated using BEANS translation
 * techniques.
 *
 */
public interface Translatable extends RichSequence {

    /** Name (key) of annotation providing this functionality. */
    public static final String KEY_TRANSLATED       = "translated";
    /** Name of the qualifier inside the annotation brought by BEANS. */
    public static final String QUALIFIER_FRAME      = "frame";

    /**
     * Translates a piece of sequence defined by <code>location</code> into
     * <code>frame</code>. See {@link Tools#frameToQualifier(int)} for values
     * of this parameter.
     *
     * @param location specifies region to be translated
     * @param frame    number of frame to be translated
     */
    public void translateFrame(RichLocation location, String frame);

    /**
     * Removes translation from the specified piece of sequence.
     */
    public void removeTranslation(RichLocation location, String frame);

    /**
     * Removes all BEANS translation annotations from the sequence.
     */
    public void clearFrames();

    /**
     * Static helpers only; the single shared field is the logger used when an edit through
     * SeqEditSupport throws IOException.
     */
    static final class Tools {

        /** Logger of this class */
        private static final Logger logger =
                Logger.getLogger(Tools.class.getName());

        /**
         * Converts integer translation frame to the appropriate String
         * representation (= qualifier value) used in BioCore libraries.
         */
        public static String frameToQualifier(int frame) {

            // Both encodings of reverse frames are accepted: 4..6 and -1..-3 each map to
            // "-1".."-3", and 1..3 map to themselves; for example 5 and -2 both give "-2".
            switch (frame) {
                case -3:
                case 6:
                    return "-3";
                case -2:
                case 5:
                    return "-2";
                case -1:
                case 4:
                    return "-1";
                case 1:
                    return "1";
                case 2:
                    return "2";
                case 3:
                    return "3";
            }
            // Any other frame, including 0, trips this assertion when assertions are enabled;
            // otherwise control falls through to the return below.
            assert false : "Incorrect translation qualifier";
            return "";
        }

        /**
         * Converts textual qualifier into integer.
         */
        public static int qualifierToFrame(String qualifier) {
            // Qualifier values may arrive wrapped in double quotes. The length of at least 3 makes
            // sure something remains between them, so a quoted -2 becomes -2.
            if (qualifier.length() >= 3 &&
                    qualifier.startsWith("\"") &&
                    qualifier.endsWith("\"")) {
                qualifier =
                        qualifier.substring(1, qualifier.length() - 1);
            }

            int frame = 0;
            // Text that is not an integer yields 0, the same value getFrame reports when a feature
            // has no frame.
            try {
                frame = Integer.parseInt(qualifier);
            } catch (NumberFormatException ex) {
                return 0;
            }
            // Only 1..6 and -3..-1 pass; 0, -4 or 7 all give 0.
            if (frame < -3 || frame > 6 || frame == 0) {
                return 0;
            }
            // Negative frames fold onto 4..6: -1 becomes 4, -2 becomes 5, -3 becomes 6. The result
            // is therefore 0 or 1..6, and for 1..6 it inverts frameToQualifier.
            if (frame < 0) {
                frame = -frame + 3;
            }

            return frame;
        }

        /**
         * Returns true when <code>feature</code> is a translated feature.
         */
        public static boolean isTranslatedFeature(RichFeature feature) {
            // Decided only by the name of the feature's type term being "translated"; its notes
            // are not consulted.
            if (Translatable.KEY_TRANSLATED.equals(
                    feature.getTypeTerm().getName()))
                return true;

            return false;
        }

        /**
         * Returns true if <code>frame</code> lies in 1..6 or -3..-1.
         */
        public static boolean isValidFrame(int frame) {
            if (frame > 0) {
                if (frame <= 6) return true;
                else return false;
            } else {
                if (frame >= -3 && frame < 0) return true;
                else return false;
            }
        }

        /**
         * Returns frame index to be used for reverse complementary translation.
         */
        public static int getReverseComplementaryFrame(
                int frame, int seqLength) {
            // A forward frame 1..3 maps to a reverse frame written as -1..-3, chosen by the
            // remainder of seqLength - frame.
            if (frame > 0 && frame <= 3) {
                int ret;
                // Java's % is negative when frame exceeds seqLength, so 3 is added to bring the
                // remainder into 0..2. Example: seqLength 10 and frame 1 give 9 % 3 = 0, hence -2;
                // frame 2 gives 8 % 3 = 2, hence -1.
                if ((ret = (seqLength - frame) % 3) < 0) ret += 3;
                switch (ret) {
                    case 0:
                        ret = -2;
                        break;
                    case 1:
                        ret = -3;
                        break;
                    case 2:
                        ret = -1;
                        break;
                }
                return ret;
            } else {
                // Reverse frames in either encoding come here, and 4..6 are first rewritten to
                // -1..-3; for example 5 becomes -2.
                int ret = frame;
                if (ret > 0) ret = -1 * (ret - 3);
                // The result is a forward frame from (seqLength + frame + 4) % 3. Example:
                // seqLength 10 and frame -2 give 12 % 3 = 0, hence 1, which inverts the forward
                // case where frame 1 gave -2.
                ret = (seqLength + ret + 4) % 3;
                switch (ret) {
                case 0:
                    ret = 1;
                    break;
                case 1:
                    ret = 2;
                    break;
                case 2:
                    ret = 3;
                    break;
                }
                return ret;
            }
        }

        /**
         * Returns the frame of the first note, in the note set's iteration order, whose term is
         * named "frame". The value is parsed by qualifierToFrame into 1..6 or 0, and a feature
         * with no such note yields 0.
         */
        public static int getFrame(RichFeature feature) {
            RichAnnotation annot = feature.getRichAnnotation();
            for (Iterator it = annot.getNoteSet().iterator(); it.hasNext();) {
                Note note = (Note) it.next();
                if (QUALIFIER_FRAME.equals(note.getTerm().getName()))
                    return Tools.qualifierToFrame(note.getValue());
            }
            return 0;
        }

        /**
         * Rotates the feature's stored frame by diff within its strand group (1..3 or 4..6),
         * writes it back through setFrame and returns it.
         */
        public static int translateFrame(RichFeature feature, int diff) {
            int ret;
            int currentFrame = Tools.getFrame(feature);
            // diff is reduced to 0..2 even when negative: -1 becomes 2 and -4 also becomes 2, so
            // shifting back one equals shifting forward two.
            diff = ((diff % 3) + 3) % 3;

            // With no effective shift the current frame, even 0, is returned and the feature is
            // not rewritten.
            if (diff != 0)
                switch (currentFrame) {
                    case 1 :
                    case 2 :
                    case 3 :
                        // Forward frames rotate within 1..3, with a remainder of 0 mapped to 3;
                        // frame 2 shifted by 2 gives 4 % 3 = 1.
                        if ((ret =
                                    (currentFrame + diff) % 3) == 0)
                            ret = 3;
                        break;
                    case 4 :
                    case 5 :
                    case 6 :
                        // Reverse frames rotate within 4..6. Frame 5 shifted by 2 gives 7 % 3 + 3
                        // = 4, and frame 4 shifted by 2 gives 0 + 3, which becomes 6.
                        ret = (currentFrame + diff) % 3 + 3;
                        if (ret == 3)
                            ret += 3;
                        break;
                    // A feature without a valid frame note, so frame 0, is left as it is.
                    default : return 0;
                }
            else
                return currentFrame;

            // setFrame replaces every note on the feature, so any other notes are dropped by a
            // shift.
            Tools.setFrame(feature, ret);

            return ret;
        }

        /**
         * Replaces the notes of <code>feature</code> with a single
         * QUALIFIER_FRAME note holding <code>frame</code>.
         */
        public static void setFrame(RichFeature feature, int frame) {
            // The frame is stored as its integer text, so reverse frames are written as 4..6
            // rather than -1..-3; qualifierToFrame reads back both forms.
            String frameStr = String.valueOf(frame);
            Note frameNote = new SimpleNote(
                    RichObjectFactory.getDefaultOntology().getOrCreateTerm(
                    QUALIFIER_FRAME), frameStr, 1);
            // A new set holding only this note replaces the feature's whole note set.
            Set noteSet = new TreeSet();
            noteSet.add(frameNote);
            feature.setNoteSet(noteSet);
        }

        /**
         * Uses as BEANS module to translate piece of modified sequence to the
         * specified frame(s).
         */
        public static void translateSequence(final Translatable sequence,
                final RichLocation cdsRegion, final int[] frames) {

            // The anonymous runnable copies the arguments into its own fields in an instance
            // initializer; the translation itself happens when invokeAtomicOnSequence calls run.
            SeqEditSupport.BioExceptionalRunnable r =
                    new SeqEditSupport.BioExceptionalRunnable() {

                private int[] frameNumbers;
                private Translatable target;
                private RichLocation location;

                {
                    this.frameNumbers = frames;
                    this.target = sequence;
                    this.location = cdsRegion;
                }

                @Override
                public final void run() {
                    // A null frame array leads to one call with a null frame. Otherwise each entry
                    // is converted with frameToQualifier and translated in array order.
                    if (frameNumbers == null) {
                        target.translateFrame(location, null);
                    } else {
                        for(int i = 0; i < frameNumbers.length; i++) {
                            target.translateFrame(location,
                                    Tools.frameToQualifier(frameNumbers[i]));
                        }
                    }
                }
            };
            // An IOException is not rethrown: it is logged at INFO under the sequence name and
            // signalled with a system beep, and the caller gets no sign of failure.
            try {
                SeqEditSupport.invokeAtomicOnSequence(sequence, r);
            } catch (IOException ex) {
                logger.log(Level.INFO, sequence.getName(), ex);
                Toolkit.getDefaultToolkit().beep();
                return;
            }
        }

        /**
         * Removes all translations from the sequence.
         */
        public static void clearTranslation(final Translatable sequence) {

            // Same pattern as translateSequence, with clearFrames as the only action.
            SeqEditSupport.BioExceptionalRunnable r =
                    new SeqEditSupport.BioExceptionalRunnable() {

                private Translatable target;

                {
                    this.target = sequence;
                }

                @Override
                public final void run() {
                    target.clearFrames();
                }
            };
            // Failures are handled as in translateSequence: logged, beeped and not rethrown.
            try {
                SeqEditSupport.invokeAtomicOnSequence(sequence, r);
            } catch (IOException ex) {
                logger.log(Level.INFO, sequence.getName(), ex);
                Toolkit.getDefaultToolkit().beep();
                return;
            }
        }

        /**
         * Mirrors translateSequence with the same arguments and the same error handling, but calls
         * removeTranslation for each frame.
         */
        public static void untranslateSequence(final Translatable sequence,
                final RichLocation cdsRegion, final int[] frames) {

            SeqEditSupport.BioExceptionalRunnable r =
                    new SeqEditSupport.BioExceptionalRunnable() {

                private int[] frameNumbers;
                private Translatable target;
                private RichLocation location;

                {
                    this.frameNumbers = frames;
                    this.target = sequence;
                    this.location = cdsRegion;
                }

                @Override
                public final void run() {
                    // A null frame array passes a null frame in a single call; otherwise each
                    // entry goes through frameToQualifier.
                    if (frameNumbers == null) {
                        target.removeTranslation(location, null);
                    } else {
                        for (int i = 0; i < frameNumbers.length; i++) {
                            target.removeTranslation(location,
                                Tools.frameToQualifier(frameNumbers[i]));
                        }
                    }
                }
            };
            try {
                SeqEditSupport.invokeAtomicOnSequence(sequence, r);
            } catch (IOException ex) {
                logger.log(Level.INFO, sequence.getName(), ex);
                Toolkit.getDefaultToolkit().beep();
                return;
            }
        }

        /**
         * Shifts the blocks of the six translated frames after an edit of the
         * region <code>begin</code>..<code>end</code> by <code>diff</code> and
         * returns the new location of each frame.
         */
        public static RichLocation[] editTranslatedFeature(
                RichFeature[] frames, int seqLength, int circularLength,
                int begin, int end, int diff) {
            // Index k collects the blocks that end up in frame k + 1, so blocks can change frame
            // when diff is not a multiple of 3. frames must have at least six entries, where index
            // i holds the feature of frame i + 1 or null.
            ArrayList[] locList = new ArrayList[6];

            for (int i = 0; i < 6; i++) {
                locList[i] = new ArrayList();
            }

            // Null entries are skipped. Each feature is split into its blocks, and each block is
            // handled on its own.
            for (int i = 0; i < 6; i++) {
                if (frames[i] != null) {
                    RichLocation location =
                            RichLocation.Tools.enrich(frames[i].getLocation());

                    for (Iterator iter = location.blockIterator();
                            iter.hasNext(); ) {

                        // Each block starts in its feature's frame and changes frame only when it
                        // is shifted by diff.
                        int newFrame = i + 1;
                        RichLocation locationOld = (RichLocation) iter.next();

                        // A circularLength of 0 means a linear sequence and leaves blocks as they
                        // are. Any other value is applied to every block built here and to the
                        // results.
                        if (circularLength != 0) {
                            locationOld.setCircularLength(circularLength);
                        }

                        int min = locationOld.getMin();
                        int max = locationOld.getMax();

                        // Blocks are tested against the edited region begin..end. Blocks lying
                        // wholly inside it are dropped. Blocks ending at or before begin fail the
                        // next test and are kept unchanged in their frame.
                        if (! (begin <= min && end >= max)) {
                            if (max > begin) {
                                // A block starting before the edit and ending inside it is cut
                                // back to min..begin and keeps its frame: block 10..30 with edit
                                // 20..40 becomes 10..20.
                                if (min < begin && max <= end) {
                                    //po editaci prvniho bloku a kdyz se jedna
                                    //o druhy blok v rade
                                    Position minPos =
                                            locationOld.getMinPosition();
                                    Position newBlockMax =
                                            new SimplePosition(begin);
                                    RichLocation locationNew =
                                            new SimpleRichLocation(
                                            minPos, newBlockMax, 0,
                                            locationOld.getStrand());
                                    if (circularLength != 0) {
                                        locationNew.setCircularLength(circularLength);
                                    }
                                    // Term, rank, feature and notes are carried over so the
                                    // rebuilt block stays tied to the same feature and data.
                                    locationNew.setTerm(locationOld.getTerm());
                                    locationNew.setRank(locationOld.getRank());
                                    locationNew.setFeature(locationOld.getFeature());
                                    locationNew.setNoteSet(locationOld.getNoteSet());
                                    locationOld = locationNew;

                                } else if (min >= begin && max > end) {
                                    //editace druheho bloku a kdyz se jedna
                                    //o bunku po prvniho

                                    int newStartPos = min + diff; //posunuta pozice
                                    // A block starting at or after begin and ending past end is
                                    // moved by diff, and one that starts inside the edit starts at
                                    // end + diff instead. With edit 20..40 and diff 5, block
                                    // 50..80 becomes 55..85 and block 30..80 becomes 45..85.
                                    int newStopPos = max + diff;

                                    //pokud se jedna o pozice druheho a vice bloku
                                    //posouvaji se jen linearnim posunem
                                    if (min <= end) {
                                        newStartPos = end + diff;
                                    }
                                    Position newBlockMinPos = new SimplePosition(newStartPos);
                                    Position newBlockMaxPos = new SimplePosition(newStopPos);
                                    RichLocation locationNew =
                                            new SimpleRichLocation(newBlockMinPos, newBlockMaxPos, 0, locationOld.getStrand());
                                    if (circularLength != 0) {
                                        locationNew.setCircularLength(circularLength);
                                    }
                                    locationNew.setTerm(locationOld.getTerm());
                                    locationNew.setRank(locationOld.getRank());
                                    locationNew.setFeature(locationOld.getFeature());
                                    locationNew.setNoteSet(locationOld.getNoteSet());
                                    locationOld = locationNew;

                                    // Shifting changes the reading phase, so the frame rotates by
                                    // diff % 3 within its strand group; 3 is added because diff
                                    // may be negative. Frame 1 with diff 1 gives 2, frame 6 with
                                    // diff 1 gives 3 + 1 = 4, and frame 1 with diff -2 gives (1 -
                                    // 2 + 3) % 3 = 2.
                                    newFrame = (newFrame > 3 ? 3 : 0)
                                            + ((newFrame + diff % 3 + 3) % 3);

                                    // A remainder of 0 stands for the last frame of the group: 0
                                    // becomes 3 for forward frames and 3 becomes 6 for reverse
                                    // ones. Frame 2 with diff 1 gives 0, hence 3.
                                    if (newFrame == 0 && i <= 2) {
                                        newFrame = 3;
                                    } else if (newFrame == 3 && i > 2) {
                                        newFrame = 6;
                                    }
                                } else if (min < begin && max > end) {
                                    //editovany blok lezi cely ve frame
                                    Position minPos =
                                            locationOld.getMinPosition();
                                    // A block spanning the whole edit is split in two. The part
                                    // before the edit, min..begin, keeps the original frame and is
                                    // stored at once, before newFrame is changed.
                                    Position newBlockMax = new SimplePosition(begin);
                                    RichLocation locationNew =
                                            new SimpleRichLocation(minPos, newBlockMax, 0, locationOld.getStrand());
                                    if (circularLength != 0) {
                                        locationNew.setCircularLength(circularLength);
                                    }
                                    locationNew.setTerm(locationOld.getTerm());
                                    locationNew.setRank(locationOld.getRank());
                                    locationNew.setFeature(locationOld.getFeature());
                                    locationNew.setNoteSet(locationOld.getNoteSet());

                                    //vytvoreno vlozeni noveho bloku pred editovany
                                    //blok..
                                    locList[newFrame - 1].add(locationNew);

                                    // The part after the edit runs from end + diff to the block's
                                    // max shifted by diff. Block 10..80 with edit 20..40 and diff
                                    // 5 yields 10..20 in the old frame and 45..85 in the rotated
                                    // frame.
                                    Position newBlockMin = new SimplePosition(end + diff);
                                    locationNew =
                                            (RichLocation) locationOld.translate(diff);
                                    Position maxPos = locationNew.getMaxPosition();
                                    locationNew = new SimpleRichLocation(
                                            newBlockMin, maxPos, 0, locationOld.getStrand());
                                    if (circularLength != 0) {
                                        locationNew.setCircularLength(circularLength);
                                    }
                                    locationNew.setTerm(locationOld.getTerm());
                                    locationNew.setRank(locationOld.getRank());
                                    locationNew.setFeature(locationOld.getFeature());
                                    locationNew.setNoteSet(locationOld.getNoteSet());
                                    locationOld = locationNew;

                                    // The trailing part has its frame rotated exactly as in the
                                    // previous branch.
                                    newFrame = (newFrame > 3 ? 3 : 0)
                                            + ((newFrame + diff % 3 + 3) % 3);

                                    if (newFrame == 0 && i <= 2) {
                                        newFrame = 3;
                                    } else if (newFrame == 3 && i > 2) {
                                        newFrame = 6;
                                    }
                                } else {
                                    continue;
                                }
                            }
                        } else {
                            // the block lies inside the edited region and is dropped
                            continue;
                        }
                        // Every kept block, shifted or not, is stored under its final frame.
                        locList[newFrame - 1].add(locationOld);
                    }
                }
            }

            // A frame where no block survived gets EMPTY_LOCATION, so none of the six result
            // entries is null.
            RichLocation[] result = new RichLocation[6];
            for (int i = 0; i < 6; i++) {
                if (locList[i].isEmpty()) {
                    result[i] = RichLocation.EMPTY_LOCATION;
                } else {
                    RichLocation finalLoc = null;
                    // A single block is enriched and given rank 1.
                    if (locList[i].size() == 1) { //jen jeden blok
                        Iterator it = locList[i].iterator();
                        if (it.hasNext()) {
                            finalLoc = RichLocation.Tools.enrich((Location) it.next());
                            finalLoc.setRank(1);
                        }
                    } else {
                        // Several blocks are merged, then ordered in a TreeSet by
                        // LocationUtil.LocationComparator. They are ranked 1, 2, 3 in that order
                        // and joined into one compound location.
                        Collection txor = RichLocation.Tools.merge(locList[i]);
                        Collection locs = new TreeSet(
                                new LocationUtil.LocationComparator());
                        for (Iterator iter = txor.iterator(); iter.hasNext();) {
                            locs.add(RichLocation.Tools.enrich((Location) iter.next()));
                        }
                        int count = 1;
                        for (Iterator iter = locs.iterator(); iter.hasNext();) {
                            ((RichLocation) iter.next()).setRank(count++);
                        }
                        finalLoc = RichLocation.Tools.construct(locs);
                    }
                    // The circular length is set on the final location as well as on each block.
                    if (circularLength != 0) {
                        finalLoc.setCircularLength(circularLength);
                    }
                    result[i] = finalLoc;
                }
            }

            return result;
        }

    }
}
