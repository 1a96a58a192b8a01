/*
 * Reads, creates and locates feature colors, stored as whole numbers where 0 means no color. There
 * are two kinds: a region color is a separate feature of type "color" with a "number" note, and a
 * symbol color is a "color" note on any feature. The getters return 0 when a value is missing,
 * does not parse or fails isValidColor. getColorFeature and getNoColorBounds both walk the extra
 * features of a sequence that is an ExtraFeatureHolder, keep only those with a valid region color
 * and test a position against each block of their locations.
 */
package org.taldavik.modules.seqcore.sequences.features;

import java.util.Iterator;
import java.util.TreeSet;

import org.mellavio.modules.biocore.sequences.AnnotationUtil;
import org.mellavio.modules.biocore.sequences.FeatureUtil;
import org.biojava.bio.symbol.Location;
import org.biojavax.Note;
import org.biojavax.RichAnnotation;
import org.biojavax.RichObjectFactory;
import org.biojavax.SimpleNote;
import org.biojavax.SimpleRichAnnotation;
import org.biojavax.bio.seq.RichFeature;
import org.biojavax.bio.seq.RichLocation;
import org.biojavax.bio.seq.RichSequence;
import org.taldavik.ibe.seqcore.sequences.ExtraFeatureHolder;
import org.taldavik.modules.seqcore.sequences.SeqUtilities;

/**
 * Feature Color functionality.
 * <P>
 * Colors are stored in datamodel as a color feature.
 * The null color representation is 0.
 */
public class ColorUtilities {
    
    /**
     * Exclusive upper bound on color numbers. The field is static but not final, so assigning it
     * changes the valid range for every caller.
     */
    public static int MAX_COLORS = 36;
    
    /**
     * Utility Class. No public constructor.
     */
    private ColorUtilities() {
    }
    
    public static boolean isValidColor(int color) {
        // With MAX_COLORS at 36 the accepted range is 1 to 35: 35 passes, while 0 and 36 fail.
        if (color>0 && color<MAX_COLORS)
            return true;
        return false;
    }
    
    /**
     * Extract the color value from a feature.
     * Returns 0 if an error occured.
     */
    public static int getColorFromFeature(RichFeature feature) {
        // Only features typed "color" carry a region color; any other feature gives 0 without its
        // notes being read.
        if (feature.getTypeTerm().getName().equals("color")) {
            Note note = FeatureUtil.getNote(feature, "number");
            if (note!=null) {
                String value = note.getValue();
                int color;
                try {
                    color = Integer.parseInt(value);                    
                } catch (NumberFormatException nfe) {
                    // the value may be surrounded by quotes,
                    // that's what we strip right here.
                    if (value.startsWith("\"") && value.endsWith("\"") && value.length()>2) {
                        // Drops one quote character from each end, so "\"7\"" becomes "7" and
                        // parses to 7; the length check above keeps "\"\"" from being reduced to
                        // an empty string.
                        value = value.subSequence(1, value.length()-1).toString();
                        try {
                            color = Integer.parseInt(value);
                        } catch (NumberFormatException ex) {
                            return 0;
                        }
                    } else
                        return 0;
                }
                // A number that parses but is out of range, such as 40, falls through to the final
                // return of 0.
                if (isValidColor(color))
                    return color;
            }  
        }
        return 0;
    }

    /**
     * Returns true if feature as a color feature
     * else false
     */
    public static boolean isColorFeature(RichFeature feature) {
        if (feature.getTypeTerm().getName().equals("color"))
            return true;
        return false;
    }

    /**
     * Create a RichFeature.Template that can be used to
     * construct a new color RichFeature.
     */    
    public static RichFeature.Template createColorFeatureTemplate(
            RichLocation richLocation,int color) {
        // The "number" note written below holds the color as decimal text, which is the form
        // getColorFromFeature parses back.
        RichFeature.Template template = new RichFeature.Template();
        SimpleRichAnnotation annotation = new SimpleRichAnnotation();
        template.annotation = annotation;
        template.sourceTerm = SeqUtilities.getTaldavikTerm();
        template.typeTerm = RichObjectFactory.getDefaultOntology().
            getOrCreateTerm("color");
        template.location = richLocation;
        // This sets the rank on the caller's own location object, which the template also holds,
        // not on a copy.
        richLocation.setRank(1);
        template.rankedCrossRefs = new TreeSet<>();
        template.featureRelationshipSet = new TreeSet<>();
        AnnotationUtil.addNote(annotation, "number", String.valueOf(color), true);
        return template;
    }       
    
