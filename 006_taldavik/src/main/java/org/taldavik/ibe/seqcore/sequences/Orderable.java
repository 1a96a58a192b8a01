package org.taldavik.ibe.seqcore.sequences;

/**
 * Ordering features.
 * 
 *
 */
public interface Orderable {

    /**
     * Orders features.
     */
    void orderFeatures();

}
