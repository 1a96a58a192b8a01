package org.taldavik.modules.seqcore.sequences.structure;

import java.util.Iterator;

import org.biojava.bio.seq.DNATools;
import org.biojava.bio.symbol.Alphabet;
import org.biojava.bio.symbol.AtomicSymbol;
import org.biojava.bio.symbol.FiniteAlphabet;
import org.biojava.bio.symbol.Symbol;
import org.taldavik.modules.seqcore.sequences.physicalproperties.NNTableManager;
import org.taldavik.modules.seqcore.sequences.physicalproperties.NucleotideTable;

/**
 * Represents a Nearest Neighbor table with entries for energies
 * based on the Nearest Neighbor model.
 * 
 * This model assumes the interaction between the pairs in a structure
 * is due to the domino effect, that is, the interaction between two pairs
 * is in conjunction with their immediately neighboring ones.
 * 
 * Entries are based on studies by Watson/Crick, Breslauer and Freier.
 * Therefore, the enthalpy and free energy values follow Watson/Crick's convention
 * of positive energy for a favorable pairing and negative energy for an
 * unfavorable one. Note however that the entropy follow the regular convention
 * of favorable pairing are a disorder of the system, accordingly, there are
 * expressed here as a negative value.
 */
public abstract class NNEnergyTable implements NucleotideTable
	{
	public static String FREE_ENERGY = "free_energy";
	public static String ENTHALPY = "enthalpy";
	public static String ENTROPY = "entropy";
	
	public static String KCALPERMOL = "kcal/mol";
	public static String CALPERKMOL = "cal/k.mol";
	public static String EU = "e.u.";
	/**
	 * The value is added by subtracting it, so 37 C becomes 37 + 273.15 = 310.15 K.
	 */
	public static double KELVINTOCELSIUS = -273.15;
	/**
	 * Gas constant in cal/(K.mol).
	 */
	public static double R = 1.987;

	private String name;
	private String type;
	private String energyType;
	private String unit;
	private double monovalentCathions;
	private String source;
	private String description;
	
	public NNEnergyTable(String name, String type, String energyType, String unit)
		{
		if(name == null || name.length() == 0)
			throw new IllegalArgumentException("table name cannot be null or empty");
		
		this.name = name;
		this.type = type;
		this.energyType = energyType;
		this.unit = unit;
		
		// Starts at 0 mM until setMonoValentCathions is called.
		this.monovalentCathions = 0;
		}

	public String getName()
    	{
        return this.name;
    	}
	
	public String getType()
		{
		return this.type;
		}

	public String EnergyType()
		{
		return this.energyType;
		}
	
	public String getUnit()
		{
		return this.unit;
		}
	
	// in mM
	public void setMonoValentCathions(double monovalentCathions)
		{
		this.monovalentCathions = monovalentCathions;
		}
	
	public double getMonovalentCathions()
		{
		return this.monovalentCathions;
		}
	
	/**
	 * Sets the source of the energy data.
	 * 
	 * @param source the origin of data.
	 */
	public void setSource(String source)
		{
		this.source = source;
		}
	
	/**
	 * Returns the information about the data source.
	 * 
	 * @return the origin of the data.
	 */
	public String getSource()
		{
		return this.source;
		}
	
	/**
	 * Sets a description of the table.
	 * 
	 * @param description
	 */
	public void setDescription(String description)
		{
		this.description = description;
		}
	
	public String getDescription()
		{
		return this.description;
		}

	/**
	 * Returns the energy for this combination of symbols.
	 * Computed as the mean of the energy of ambiguous values.
	 * 
	 * The order the symbols is important
	 * 
	 * @param symbol1 the first symbol
	 * @param symbol2 the second symbol
	 * @return the energy of the symbol combination
	 */
	public double getEnergy(Symbol symbol1, Symbol symbol2)
		{
		if(symbol1 == null || symbol2 == null)
			throw new IllegalArgumentException("Error: Symbols cannot be null");
		
		// Two single nucleotides are looked up directly in the stack table.
		if(symbol1 instanceof AtomicSymbol && symbol2 instanceof AtomicSymbol)
			{
			return this.getStackEnergy((AtomicSymbol)symbol1, (AtomicSymbol)symbol2);
			}
		else
			{
			// An ambiguous symbol is expanded into every base it matches, and the result is the
			// plain average over all pairs. For example, N against A averages 4 entries, and N
			// against N averages 16.
			double mean = 0;
			int total = 0;
			Alphabet alphabet1 = symbol1.getMatches();
			Alphabet alphabet2 = symbol2.getMatches();
			
			if(!(alphabet1 instanceof FiniteAlphabet) || !(alphabet2 instanceof FiniteAlphabet))
				throw new UnsupportedOperationException("Error: At least one of the alphabet is not finite");
			
			Iterator iter1 = ((FiniteAlphabet)alphabet1).iterator();
			while(iter1.hasNext())
				{
				Symbol symbol3 = (Symbol)iter1.next();
				Iterator iter2 = ((FiniteAlphabet)alphabet2).iterator();
				while(iter2.hasNext())
					{
					Symbol symbol4 = (Symbol)iter2.next();
					// This recursive call resolves to getEnergy(Symbol, Symbol), so nested
					// ambiguity is expanded the same way.
					mean += getEnergy(symbol3, symbol4);
					total++;
					}
				}
			// This guards against dividing by zero when a symbol matches nothing; the result is
			// then 0.
			if(total == 0)
				total++;
			return(mean/(double)total);
			}
		}

	public double getEnergy(Symbol symbol)
		{
		if(symbol == null)
			throw new IllegalArgumentException("Error: Symbol cannot be null");
		
		if(symbol instanceof AtomicSymbol)
			{
			// A null second symbol selects the single-base AT or GC energy in getStackEnergy.
			return this.getStackEnergy((AtomicSymbol)symbol, null);
			}
		else
			{
			double mean = 0;
			int total = 0;
			Alphabet alphabet;

			if(!((alphabet = symbol.getMatches()) instanceof FiniteAlphabet))
				throw new UnsupportedOperationException("Error: The alphabet is not finite");
		
			Iterator iter = ((FiniteAlphabet)alphabet).iterator();
			while(iter.hasNext())
				{
				Symbol symbol1 = (Symbol)iter.next();
				mean += getEnergy(symbol1);
				total++;
				}

			if(total == 0)
				total++;
			return(mean/(double)total);
			}
		}
	
	public double getEnergy(NucleicStructure structure)
		{
		double energy = 0;

		// Only SimpleStemLoop is evaluated. Any other structure gets 0.
		if(structure instanceof SimpleStemLoop)
			{
			SimpleStemLoop loop = (SimpleStemLoop)structure;
	
			if(loop.hasMismatches())
				{
				// The table is keyed on a mismatch in the 3' pair. A mismatch only in the 5' pair
				// is handled by inverting the loop, which moves it to the 3' position.
				if(loop.get3pBasePair().isMismatch())
					{
					// Table lookups need single nucleotides, so an ambiguous loop contributes 0
					// instead of being averaged.
					if(!loop.isAtomic())
						{
						return energy;
						}

					return getLoopEnergy((AtomicSymbol)loop.get5pBasePair().getBase(), // first base pair
							  (AtomicSymbol)loop.get3pBasePair().getBase(), // first mismatched pair
							  (AtomicSymbol)loop.get3pBasePair().getSecondBase(),
							  null);
					}
				else
					{
					// Inverting turns a backward case into a forward one. If both pairs are
					// mismatched after inversion, the recursion goes through the 3' branch and
					// terminates.
					SimpleStemLoop inverse = loop.inverse();
					return getEnergy(inverse);
					}
				}
			else if(loop.hasForwardBulge())
				{
				if(!loop.isAtomic())
					{
					return energy;
					}
				return getLoopEnergy((AtomicSymbol)loop.get5pBasePair().getBase(), // first base pair
						   (AtomicSymbol)loop.get3pBasePair().getBase(), // last base pair of the loop
						   null,
						   (AtomicSymbol)loop.bulgeSymbol());
				}
			else if(loop.hasBackwardBulge())
				{
				// A backward bulge becomes a forward bulge on the inverted loop, so only forward
				// bulges need a lookup.
				SimpleStemLoop inverse = loop.inverse();
				return getEnergy(inverse);
				}
			else
				{
				return getEnergy(loop.get5pBasePair().getBase(),
						 loop.get3pBasePair().getBase());
				}
			}
		return energy;
		}
	
	/**
	 * Only the argument types are checked here; subclasses store the value, and this base version
	 * keeps nothing.
	 */
	public void setEnergy(Symbol symbol1, Symbol symbol2, Symbol symbol3, Symbol symbol4, double energy)
		{
		if((symbol1 != null && !(symbol1 instanceof AtomicSymbol)) ||
		   (symbol2 != null && !(symbol2 instanceof AtomicSymbol)) ||
		   (symbol3 != null && !(symbol3 instanceof AtomicSymbol)) ||
		   (symbol4 != null && !(symbol4 instanceof AtomicSymbol)))
			{
			throw new IllegalArgumentException("Only atomic symbols are supported");
			}
		}

	
	abstract double getStackEnergy(AtomicSymbol symbol1, AtomicSymbol symbol2);
	
	abstract double getLoopEnergy(AtomicSymbol symbol1, AtomicSymbol symbol2,
			AtomicSymbol symbol3, AtomicSymbol symbol4);
	
	/**
	 * Nearest neighbor energy table for DNA stacks, mismatches and bulges.
	 */
	public static class DNAStackEnergy extends NNEnergyTable
		{
		private double[][] stackTable;
		private double[][][] forwardTable;
		private double[][][] backwardTable;
		private double gcEnergy;
		private double atEnergy;
		private double symmetryEnergy;
		
		public DNAStackEnergy(String name, String type, String energyType, String unit)
			{
			super(name, type, energyType, unit);
			// The tables are indexed by NNTableManager.Tools.convert, so each axis must cover the
			// 4 values it returns.
			this.stackTable = new double[4][4];
			this.forwardTable = new double[4][4][4];
			this.backwardTable = new double[4][4][4];
			}
		
		final double getStackEnergy(AtomicSymbol symbol1, AtomicSymbol symbol2)
			{
			if(symbol1 == null  && symbol2 == null)
				throw new IllegalArgumentException("Error: both symbols cannot be null");
			
			if(symbol1 != null && symbol2 != null)
				return this.stackTable[NNTableManager.Tools.convert(symbol1)][NNTableManager.Tools.convert(symbol2)];
			else
				{
				AtomicSymbol symbol;

				if(symbol1 == null)
					symbol = symbol2;
				else
					symbol = symbol1;
				
				// Symbols are compared by identity, which works because DNATools returns shared
				// singleton symbols.
				if(symbol == DNATools.a() || symbol == DNATools.t())
					return this.atEnergy;
				else if(symbol == DNATools.c() || symbol == DNATools.g())
					return this.gcEnergy;
				else
					throw new IllegalArgumentException("Error: unknown symbol");
				}
			}
		
		final double getLoopEnergy(AtomicSymbol symbol1, AtomicSymbol symbol2,
								AtomicSymbol symbol3, AtomicSymbol symbol4)
			{
			// A non-null third symbol selects the mismatch table and a non-null fourth selects the
			// bulge table. These must follow the same argument layout that setEnergy uses to store
			// values.
			if(symbol3 != null)
				return(this.forwardTable[NNTableManager.Tools.convert(symbol1)][NNTableManager.Tools.convert(symbol2)][NNTableManager.Tools.convert(symbol3)]);
			else if(symbol4 != null)
				return(this.backwardTable[NNTableManager.Tools.convert(symbol1)][NNTableManager.Tools.convert(symbol2)][NNTableManager.Tools.convert(symbol4)]);
			else
				return getStackEnergy(symbol1, symbol2);
			}
		
		protected double getEnergyMismatchFromTable(AtomicSymbol symbol1, AtomicSymbol symbol2, AtomicSymbol symbol3)
			{
			return 0.0;
			}
		
		public void setEnergy(Symbol symbol1, Symbol symbol2, Symbol symbol3, Symbol symbol4, double energy)
			{
			super.setEnergy(symbol1, symbol2, symbol3, symbol4, energy);
			
			AtomicSymbol atomic1 = (AtomicSymbol)symbol1;
			AtomicSymbol atomic2 = (AtomicSymbol)symbol2;
			AtomicSymbol atomic3 = (AtomicSymbol)symbol3;
			AtomicSymbol atomic4 = (AtomicSymbol)symbol4;
			
			// The precedence here must match getLoopEnergy: symbol3 first, then symbol4, then the
			// stack or single-base value.
			if(atomic3 != null)
				this.forwardTable[NNTableManager.Tools.convert(atomic1)][NNTableManager.Tools.convert(atomic2)][NNTableManager.Tools.convert(atomic3)] = energy;
			else if(atomic4 != null)
				this.backwardTable[NNTableManager.Tools.convert(atomic1)][NNTableManager.Tools.convert(atomic2)][NNTableManager.Tools.convert(atomic4)] = energy;
			else
				{
				// If symbol1 is also null here, the identity checks fall through and throw
				// "unknown symbol".
				if(atomic2 == null)
					{
					if(atomic1 == DNATools.a() || atomic1 == DNATools.t())
						this.atEnergy = energy;
					else if(atomic1 == DNATools.c() || atomic1 == DNATools.g())
						this.gcEnergy = energy;
					else
						throw new IllegalArgumentException("Error: unknown symbol");
					}
				else
					this.stackTable[NNTableManager.Tools.convert(atomic1)][NNTableManager.Tools.convert(atomic2)] = energy;
				}
			}
		
		public void setSymetryEnergy(double symmetryEnergy)
			{
			this.symmetryEnergy = symmetryEnergy;
			}
		
		public double getSymetryEnergy()
			{
			return this.symmetryEnergy;
			}
		}
	}
