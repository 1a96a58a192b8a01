/*
 * Read-only node property that joins a database name and an accession into one display string;
 * both parts are fixed when the property is built.
 */
package org.taldavik.modules.seqcore.sequences.features;

import java.lang.reflect.InvocationTargetException;

import org.openide.nodes.PropertySupport;

/**
 * Read-only cross reference property of a feature node, shown as
 * "dbname:accession".
 */
final class CrossRefProperty extends PropertySupport.ReadOnly<String>
{
    private final String dbname;
    private final String accession;

    CrossRefProperty(RichFeatureNode owner, String name, Class<String> type,
            String displayName, String shortDescription, String dbname, String accession)
    {
        super(name, type, displayName, shortDescription);
        this.dbname = dbname;
        this.accession = accession;
    }

    @Override
    public String getValue() throws IllegalAccessException, InvocationTargetException
    {
        // For example, dbname "taxon" with accession "9606" gives "taxon:9606". A null part shows
        // as "null" because of string concatenation.
        return dbname + ":" + accession;
    }
}
