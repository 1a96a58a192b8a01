/*
 * Read-only property that shows the current length of the owner node's feature as text. The length
 * is computed from the feature's location on each read.
 */
package org.taldavik.modules.seqcore.sequences.features;

import java.lang.reflect.InvocationTargetException;

import org.mellavio.modules.biocore.sequences.FeatureUtil;
import org.openide.nodes.PropertySupport;

/**
 * Read-only length property of a feature node: the summed length of the location blocks.
 */
final class LengthProperty extends PropertySupport.ReadOnly<String>
{
    private final RichFeatureNode owner;

    LengthProperty(RichFeatureNode owner, String name, Class<String> type,
            String displayName, String shortDescription)
    {
        super(name, type, displayName, shortDescription);
        this.owner = owner;
    }

    @Override
    public String getValue() throws IllegalAccessException, InvocationTargetException
    {
        // The feature is fetched from the owner at read time, so the value follows location edits
        // made after the property was built.
        return String.valueOf(FeatureUtil.getFeatureLength(owner.getFeature()));
    }
}
