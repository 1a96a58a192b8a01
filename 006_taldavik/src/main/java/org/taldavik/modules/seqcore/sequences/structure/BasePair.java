package org.taldavik.modules.seqcore.sequences.structure;

import org.mellavio.modules.biocore.sequences.SeqType;
import org.biojava.bio.seq.DNATools;
import org.biojava.bio.symbol.AtomicSymbol;
import org.biojava.bio.symbol.Symbol;
import org.biojava.bio.symbol.SymbolList;

/**
 * A class representing a pair of basis and their (hydrogen) bond.
 */
public class BasePair implements NucleicStructure
    {
	/**
	 * The complete DNA sequence. After all, we want to define a base pair
	 * on the whole DNA context.
	 */
	private SymbolList symbolList;
	
	/**
	 * The other part of the pair
	 */
	private SymbolList secondSymbolList;
	
	/**
	 * Is the pair a mismatch
	 */
	protected Boolean mismatch;
	
	/**
	 * The index of the base of this pair
	 */
	private int index;
	
	/**
	 * Same for the base on the second part of the pair
	 */
	private int secondIndex;
	
	/**
	 * A field for nascent caches. Cache ids should be declared here.
	 */
	private int search = 0;

	/**
	 * Constructs a base pair from two bases and an index. Make sure the indexes
	 * aren't out of bounds.
	 * 
	 * @param firstSymbolList
	 * @param firstIndex
	 * @param secondSymbolList
	 * @param secondIndex
	 */
	public BasePair(SymbolList firstSymbolList, int firstIndex,
			SymbolList secondSymbolList, int secondIndex)
	    {
		// Both sequences are dereferenced just below, so a null one is rejected here before any
		// symbol lookup.
		if(firstSymbolList == null || secondSymbolList == null)
		    {
			throw new IllegalArgumentException("Sequences cannot be null in a pair");
		    }
		
		// Only the two bases at the given indexes are checked; BioJava symbol lists are 1-based,
		// so an index of 0 or past the length fails inside symbolAt rather than here.
		if(!SeqType.isDNA(firstSymbolList.symbolAt(firstIndex)) || !SeqType.isDNA(secondSymbolList.symbolAt(secondIndex)))
			{
			throw new IllegalArgumentException("Bases are not DNA");
			}
	

		this.symbolList = firstSymbolList;
		this.secondSymbolList = secondSymbolList;
		this.index = firstIndex;
		this.secondIndex = secondIndex;
	    }

	public SymbolList getSymbolList()
		{
		return this.symbolList;
		}

	public int getIndex()
		{
		return this.index;
		}

	public Symbol getBase()
		{
		return this.symbolList.symbolAt(this.index);
		}
	
	/**
	 * Same for other pair
	 */
	public SymbolList getSecondSymbolList()
		{
		return this.secondSymbolList;
		}
	
	public int getSecondIndex()
		{
		return this.secondIndex;
		}

	public Symbol getSecondBase()
		{
		return this.secondSymbolList.symbolAt(this.secondIndex);
		}

	/**
	 * @return true if its a watson/crick pair
	 */
	public boolean isWatsonNCrick()
		{
		if(!this.isMismatch())
			return true;
		else
			return false;
		}

	/**
	 * The answer is computed once and cached in the mismatch field; later changes to the
	 * underlying symbol lists are not seen.
	 */
	public boolean isMismatch()
		{
		if(this.mismatch == null)
			{
			Symbol base1 = this.getBase();
			Symbol base2 = this.getSecondBase();
	
			// An ambiguity symbol is never treated as pairing, even when every base it stands for
			// would pair.
			if(base1 instanceof AtomicSymbol && base2 instanceof AtomicSymbol)
				{
				// Only A-T and G-C in either order count as matched; G-T and all other
				// combinations are mismatches.
				if((base1.equals(DNATools.a()) && base2.equals(DNATools.t())) ||
				   (base1.equals(DNATools.t()) && base2.equals(DNATools.a())))
					{
					this.mismatch = new Boolean(false);
					}
				else if((base1.equals(DNATools.g()) && base2.equals(DNATools.c())) ||
					(base1.equals(DNATools.c()) && base2.equals(DNATools.g())))
					{
					this.mismatch = new Boolean(false);
					}
				else
					this.mismatch = new Boolean(true);
				}
			else
				this.mismatch = new Boolean(true);
			}
		return(this.mismatch);
		}
	
	public int getSearch()
		{
		return this.search;
		}
	
	public void setSearch(int search)
		{
		this.search = search;
		}

	/**
	 * Check if the other pair has the same basis in the same order.
	 * That is, (a,t) would be equal (a,t) but not (t,a).
	 * 
	 * @param pair The pair to check.
	 * @return true if the pairs match perfectly.
	 */
	public boolean isSamePair(BasePair pair)
		{
		// The bases are compared in order, so this pair's second base is only compared with the
		// other pair's second base.
		if(!this.getBase().equals(pair.getBase()))
			return false; // dif bases
		
		if(!this.getSecondBase().equals(pair.getSecondBase()))
			return false;
		
		return true;
		}
	
	/**
	 * Check if pairs are inverted to this instance.
	 * That is (a,t) is inverted (t,a), not (a,t).
	 * 
	 * @param pair pair to check.
	 * @return true if pairs are inverted pairs, false otherwise.
	 */
	public boolean isInvertedPair(BasePair pair)
		{
		// The comparison is crossed: this first base against the other second base, and this
		// second base against the other first base.
		if(!this.getBase().equals(pair.getSecondBase()))
			return false; // dif bases
		
		if((!this.getSecondBase().equals(pair.getBase())))
			return false;
		
		return true;
		}
		
	/**
	 * Build a new pair that is inverted to this pair.
	 * That is (a,t) is inverted (t,a), not (a,t).
	 * 
	 * @return a new inverted BasePair instance.
	 */
	public BasePair inverse()
		{
		// The constructor checks again that both bases are DNA, and the mismatch cache is not
		// carried over to the new pair.
		return new BasePair(this.secondSymbolList, this.secondIndex, this.symbolList, this.index);
		}

	public double getFreeEnergy(double temperature, double salt)
		{
		return 0;
		}

	public double getEnthalpy()
		{
		return 0;
		}

	public double getEntropy(double salt)
		{
		return 0;
		}

	public String[] getRepresentation()
		{
		return new String[0];
		}
	
	/**
	 * True only when both bases are single nucleotides, which the table lookups that cast to
	 * AtomicSymbol require.
	 */
	public boolean isAtomic()
		{
		if(this.getBase() instanceof AtomicSymbol && this.getSecondBase() instanceof AtomicSymbol)
			return true;
		else
			return false;
		}
    }
