package org.taldavik.modules.seqcore.sequences;

import org.biojava.utils.ChangeType;
import org.biojavax.bio.seq.RichLocation;

//interface for windows that have a RichSequence in some form at its 
//heart, which needs to know the current selection... (error logs won't, 
//for instance)
public interface SequenceSelector {
    /**
     * A no-op instance that exists only to give SELECTION a class to use as its change-type owner.
     */
    public static final Object support = new SequenceSelector() {
        @Override
        public final void setSelectedSequence(RichLocation loc) {
        }
    };

    /**
     * A change type that signals the selection of a sequence has changed.
     */
    public final static ChangeType SELECTION = new ChangeType("The selection of this sequence has changed", SequenceSelector.support.getClass(), "SELECTION");
    
    void setSelectedSequence(RichLocation loc);
}
