package org.mellavio.modules.biocore.sequences;

import java.io.IOException;

import org.biojava.bio.BioException;
import org.biojava.bio.seq.Sequence;
import org.biojava.bio.seq.SequenceIterator;

/**
 * Cookie that allows to obtain a sequence. The cookie is an object that is
 * retrieve from a Node and it containts some essential information of it.
 * 
 * <p>The Cookie is intended to work at a
 * number of levels within the tree hierarchy, as defined in SeqProvider.
 * <p>This cookie shares sequences from the top to the bottom. I.e. if a
 * data object is meant to be transformed and the transformation can be applied
 * to the range of that object it should be able to. I.e. the fasta file can
 * be transformed and re-simplify to a fasta file to the reading of only one
 * fasta sequence, then the children should be carrying only one sequence and
 * not all of the initial fasta file.
 * <br>This can make even the positions of the new feature a concatenation of the
 * original object if the object does not represent the entire sequence of the
 * parent. This is represented by the seq-format property of the cookie not
 * being equal to the possible representation of the sequence object.
 * 
 */
public interface SequenceCookie extends SeqProvider{
    
    /**
     * Returns the format bitmask in place at the moment for the sequence
     * object represented by the cookie or data object.
     * 
     * <br>This works with three different scenarios:
     * <ul>
     * <li> If the sequence potentially represented by the cookie is different
     * from the sequence that receives this object, then the format is the 
     * specific format coming with the sequence stream.
     * <li>If the underlying object does not actually support a given format 
     * for the object because it is not a per se a sequence carrying Node, like
     * a folder, then the method will return -1
     * <li>If the sequence potentially represented by the object could be of 
     * more than one format, then the sequence returned by the getSequence
     * method will only return a sequence in one of those formats. Which one
     * depends on the prioritization of the format.
     * </ul>
     * 
     * @return the byte mask representing the sequence format of the cookie
     */
    public int getSequenceFormat();
    
    /**
     * Returns true if implementing cookie allows it's seq-format to be set
     * 
     * @return true/false depending upon whether implmenting cookie allows it seq-format to be set
     */
    public boolean canSetFormat();
    
    /**
     * Sets the format bitmask of the cookie or data object.
     * 
     * <p> This method could be implement by data objects to set the format
     * bitmask to be returned by the getSequenceFormat method above.
     * <br>Throwing an IllegalArgumentException might be ok depending on
     * the object implementing this method.
     * 
     * @param format the possible formats of the object
     * @param setFlag if set to true it will actively set flag
     * 
     * @throws IllegalArgumentException if the format is different than
     * {DNA,RNA,PROTEIN} and the object does not allow for a RAW format
     */
    public void setSequenceFormat( int format, boolean setFlag ) 
    throws IllegalArgumentException;
    
    /**
     * Returns the sequence or sequences represented by the Node that receives
     * the cookie.
     * 
     * <p>It might be important to know that more data sequences should be
     * returned in the array in order of the data object.
     * 
     * @return the sequence or sequences represented by the cookie
     */
    @Override
    public Sequence[] getSequences();
    
    /** 
     * Allows to obtain a sequence iterator through which to iterate over the
     * sequences returned by the cookie objects. 
     * 
     * The iterator is useful if you don't know the length of the object, but 
     * you expect it to be sequential
     * 
     * @see #getSequences 
     * @return the sequence iterator in memory
     * @throws IOException if there is a problem in the exection
     * @throws BioException if there is a problem in the exectution that 
     *         occurs in the frame of the biological paradigm
     */
    public SequenceIterator getSequenceIterator()
    throws IOException, BioException;
    
}
