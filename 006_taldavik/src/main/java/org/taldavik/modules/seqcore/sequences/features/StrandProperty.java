/*
 * Read-only property that shows the strand of the owner node's feature as a single character. The
 * strand is read from the current location on every call.
 */
package org.taldavik.modules.seqcore.sequences.features;

import java.lang.reflect.InvocationTargetException;

import org.biojavax.bio.seq.RichLocation;
import org.openide.nodes.PropertySupport;

/**
 * Read-only strand property of a feature node: "+", "-" or "?" for an unknown strand.
 */
final class StrandProperty extends PropertySupport.ReadOnly<String>
{
    private final RichFeatureNode owner;

    StrandProperty(RichFeatureNode owner, String name, Class<String> type,
            String displayName, String shortDescription)
    {
        super(name, type, displayName, shortDescription);
        this.owner = owner;
    }

    @Override
    public String getValue() throws IllegalAccessException, InvocationTargetException
    {
        // Plain locations carry no strand, so the location is first converted to a RichLocation to
        // obtain one.
        RichLocation.Strand strand = RichLocation.Tools.enrich(owner.getFeature().getLocation()).getStrand();
        if (RichLocation.Strand.POSITIVE_STRAND.equals(strand))
        {
            return "+";
        }
        if (RichLocation.Strand.NEGATIVE_STRAND.equals(strand))
        {
            return "-";
        }
        // Any strand other than positive or negative, including unknown, falls through to "?".
        return "?";
    }
}
