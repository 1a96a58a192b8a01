package org.taldavik.ibe.seqcore.sequences;

/**
 * Contains the set of keys that are used as
 * property names.
 */
public interface SequenceProperties {
    /** The key for the sequence length property.
     */
    String PROP_SEQLENGTH = "length";
    /** The key for the percentage of GC sequence content property.
     */
    String PROP_SEQGCCONTENT = "seqgccontent";
    /** The key for the sequence Tm property.
     */
    String PROP_SEQTM = "seqtm";
    /** The key for the sequence molecular weight property.
     */
    String PROP_MW = "molecularweight";
    /** The key for the sequence isoelectric point property.
     */
    String PROP_PI = "isoelectricpoint";
        
}
