/*
 * Background task that collects the features of the given cookies and passes them, in cookie
 * order, to the sequence as its selected features. Nothing happens when the sequence is not a
 * FeatureSelector.
 */
package org.taldavik.modules.seqcore.sequences.features;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.biojavax.bio.seq.RichFeature;
import org.biojavax.bio.seq.RichSequence;

/**
 * Selects the features of the cookies in their sequence, when the sequence
 * supports feature selection.
 */
final class SelectFeaturesTask implements Runnable
{
    private final Collection<? extends RichFeatureCookie> cookies;
    private final RichSequence sequence;

    SelectFeaturesTask(RichFeatureNode.SelectFeatureAction action,
            Collection<? extends RichFeatureCookie> cookies, RichSequence sequence)
    {
        this.cookies = cookies;
        this.sequence = sequence;
    }

    @Override
    public void run()
    {
        // Other sequence types are skipped without any message.
        if (sequence instanceof FeatureSelector)
        {
            List<RichFeature> features = new ArrayList<RichFeature>();
            for (RichFeatureCookie cookie : cookies)
            {
                features.add(cookie.getFeature());
            }
            ((FeatureSelector) sequence).setSelectedFeature(features.toArray(new RichFeature[features.size()]));
        }
    }
}
