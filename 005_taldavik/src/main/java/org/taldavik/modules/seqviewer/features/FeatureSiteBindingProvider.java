package org.taldavik.modules.seqviewer.features;

import java.util.List;

import org.taldavik.modules.seqviewer.sequences.FeatureSite;

/**
 *
 * This describes a site binding provider class which can describe
 *   the site binding
 */
public interface FeatureSiteBindingProvider {

    /**
     * Returns the bindings known for the given site.
     */
    public List<FeatureBinding> getFeatureSiteBinding(FeatureSite site);
}
