package org.mellavio.modules.biocore.sequences;

import org.biojava.bio.seq.Sequence;
import org.openide.nodes.Node;

/**
 * Cookie that allows to obtain a sequence. The cookie is an object that is
 * retrieve from a Node and it containts some essential information of it.
 * 
 * <p>The Cookie is intended to work at a number of levels within the tree
 * hierarchy. To simplify the number of cases in place, the
 * cookie comes with the definition of 5 levels that the cookie can support.
 * From top to bottom:
 * <ul>
 * <li>data level: The highest level at which it is possible to get a Sequence
 * cookie. Usually a data object that provides it.
 * <li>element level: The cookie comes representing a group of sequences as the
 * result of a certain selection, usually when you select a group of sequences
 * and a transformation on the selection is perform.
 * <li>component level: The cookie comes representing a group of sequences that
 * are component of a feature.
 * <li>feature level: The cookie comes representing a group of sequences that
 * are after applying a feature transformation. If that is the case, that 
 * sequence list can be transform further.
 * <li>CDS level: The sequence is an intermediate CDS sequence created by an
 * action on a feature. Any further modification to the features should be
 * applied to the 'parent' feature.
 * </ul>
 * 
 */
public interface SeqProvider extends Node.Cookie{
    
    /* The values defined for the positions within the tree hierarchy */
    /** Value defined for the data level */
    public static final int DataPosition = 0;
    /** Value defined for the element level */
    public static final int ElementPosition = 100;
    /** Value defined for the component level */
    public static final int ComponentPosition = 200;
    /** Value defined for the feature level */
    public static final int FeaturePosition =   300;
    /** Value defined for the CDS level */
    public static final int CDSPosition = 400;
    
    /** Returns the array of sequences for this cookie */
    public Sequence[] getSequences();
    
    /**
     * Returns a position within a hierarchy where this specific sequence is
     * placed. The purpose of this method is to allow you to differentiate
     * between cookies that are at the highest point of the tree hierarchy
     * from other more specific components like features.
     */
    public int getSeqPosition();
    
    
    
    /**
     * Sequence cookie at the data level
     */
    abstract class DataLevel implements SeqProvider{
        
        /**
         * The levels are abstract helpers that fix only the position; subclasses still supply
         * getSequences.
         */
        public DataLevel(){}
        
        /**
         * Positions are spaced 100 apart and ordered from the top of the tree down, so a lower
         * value means a higher level.
         */
        @Override
        public int getSeqPosition() { return SeqProvider.DataPosition; }
    }
    
    /**
     * Sequence cookie at the element level
     */
    abstract class ElementLevel implements SeqProvider{
        
        public ElementLevel(){}
        
        @Override
        public int getSeqPosition(){ return SeqProvider.ElementPosition; }
    
    }
    
    /**
     * Sequence cookie at the component level
     */
    abstract class ComponentLevel implements SeqProvider{
        
        public ComponentLevel(){}
        
        @Override
        public int getSeqPosition(){ return SeqProvider.ComponentPosition; }
    
    }
    
    /**
     * Sequence cookie at the feature level
     */
    abstract class FeatureLevel implements SeqProvider{
        
        public FeatureLevel(){}
        
        @Override
        public int getSeqPosition(){ return SeqProvider.FeaturePosition; }
    
    }
    
    
}
