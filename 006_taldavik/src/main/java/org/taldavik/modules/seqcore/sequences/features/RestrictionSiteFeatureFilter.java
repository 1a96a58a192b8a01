/*
 * Shared single-instance filter that decides, feature by feature, whether a feature counts as a
 * restriction site.
 */
package org.taldavik.modules.seqcore.sequences.features;

import org.biojava.bio.molbio.RestrictionSite;
import org.biojava.bio.seq.Feature;
import org.biojava.bio.seq.FeatureFilter;
import org.biojavax.bio.seq.RichFeature;

/**
 * Accepts restriction site features: rich features from which a restriction
 * enzyme can be extracted, and plain {@link RestrictionSite} features.
 */
public class RestrictionSiteFeatureFilter implements FeatureFilter {

    private static RestrictionSiteFeatureFilter defaultInstance =
            new RestrictionSiteFeatureFilter();

    public static RestrictionSiteFeatureFilter getDefault() {
        return defaultInstance;
    }

    /**
     * The RichFeature check comes first, so a rich feature is judged only by whether an enzyme can
     * be extracted from it, even if it is also a RestrictionSite.
     */
    public boolean accept(Feature feature) {
        if (feature instanceof RichFeature) {
            RichFeature richFeature = (RichFeature) feature;
            if (FeatureUtilities.extractREFromFeature(richFeature) != null) {
                return true;
            }
            return false;
        } else {
            return (feature instanceof RestrictionSite);
        }
    }
}
