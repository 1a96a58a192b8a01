package org.taldavik.modules.seqformat.model;

/**
 * Model binding interface for sequence reading and manupulation for Richsequences
 */
public interface RichBinding extends org.mellavio.modules.seqformat.model.Binding {
    
    /**
     * Rules of ChangeSequence
     */
    public interface Seq extends org.mellavio.modules.seqformat.model.Binding.Seq {
        /**
         * Change biojava sequence data from the source model.
         * Write content to the binding.
         *
         * @throws SrcException if the change fails
         */
        public void changeSequence() throws org.mellavio.modules.seqformat.source.SrcException;
    }
}
