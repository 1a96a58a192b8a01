/*
 * Read-only property of a primer feature node that shows the GC content of a symbol list. The
 * owner node computes the value each time the property is read.
 */
package org.taldavik.modules.seqcore.sequences.features;

import java.lang.reflect.InvocationTargetException;

import org.biojava.bio.symbol.SymbolList;
import org.openide.nodes.PropertySupport;

/**
 * Read-only GC content property of a primer feature node.
 */
final class GcContentProperty extends PropertySupport.ReadOnly<String>
{
    private final RichFeatureNode owner;
    private final SymbolList seqList;

    GcContentProperty(RichFeatureNode owner, String name, Class<String> type,
            String displayName, String shortDescription, SymbolList seqList)
    {
        super(name, type, displayName, shortDescription);
        this.owner = owner;
        // The symbol list is fixed at construction, so the value describes that list and not any
        // later location of the feature.
        this.seqList = seqList;
    }

    @Override
    public String getValue() throws IllegalAccessException, InvocationTargetException
    {
        // Recomputed on every read; no result is cached here.
        return owner.SeqGCContent(seqList);
    }
}
