/*
 * Read-only property that shows the location start of the owner node's current feature as text.
 * The value is recomputed on each read.
 */
package org.taldavik.modules.seqcore.sequences.features;

import java.lang.reflect.InvocationTargetException;

import org.mellavio.modules.biocore.sequences.FeatureUtil;
import org.openide.nodes.PropertySupport;

/**
 * Read-only start property of a feature node.
 */
final class StartProperty extends PropertySupport.ReadOnly<String>
{
    private final RichFeatureNode owner;

    StartProperty(RichFeatureNode owner, String name, Class<String> type,
            String displayName, String shortDescription)
    {
        super(name, type, displayName, shortDescription);
        this.owner = owner;
    }

    @Override
    public String getValue() throws IllegalAccessException, InvocationTargetException
    {
        // The feature is read from the owner at each call, so the start follows later location
        // changes.
        return String.valueOf(FeatureUtil.getFeatureLocationStart(owner.getFeature()));
    }
}
