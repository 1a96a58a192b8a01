/*
 * Maps a feature key to a two-element array of icon resource names, with the positive-strand icon
 * first and the negative-strand icon second; callers pick the index from the strand. Lookups are
 * exact and case-sensitive, so a key such as "cds" finds no entry and gets null from the map.
 */
package org.taldavik.modules.seqcore.sequences.features;

import java.util.HashMap;

/**
 * Icons of the feature keys: each entry holds the positive-strand icon at
 * index 0 and the negative-strand icon at index 1. Keys not listed get the
 * generic feature icons.
 */
final class FeatureIconMap extends HashMap<String, String[]>
{
    private static final long serialVersionUID = 1L;

    FeatureIconMap()
    {
        // Keys that have no strand-specific artwork repeat the same icon at both indexes, so the
        // strand makes no visible difference for them.
        put("source", new String[]{RichFeatureNode.sourceIcon, RichFeatureNode.sourceIcon});
        put("gene", new String[]{RichFeatureNode.genePositiveIcon, RichFeatureNode.geneNegativeIcon});
        // CDS and ORF share one icon pair, so coding regions look the same whichever key they
        // carry.
        put("CDS", new String[]{RichFeatureNode.orfIcon, RichFeatureNode.orfNegativeIcon});
        put("ORF", new String[]{RichFeatureNode.orfIcon, RichFeatureNode.orfNegativeIcon});
        put("exon", new String[]{RichFeatureNode.exonIcon, RichFeatureNode.exonNegativeIcon});
        // Introns use a single icon for both strands.
        put("intron", new String[]{RichFeatureNode.intronIcon, RichFeatureNode.intronIcon});
        put("primer_bind", new String[]{RichFeatureNode.primerIcon, RichFeatureNode.primerNegativeIcon});
        // misc_binding and protein_bind share the binding icon.
        put("misc_binding", new String[]{RichFeatureNode.bindingIcon, RichFeatureNode.bindingIcon});
        put("protein_bind", new String[]{RichFeatureNode.bindingIcon, RichFeatureNode.bindingIcon});
        put("rep_origin", new String[]{RichFeatureNode.replicationIcon, RichFeatureNode.replicationNegativeIcon});
        put("terminator", new String[]{RichFeatureNode.terminatorIcon, RichFeatureNode.terminatorNegativeIcon});
        put("promoter", new String[]{RichFeatureNode.promoterIcon, RichFeatureNode.promoterNegativeIcon});
        // misc_difference and variation share the difference icon.
        put("misc_difference", new String[]{RichFeatureNode.differenceIcon, RichFeatureNode.differenceIcon});
        put("variation", new String[]{RichFeatureNode.differenceIcon, RichFeatureNode.differenceIcon});
        put("misc_signal", new String[]{RichFeatureNode.missignalIcon, RichFeatureNode.missignalIcon});
        put("operon", new String[]{RichFeatureNode.operonIcon, RichFeatureNode.operonIcon});
        // stem_loop is drawn with the hairpin icon.
        put("stem_loop", new String[]{RichFeatureNode.hairpinIcon, RichFeatureNode.hairpinIcon});
        put("tRNA", new String[]{RichFeatureNode.trnaIcon, RichFeatureNode.trnaIcon});
        put("RBS", new String[]{RichFeatureNode.rbsIcon, RichFeatureNode.rbsIcon});
        put("repeat_region", new String[]{RichFeatureNode.repeatIcon, RichFeatureNode.repeatIcon});
        put("misc_recomb", new String[]{RichFeatureNode.recombinationIcon, RichFeatureNode.recombinationIcon});
        put("modified_base", new String[]{RichFeatureNode.modifiedIcon, RichFeatureNode.modifiedIcon});
        // misc_structure is one of the keys with distinct positive and negative icons, like gene,
        // exon, primer_bind, rep_origin, terminator and promoter.
        put("misc_structure", new String[]{RichFeatureNode.ssIcon, RichFeatureNode.ssNegativeIcon});
    }
}
