package org.mellavio.modules.biocore.sequences;

import java.util.Iterator;

import org.biojava.bio.symbol.Location;
import org.biojavax.Note;
import org.biojavax.RichObjectFactory;
import org.biojavax.bio.seq.RichFeature;
import org.biojavax.bio.seq.RichLocation;
import org.biojavax.ontology.ComparableTerm;

/**
 * Static helpers for the notes and locations of features.
 */
public final class FeatureUtil {

    private FeatureUtil() {}

    /** @return the first note of the feature whose term has the given name, or null */
    public static Note getNote(RichFeature f, String qualifier) {
        // Set iteration order decides which note counts as first when several share the term.
        for (Object o : f.getNoteSet()) {
            Note n = (Note) o;
            if (n.getTerm().getName().equals(qualifier)) {
                return n;
            }
        }
        return null;
    }

    /** @return the term of that name in the default ontology, the same instance on every call */
    public static ComparableTerm getTerm(String name) {
        // getOrCreateTerm adds the term to the default ontology when it is missing.
        return RichObjectFactory.getDefaultOntology().getOrCreateTerm(name);
    }

    public static int getFeatureLocationStart(RichFeature f) {
        // enrich wraps a plain location so the rich location helpers accept it.
        return LocationUtil.getLocationStart(RichLocation.Tools.enrich(f.getLocation()));
    }

    public static int getFeatureLocationEnd(RichFeature f) {
        return LocationUtil.getLocationEnd(RichLocation.Tools.enrich(f.getLocation()));
    }

    /** @return the sum of the lengths of the blocks of the feature's location */
    public static int getFeatureLength(RichFeature f) {
        int length = 0;
        // Gaps between blocks are not counted: blocks 1..10 and 21..30 give 20, not 30.
        for (Iterator<?> i = f.getLocation().blockIterator(); i.hasNext();) {
            Location block = (Location) i.next();
            // Coordinates are inclusive, so a block 10..12 counts 3.
            length += block.getMax() - block.getMin() + 1;
        }
        return length;
    }

    public static boolean isNegativeFeature(RichFeature f) {
        // Any strand other than negative, unknown included, gives false.
        return RichLocation.Tools.enrich(f.getLocation()).getStrand() == RichLocation.Strand.NEGATIVE_STRAND;
    }
}
