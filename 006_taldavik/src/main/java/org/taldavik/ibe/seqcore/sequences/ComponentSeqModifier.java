package org.taldavik.ibe.seqcore.sequences;

/**
 * Common methods for all Component Sequence modifier implementations.
 * 
 *
 */
public interface ComponentSeqModifier extends SeqModifier {

   
    
}
