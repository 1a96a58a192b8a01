package org.taldavik.modules.seqcore.sequences.features;

import java.lang.reflect.InvocationTargetException;

import org.mellavio.modules.biocore.sequences.FeatureUtil;
import org.openide.nodes.PropertySupport;

/**
 * Read-only end property of a feature node.
 */
final class EndProperty extends PropertySupport.ReadOnly<String>
{
    /**
     * The node is kept and asked for its feature on every read, never the feature itself.
     */
    private final RichFeatureNode owner;

    EndProperty(RichFeatureNode owner, String name, Class<String> type,
            String displayName, String shortDescription)
    {
        super(name, type, displayName, shortDescription);
        this.owner = owner;
    }

    @Override
    public String getValue() throws IllegalAccessException, InvocationTargetException
    {
        // Computed on each read, not stored, so the value follows the feature's location when the
        // sheet asks.
        return String.valueOf(FeatureUtil.getFeatureLocationEnd(owner.getFeature()));
    }
}
