package org.taldavik.ibe.seqcore.sequences.io;

import java.util.LinkedHashSet;
import java.util.Set;

import org.biojava.bio.seq.io.ParseException;
import org.biojavax.bio.seq.RichFeature;
import org.biojavax.bio.seq.io.SimpleRichSequenceBuilder;

/**
 * Sequence builder used to build features only: every feature ended is kept,
 * in the order the features were ended, and returned by getFeatures().
 * <P>
 * The features have no parent sequence yet, so they are kept in insertion
 * order rather than in a sorted set.
 */
public class SimpleFeatureBuilder extends SimpleRichSequenceBuilder {

    private final Set<RichFeature> features = new LinkedHashSet<RichFeature>();

    /** Creates a new instance of SimpleFeatureBuilder */
    public SimpleFeatureBuilder() {
        super();
    }

    @Override
    public void endFeature() throws ParseException {
        // The feature is taken before the superclass call, so it is the feature that this call
        // ends. A feature that is ended twice is kept only once, at its first position.
        features.add(getCurrentFeature());
        super.endFeature();
    }

    /**
     * The features ended so far.
     */
    public Set<RichFeature> getFeatures() {
        // The live set is returned, not a copy, so callers see features ended later and can change
        // the set.
        return features;
    }
}
