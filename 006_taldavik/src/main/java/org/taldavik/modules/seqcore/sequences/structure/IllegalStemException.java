package org.taldavik.modules.seqcore.sequences.structure;

/**
 * Exception to signal illegal dimer stems.
 * In a dimer stem there should be at least two continuous base pairs.
 */
public class IllegalStemException extends Exception
	{
	
	/**
	 * The message is passed through unchanged to Exception.
	 */
	public IllegalStemException(String message)
	    {
		super(message);
	    }
    }
