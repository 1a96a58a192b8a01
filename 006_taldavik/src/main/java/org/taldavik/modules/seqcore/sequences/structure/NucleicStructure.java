package org.taldavik.modules.seqcore.sequences.structure;

import org.biojava.bio.symbol.SymbolList;

/**
 * Methods that have specific meaning for nucleic acid secondary structures.
 */
public interface NucleicStructure extends Representable
	{
	/**
	 * Get the structure's sequence.
	 * 
	 * @return the sequence of the structure
	 */
	public SymbolList getSymbolList();

	
	/**
	 * Free energy of the structure.
	 * 
	 * @param temperatureC
	 * @param nmSalt
	 * @return the free energy
	 */
	public double getFreeEnergy(double temperatureC, double nmSalt);
	
	/**
	 * Ignoring temperature / salt, return simple enthalpy of the structure.
	 * 
	 * @return the enthalpy
	 */
	public double getEnthalpy();
	
	/**
	 * Entropy change of the structure to a specific salt condition.
	 * It is assumed that the standard state correspond to 1 M, salt.
	 * 
	 * @param saltCondition
	 * @return the entropy
	 */
	public double getEntropy(double saltCondition);
	
	/**
	 * Thrown by structure computations. StemGenerator skips results that fail with it.
	 */
	public static class StructureException extends Exception
		{
		}
	}
