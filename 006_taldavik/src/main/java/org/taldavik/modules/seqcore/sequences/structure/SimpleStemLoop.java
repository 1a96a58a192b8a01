package org.taldavik.modules.seqcore.sequences.structure;

import org.biojava.bio.symbol.AtomicSymbol;
import org.biojava.bio.symbol.Symbol;
import org.biojava.bio.symbol.SymbolList;
import org.taldavik.modules.seqcore.sequences.physicalproperties.NNTableManager;

/**
 * A structure made of two neighbouring base pairs: a stack, a mismatch pair, or a single-base
 * bulge. The enthalpy and entropy are computed lazily from the default DNA tables.
 */
public class SimpleStemLoop implements NucleicStructure
	{
	/**
	 * The first of the base pairs that this structure is composed
	 */
	private BasePair fivePrimePair;
	
	/**
	 * The second of the base pairs that this structure is composed
	 */
	private BasePair threePrimePair;
	
	private double enthalpyValue = 0;
	
	private double entropyValue = 0;
	
	private boolean computed = false;

	public SimpleStemLoop(BasePair fivePrimePair, BasePair threePrimePair)
		{
		this.fivePrimePair = fivePrimePair;
		this.threePrimePair = threePrimePair;
		}

	public SymbolList getSymbolList()
		{
		return this.fivePrimePair.getSymbolList();
		}
	
	public SymbolList getSecondSymbolList()
		{
		return this.fivePrimePair.getSecondSymbolList();
		}

	/**
	 * Get the first base pair in the structure.
	 * Note that the first pair is from the 5 prime to the 3 prime.
	 * 
	 * @return the first base pair of the loop base pairs.
	 */
	public BasePair get5pBasePair()
		{
		return this.fivePrimePair;
		}
	
	/**
	 * Get the last pair in the structure.
	 * Note that the last pair is from the 5 prime to the 3 prime.
	 * 
	 * @return the second base pair of the loop base pairs.
	 */
	public BasePair get3pBasePair()
		{
		return this.threePrimePair;
		}

	/**
	 * Returns the free energy for a simple stem loop structure, computed
	 * from the enthalpy and the entropy at the given temperature.
	 * Only the standard salt concentration (1000.0) is accepted.
	 * 
	 * @param temperature temperature in Celsius
	 * @param saltConcentration salt concentration, must be standard.
	 * @return the free energy for the structure.
	 */
	public double getFreeEnergy(double temperature, double saltConcentration)
		{
		// The tables only hold values for the 1 M standard state, which is given here as 1000.0
		// mM.
		if(saltConcentration != 1000.0)
			throw new IllegalArgumentException("Non-standard salt concentration for simple loop");
		
		// dG = dH - T*dS. The temperature is converted to Kelvin, and the entropy is divided by
		// 1000 to turn cal into kcal. For example, dH -8 and dS -22 at 37 C give -8 + 310.15*0.022
		// = -1.18.
		return(this.getEnthalpy() - 
			   ((temperature - NNEnergyTable.KELVINTOCELSIUS) * 
			    this.getEntropy(1000.0) / 1000.0));
		}
	
	private void computeEnergies()
		{
		if(this.computed)
			return;
		
		// The flag is set before the lookups, so if a lookup throws, later calls return the zero
		// defaults instead of retrying.
		this.computed = true;
		
		// The return value is ignored; the call only makes sure the manager is initialised before
		// the static table lookups.
		NNTableManager.getDefault();
		NNEnergyTable.DNAStackEnergy enthalpy = (NNEnergyTable.DNAStackEnergy)NNTableManager.tableForName(NNTableManager.DNASTACKENTHALPY);
		NNEnergyTable.DNAStackEnergy entropy = (NNEnergyTable.DNAStackEnergy)NNTableManager.tableForName(NNTableManager.DNASTACKENTROPY);

		this.enthalpyValue = enthalpy.getEnergy(this);
		this.entropyValue = entropy.getEnergy(this);
		}
	
	public double getEnthalpy()
		{
		this.computeEnergies();
		return(this.enthalpyValue);
		}

	public double getEntropy(double saltConcentration)
		{
		assert(saltConcentration == 1000.0) : "error, entropy on simple loop only available at 1 M NaCl";
		
		this.computeEnergies();
		return(this.entropyValue);
		}
	
	public String[] getRepresentation()
		{
		throw new IllegalStateException("Not implemented yet");
		}

	/**
	 * A pair of loop 5''-a-RA-b-3'' is made by a continous set of 
	 * 5M bases a-b and 3M bases RA.
	 * 
	 * Forward bulges happens when this intercalate structure exist:
	 * 5'-a-al-b-3'
	 *     RAr
	 * 3'-RA-3'.
	 * 
	 * The "r" in the above structure would be a forward bulge, that is,
	 * a loop that affect the position of the 3''of the loop 5'-a-al-b-3'.
	 * That is, more alpha one "al" would have to be added to make the indexes
	 * fit. 
	 * 
	 * The details of the intercalate structure is defined in the
	 * bulgeSymbol method.
	 * 
	 * In a simple stem with "inboxables" the intercalate pair can 
	 * not be in a box.
	 * 
	 * @return true if the loop has a forward bulge
	 */
	public boolean hasForwardBulge()
		{
		// A gap of more than one on the first strand means an unpaired base between the pairs.
		if((this.threePrimePair.getIndex() - this.fivePrimePair.getIndex()) > 1)
			return true;
		else
			return false;
		}

	/**
	 * A pair of loop 5''-a-RA-b-3'' is made by a continous set of 
	 * 5M bases a-b and 3M bases RA.
	 * 
	 * Backward bulges happens when this intercalate structure exist:
	 * 5'-a-al-b-3'
	 *     RAr
	 * 3'-RA-3'.
	 * 
	 * The details of the intercalate structure is defined in the
	 * bulgeSymbol method.
	 * 
	 * In a simple stem with "inboxables" the intercalate pair can 
	 * not be in a box.
	 * 
	 * @return true if the loop has a backward bulge
	 */
	public boolean hasBackwardBulge()
		{
		// On the second strand the index runs backwards, so the 5' pair's second index is the
		// larger one.
		if((this.fivePrimePair.getSecondIndex() - this.threePrimePair.getSecondIndex()) > 1)
			return true;
		else
			return false;
		}

	/**
	 * Determines the bulge symbol an alpha.
	 * A simple loop with forward bulges is made of a continous set of
	 * 5'pairs ab and 3'pairs RA.
	 * Note that in this structure, a is the i base pair and RA is the
	 * index + rAIndexInBasePair pair.
	 * 
	 * An intercalated molecule is hard to put. Its a structure
	 * between the two pairs. This is represented by the "B" carac.
	 * The forward bulge occur in the "r" gap present in the structure
	 * here:
	 * 
	 * 5M-a-B-b-3M
	 *     RAr
	 * 3M-RA-3M
	 * 
	 * For backward, the same logic applies, with the basis reversed.
	 * 
	 * a-b are not always adjacent. If a loop has forward bulges,
	 * then this means that there is a shift in base pair Aab,
	 * so that all rAIndexInBasePair after are also shifted. If a loops
	 * has a backward bulge, a decrement of index won't happen for a, but
	 * instead for pair Arbs. Remember that a to B are always adjacents by
	 * definition.
	 * 
	 * @return the bulge symbol or null if it has no bulge.
	 */
	public Symbol bulgeSymbol()
		{
		if(this.hasForwardBulge())
			{
			// Only the base right after the 5' pair is returned; a bulge longer than one base is
			// not described further.
			return this.fivePrimePair.getSymbolList()
				.symbolAt(this.fivePrimePair.getIndex() + 1);
			}
		else if(this.hasBackwardBulge())
			{
			return this.threePrimePair.getSecondSymbolList()
				.symbolAt(this.threePrimePair.getSecondIndex() + 1);
			}
		else
			return null;
		}
	
	/**
	 * The loop 5''-a-RA-b-3'' is made of 2 base pairs,
	 * described by the init and end int arguments, that it is 
	 * from a 5''to 3''
	 * 
	 * @return true if one of the loop is a mismatch
	 */
	public boolean hasMismatches()
		{
		// Evaluating either pair fills in its mismatch cache.
		if(this.fivePrimePair.isMismatch() || this.threePrimePair.isMismatch())
			return true;
		else
			return false;
		}
	
	/**
	 * Check if the two loops are identical to each other.
	 * Check base pair by base pair in the same 5y to 3y direction.
	 * 
	 * This method notes if loop have same basis, in the same order,
	 * and have forward or backward bulges. This method doesn't
	 * care about the position of the structure loop on the sequence.
	 * 
	 * To be considered loops with forward bulged, their bulged symbol
	 * should be the same. Forward bulges can be at one place and still
	 * be identical.
	 * 
	 * @param anotherLoop the loop to check.
	 * @return true if the loops are identical.
	 */
	public boolean isSameLoop(SimpleStemLoop anotherLoop)
		{
		BasePair otherFivePrimePair = anotherLoop.get5pBasePair();
		BasePair otherThreePrimePair = anotherLoop.get3pBasePair();
		
		if(this.fivePrimePair.isSamePair(otherFivePrimePair) &&
		   this.threePrimePair.isSamePair(otherThreePrimePair))
			{
			// no need to check the intercalate symbol is there is none.
			// we already know the the 2 base pairs are identical by the test above, 
			// and that 1) has bulge = 1) has bulge,
			// and 2) has no bulge = 2) has no bulge.
			// This little tree of truth resume all cases
			// the the bulge symbol is null.

			if((this.hasForwardBulge() && !anotherLoop.hasForwardBulge()))
				{
				return false;
				}
			if(this.hasBackwardBulge() && !anotherLoop.hasBackwardBulge())
				{
				return false;
				}

			Symbol bulge1 = this.bulgeSymbol();
			Symbol bulge2 = anotherLoop.bulgeSymbol();
				
			if(bulge1 != null)
				{
				return(bulge1.equals(bulge2));
				}
			else if(bulge2 == null)
			  return true;
			else
			  return false;
			}
		else
		   	return false;
		}
		
	/**
	 * Check if two stem loops are inverse of each other. Base pairs are equal,
	 * but in an inverted sens, 5''-3'' and 3''-5''
	 * 
	 * @param anotherLoop the loop to check.
	 * @return true if the loops are inverted.
	 */
	public boolean isInvertedLoop(SimpleStemLoop anotherLoop)
		{
		BasePair otherFivePrimePair = anotherLoop.get5pBasePair();
		BasePair otherThreePrimePair = anotherLoop.get3pBasePair();
		
		if(this.fivePrimePair.isInvertedPair(otherThreePrimePair) &&
		   this.threePrimePair.isInvertedPair(otherFivePrimePair))
			{
			// no need to check the intercalate symbol is there is none.
			// we already know the the 2 base pairs are identical by the test above,
			// and that 1) has bulge = 1) has bulge,
			// and 2) has no bulge = 2) has no bulge.
			// This little tree of truth resume all cases
			// the the bulge symbol is null.

			if((this.hasForwardBulge() && !anotherLoop.hasBackwardBulge()))
				{
				return false;
				}
			if(this.hasBackwardBulge() && !anotherLoop.hasForwardBulge())
				{
				return false;
				}

			Symbol bulge1 = this.bulgeSymbol();
			Symbol bulge2 = anotherLoop.bulgeSymbol();

			// no need to compare in reverse sens, works fine as
			// is since if two pairs are inverted, if one has a bulge,
			// the other SHOULDN'T have one, otherwise the structure will be
			// shifted and the base pairs won't be identical.
			if(bulge1 != null)
				{
				return(bulge1.equals(bulge2));
				}
			else if(bulge2 == null)
			  return true;
			else
			  return false;
			}
		else
		   	return false;
		}

	
	public SimpleStemLoop inverse()
		{
		// The pairs swap positions and each one is itself inverted, so the old 3' pair becomes the
		// new 5' pair.
		SimpleStemLoop first = new SimpleStemLoop(this.threePrimePair.inverse(),
				this.fivePrimePair.inverse());
		
		return first;
		}
	
	public boolean isAtomic()
		{
		if(!this.get3pBasePair().isAtomic())
			return false;
		
		if(!this.get5pBasePair().isAtomic())
			return false;
		
		Symbol bulge;
		
		if((bulge = this.bulgeSymbol()) != null)
			{
			if(!(bulge instanceof AtomicSymbol))
				return false;
			}
		
		return true;
		}
	}
