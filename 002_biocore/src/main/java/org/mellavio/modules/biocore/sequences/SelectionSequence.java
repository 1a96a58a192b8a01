package org.mellavio.modules.biocore.sequences;

import org.biojavax.bio.seq.RichLocation;
import org.biojavax.bio.seq.RichSequence;

/**
 * Contract for selections of sequences.
 * 
 * <p>A selection sequence is created every time you have a selection made on a 
 * sequence. It is a (almost) complete representation of the original sequence,
 * but it is aware of the original sequence that it stems from and the location
 * or selection of the original sequence that created it.
 * <p>The 'getParent' method will return you the original sequence. The
 * 'getSelectionLocation' will return you the location or selection that was
 * used to create the Selection sequence.
 * 
 */
public interface SelectionSequence extends RichSequence{

    /** @return the parent of the selection */
    RichSequence getParent();

    /** @return the location or selection leading to the creation of the object */
    RichLocation getSelectionLocation();

}