    /**
     * Get a color feature that holds the position.
     * <P>
     * Returns null if no such feature
     */
    public static RichFeature getColorFeature(RichSequence richSequence,
            int position) {
        // A sequence that is not an ExtraFeatureHolder has no extra features to search, so it
        // always gives null.
        if (richSequence instanceof ExtraFeatureHolder) {
            Iterator it = ((ExtraFeatureHolder)richSequence).extraFeatures();
            while (it.hasNext()) {
                RichFeature feature = (RichFeature)it.next();
                int color = getColorFromFeature(feature);
                if (isValidColor(color)) {
                    RichLocation richLocation = RichLocation.Tools.enrich(feature.getLocation());
                    // The overall min/max span is only a quick reject, because a split location
                    // can have gaps. For example, with blocks 10..20 and 30..40, position 25
                    // passes this check but matches no block.
                    if (position>=richLocation.getMin() &&
                            position<=richLocation.getMax()) {
                        Iterator blockIt = richLocation.blockIterator();
                        while (blockIt.hasNext()) {
                            Location block = (Location)blockIt.next();
                            if (position>=block.getMin() &&
                                    position<=block.getMax()) {
                                // If colored regions overlap, the first matching feature in
                                // iteration order is returned.
                                return feature;
                            }
                        }
                    }
                }
            }
        }
        return null;
    }
    
    /**
     * Inspect the position for bounds.
     * <P>
     * If the position is inside a color feature, return null (no bounds).
     * Getting the bounds returns the indexes as following:<BR>
     * int[0] = lower position<BR>
     * int[1] = higher position<BR>
     */
    public static int[] getNoColorBounds(RichSequence richSequence,
            int position) {
        if (richSequence instanceof ExtraFeatureHolder) {
            // The bounds start as the whole sequence, 1..length. Each colored block below the
            // position raises lower to just past that block, and each block above it lowers higher
            // to just before it. Example: length 100, position 50, blocks 10..20 and 70..80 give
            // {21, 69}.
            int lower = 1;
            int higher = richSequence.length();
            Iterator it = ((ExtraFeatureHolder)richSequence).extraFeatures();
            while (it.hasNext()) {
                RichFeature feature = (RichFeature)it.next();
                int color = getColorFromFeature(feature);
                if (isValidColor(color)) {
                    RichLocation richLocation = RichLocation.Tools.enrich(feature.getLocation());
                    Iterator blockIt = richLocation.blockIterator();
                    while (blockIt.hasNext()) {
                        Location block = (Location)blockIt.next();
                        if (position>=block.getMin() &&
                                position<=block.getMax()) {
                            // A position inside any colored block has no uncolored gap around it.
                            return null;
                        } else if (position>block.getMax()) {
                            if (lower<=block.getMax())
                                lower = block.getMax()+1;
                        } else if (position<block.getMin()) {
                            if (higher>=block.getMin())
                                higher = block.getMin()-1;
                        }
                    }
                }
            }
            // If no block narrowed the range, null is returned, the same result as for a position
            // inside a color.
            if (lower!=1 || higher!=richSequence.length())
                return new int[] {lower,higher};
        }
        return null;
    }
    
    /**
     * All feature types are colorable.
     */
    public static boolean isSymbolColorable(RichFeature feature) {
        return true;
    }
    
    /**
     * Reads the "color" note on the feature itself, not a color-typed feature. Unlike
     * getColorFromFeature there is no quote stripping, so "\"7\"" gives 0.
     */
    public static int getSymbolColor(RichFeature feature) {
        Note note = FeatureUtil.getNote(feature, "color");
        if (note!=null) {
            String value = note.getValue();
            int color;
            try {
                color = Integer.parseInt(value);                    
            } catch (NumberFormatException nfe) {
                return 0;
            }
            if (isValidColor(color))
                return color;
        }
        return 0;
    }
    
    public static boolean setSymbolColor(RichFeature feature, int color) {
        // Color 0 is allowed through as the request to clear the color; any other invalid value is
        // refused with false.
        if (color != 0 && !isValidColor(color))
            return false;
        Note note = FeatureUtil.getNote(feature, "color");
        if (note == null) {
            // The new note is ranked one past the current note count; for example, 3 notes give
            // rank 4.
            int rank = feature.getNoteSet().size() + 1;
            Note newNote = new SimpleNote(FeatureUtil.getTerm("color"), String.valueOf(color), rank);
            feature.getRichAnnotation().addNote(newNote);
        } else {
            String value = note.getValue();
            // An unchanged value returns false, so true always means the annotation was changed.
            if (String.valueOf(color).equals(value)) {
                return false;
            } else if (color != 0) { // change
                note.setValue(String.valueOf(color));
            } else {  // remove
                RichAnnotation ann = feature.getRichAnnotation();
                ann.removeNote(note);
            }
        }
        return true;
    }

}
