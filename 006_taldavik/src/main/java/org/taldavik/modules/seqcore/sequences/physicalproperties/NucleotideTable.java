package org.taldavik.modules.seqcore.sequences.physicalproperties;

/**
 * A table of values indexed by nucleotides (nearest-neighbour energies, absorption...).
 *
 */
public interface NucleotideTable {
    
    /**
     * The table name, as known by NNTableManager.
     */
    public String getName();
    
    /**
     * The unit of the values of the table.
     */
    public String getUnit();
    
    /**
     * The origin of the data.
     */
    public String getSource();
    
    /**
     * A description of the table.
     */
    public String getDescription();
}
