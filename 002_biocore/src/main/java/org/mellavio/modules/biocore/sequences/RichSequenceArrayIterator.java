package org.mellavio.modules.biocore.sequences;

import java.util.NoSuchElementException;

import org.biojava.bio.BioException;
import org.biojava.bio.seq.Sequence;
import org.biojavax.bio.BioEntry;
import org.biojavax.bio.seq.RichSequence;
import org.biojavax.bio.seq.RichSequenceIterator;

/**
 * A simple Sequence Iterator, convenient if you want to bring a number of
 * objects and treat them like a sequence iterator of sorts. This class
 * is thread safe. It forces you to have an array of BioJavaX sequences though.
 * 
 */
public class RichSequenceArrayIterator implements RichSequenceIterator{
       
    /** Keeps the index of where we are */
    private int counter = 0;
    
    /** Locking for the thread safety */
    private final Object lock = new Object();
    
    /** The array that drives everything in this object */
    private final RichSequence[] array;
    
    /**
     * The constructor only needs an array of sequences to iterate. As there
     * is no way to set the array afterwards, this object has an immutable
     * array of sequences
     */
    public RichSequenceArrayIterator(RichSequence[] seqarray){
            
        array = seqarray;
        // The null check runs after the assignment, but the constructor throws either way, so no
        // instance ever holds a null array.
        if(array == null)throw new IllegalArgumentException("Array of " +
                        "sequences is null");
    }
    
    /**
     * Threadsafe way of obtaining the next sequence.
     */
    @Override
    public RichSequence nextRichSequence()
    throws NoSuchElementException,BioException{
            
        RichSequence sequence=null;
            
        synchronized (lock){
            // The read and the increment happen under one lock, so two threads never receive the
            // same element. Past the end this throws NoSuchElementException.
            if(counter >= array.length) throw new NoSuchElementException();
            sequence = array[counter++];
        }
        
        return sequence;
    
    }
        
    /**
     * Threadsafe way of knowing whether there is a next sequence
     */
    @Override
    public boolean hasNext(){
        
        boolean result;
        
        synchronized (lock){
            // Checking hasNext and then calling next is not atomic, so another thread may take the
            // last element in between.
            result = (counter<array.length);
        }
        
        return result;
        
    }
        
    /**
     * Returns the next entry if there is one
     *
     * @return the next available BioEntry
     */
    public BioEntry nextBioEntry()
    throws NoSuchElementException, BioException{
        
        RichSequence sequence=null;
            
        synchronized (lock){
            // Shares the counter with the other next methods, so mixing them still moves through
            // the array once.
            if(counter >= array.length) throw new NoSuchElementException();
            sequence = array[counter++];
        }
        
        return sequence;
        
    }
    
    /*
     * Obtains the next sequence
     */
    public Sequence nextSequence()
    throws NoSuchElementException, BioException{
        RichSequence sequence=null;
        synchronized (lock){
            if(counter >= array.length) throw new NoSuchElementException();
            sequence = array[counter++];
        }
        return sequence;
    }

}
