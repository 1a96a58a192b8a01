package org.taldavik.modules.seqcore.sequences.structure;

/**
 * Structures that implement this interfaces are able to represent (trace)
 * themselves in 2D
 */
public interface Representable
	{
	/**
	 * @return an array of string that constitutes a crude representation
	 * of this structure.
	 */
	public String[] getRepresentation();
	}
