package org.taldavik.modules.seqcore.sequences.features;

import java.lang.reflect.InvocationTargetException;

import org.openide.nodes.PropertySupport;

/**
 * Read-only type property of a feature node: the feature key.
 */
final class TypeProperty extends PropertySupport.ReadOnly<String>
{
    private final RichFeatureNode owner;

    TypeProperty(RichFeatureNode owner, String name, Class<String> type,
            String displayName, String shortDescription)
    {
        super(name, type, displayName, shortDescription);
        this.owner = owner;
    }

    @Override
    public String getValue() throws IllegalAccessException, InvocationTargetException
    {
        // Read from the node's feature field on each call, so a change of type shows at the next
        // read.
        return owner.feature.getType();
    }
}
