/*
 * Static helpers that find stop codons, coding regions and open reading frames in DNA or RNA, in
 * each of the three forward reading frames. findCodingRegions and findOpenReadingframes convert
 * DNA to RNA and cut each frame to whole codons. They then translate the codons and return maps
 * keyed by the 1-based nucleotide where each region begins. createCRSymbolList and
 * createORFSymbolList instead take a protein that is already translated. They overwrite each
 * stretch that does not qualify with gap symbols, so the list keeps its length. These methods read
 * the minimum length, start codons and genetic code from ORFsSettings and CodesSettings each time
 * they are called.
 */
package org.taldavik.modules.seqcore.sequences.geneticcodes;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import org.biojava.bio.seq.DNATools;
import org.biojava.bio.seq.ProteinTools;
import org.biojava.bio.seq.RNATools;
import org.biojava.bio.symbol.Alphabet;
import org.biojava.bio.symbol.AlphabetManager;
import org.biojava.bio.symbol.AtomicSymbol;
import org.biojava.bio.symbol.FiniteAlphabet;
import org.biojava.bio.symbol.IllegalAlphabetException;
import org.biojava.bio.symbol.IllegalSymbolException;
import org.biojava.bio.symbol.SimpleSymbolList;
import org.biojava.bio.symbol.Symbol;
import org.biojava.bio.symbol.SymbolList;
import org.biojava.bio.symbol.SymbolListViews;
import org.biojava.bio.symbol.TranslationTable;
import org.taldavik.modules.seqcore.sequences.orfs.ORFsSettings;
import org.openide.ErrorManager;

public class Tools
{
	private Tools() { }

	/**
	 * Builds each of the 64 RNA codons from the four bases and keeps those that the table
	 * translates to the terminator, in a-c-g-u nesting order. The table must map RNA codons to the
	 * protein-with-terminator alphabet, or IllegalArgumentException is thrown. A codon that the
	 * alphabet rejects is skipped silently.
	 */
	public static Symbol[] StopSymbolsFromTable(TranslationTable tt)
	{
		FiniteAlphabet protTerm;
		Symbol[] stopSymbols;
		
        Alphabet codonAlphabet =
            AlphabetManager.alphabetForName(
                "(RNA x RNA x RNA)"
        );
        
		if (! codonAlphabet.equals(tt.getSourceAlphabet()))
		{
			throw new IllegalArgumentException("Wrong source alphabet");
		}
		
		if(! (protTerm = ProteinTools.getTAlphabet()).equals(tt.getTargetAlphabet()))
		{
			throw new IllegalArgumentException("Wrong target alphabet");
		}
		
		Collection <Symbol> stop = new Vector<Symbol>(3); // temporary collection
		// collect all letters of RNA
		java.util.List <Symbol> rna_alphabet = new Vector<Symbol>(4);
		rna_alphabet.add(RNATools.a());
		rna_alphabet.add(RNATools.c());	
		rna_alphabet.add(RNATools.g());
		rna_alphabet.add(RNATools.u());
		// check each codon after possible stop by calling tt.translate()
		for (Symbol a : rna_alphabet)
		{
			for (Symbol b : rna_alphabet)
			{
				for (Symbol c : rna_alphabet)
				{
					java.util.List <Symbol> syms = new Vector<Symbol>(1);
					syms.add(a);
					syms.add(b);
					syms.add(c);
					Symbol cdn;
					try
					{
						cdn = codonAlphabet.getSymbol(syms);
						if (tt.translate(cdn) == ProteinTools.ter()) {stop.add(cdn);}
					}
					catch (IllegalSymbolException e) {}
				}
			}
		}
		stopSymbols = (Symbol[]) stop.toArray(new Symbol[stop.size()]);
		return stopSymbols;
	}

    /**
     * Find fragments that look like Coding Regions, i.e. stretches between stop codons with some minimum length
     */
    public static Map <Integer, ? extends SymbolList> findCodingRegions (
    final SymbolList seq
    )
    	throws IllegalAlphabetException
    {
        SymbolList seqRNA;
        Alphabet seqAlpha = seq.getAlphabet();
        // DNA is converted to RNA so both inputs share one codon alphabet; any other alphabet,
        // protein included, is rejected.
        if (
            seqAlpha == RNATools.getRNA() ||
            seqAlpha == DNATools.getDNA()
        )
        {
            seqRNA = seq;
            if (seqAlpha == DNATools.getDNA())
            {
                seqRNA = DNATools.toRNA(seqRNA);
            }
        }
        else
        {
            throw new IllegalArgumentException (
                "The coding sequence is not a nucleic acid."
            );
        }
        
        int minCRLength = ORFsSettings.MinORFLength();

        Symbol stop = ProteinTools.ter();
        
        Map <Integer, SymbolList> crTable = new HashMap<Integer, SymbolList>();

        SymbolList tSeq;
        int skip;
        
		for (int frame = 0; frame < 3; frame++)
		{
			// Trims the frame to whole codons: the frame begins at nucleotide frame+1 and skip % 3
			// trailing bases are dropped. For length 10, frame 0 keeps 1..9, frame 1 keeps 2..10
			// and frame 2 keeps 3..8.
			skip = seqRNA.length() - frame;
			tSeq = seqRNA.subList (frame + 1, seqRNA.length() - skip % 3);
			// transcribe the subsequence

			SymbolList trSeq;
			// The universal code uses the library's RNA translation; any other code translates
			// 3-symbol windows with the currently selected table.
			if (CodesSettings.isCodeUniversal())
			{
	            trSeq = RNATools.translate(tSeq);
			}
			else
			{
		        trSeq = SymbolListViews.translate (
		            SymbolListViews.windowedSymbolList(tSeq, 3), 
		            CodesSettings.getCurrentTranslationTable()
		        );
			}

			// Each pass reads one run ending just past the next stop, so p lands on the start of
			// the following run. With minimum 2 and protein MAK*G, first=1 and p stops at 5. The 3
			// residues qualify, last=3, and MAK is stored; G then forms a run with no stop.
			for (int p = 1, first = p, last; p < trSeq.length() + 1; )
			{
				first = p;
				// no of stop mus be > 0 or it is not a CR
				while (p < trSeq.length() + 1 && trSeq.symbolAt(p ++) != stop);
				// if the CR is long enough
				if ((p - first - 1) >= minCRLength)
				{
					// The stop itself is left out of the stored region; a run that ends with the
					// sequence has no stop and keeps its final residue.
					if (trSeq.symbolAt(p - 1) == ProteinTools.ter())
                    {
                        last = p - 2;
                    }
                    else
                    {
                        last = p - 1;
                    }
                    // Residue first in frame f starts at nucleotide (first-1)*3+f+1 of the input;
                    // for example, first=4 and frame=1 give 11.
                    crTable.put(
                        new Integer((first - 1 ) * 3 + frame + 1),
                        new SimpleSymbolList(
                            SymbolListViews.subList(trSeq, first, last)
                        ) 
                    );
				}
			}
		}

        return crTable;
    }

	/**
	* Sets all regions that are too short to be ORF to Gap Symbol
	*/
	public static SymbolList createCRSymbolList (
	SymbolList s
	)
	throws IllegalSymbolException
	{
		Alphabet alpha = s.getAlphabet();
		if (ProteinTools.getTAlphabet() != alpha)
		{
			throw new IllegalSymbolException ("The SymbolList is not PROTEIN TERM");
		}
		// Copied into a new ArrayList so gaps can be written in place without touching the input
		// list.
		java.util.List <Symbol> syms = new ArrayList<Symbol>(s.toList());
		int minORF = ORFsSettings.MinORFLength();
		Symbol gap = AlphabetManager.getGapSymbol();
		Symbol term = ProteinTools.ter();
		int start = 0, i = 0, no;
		// Splits the list into runs that each end with a terminator or with the list end. A run
		// with fewer than minORF residues before its terminator becomes gaps, terminator included.
		// With minimum 3, AB*CDEF* turns AB* into three gaps and keeps CDEF*. A trailing run with
		// no terminator is measured as its length minus one.
		for (i = 0; i < syms.size(); )
		{
			start = i;
			// no of stop mus be > 0 or it is not a CR
			while (i < syms.size() && syms.get(i ++) != term);
			no = i - start - 1;
			if (no < minORF)
			{
				while(start < i) {syms.set(start ++, gap);}
			}
		}
		return new SimpleSymbolList(alpha, syms);
	}

	/**
	* Finds and returns ORFs in the given RNA or DNA sequence
	*/
	public static Map <Integer, ? extends SymbolList> findOpenReadingframes (
	final SymbolList seq
	)
	throws IllegalAlphabetException, IllegalSymbolException
	{
        SymbolList seqRNA;
        Alphabet seqAlpha = seq.getAlphabet();
        if (
            seqAlpha == RNATools.getRNA() ||
            seqAlpha == DNATools.getDNA()
        )
        {
            seqRNA = seq;
            if (seqAlpha == DNATools.getDNA())
            {
                seqRNA = DNATools.toRNA(seqRNA);
            }
        }
        else
        {
            throw new IllegalArgumentException (
                "The coding sequence is not a nucleic acid."
            );
        }
		
		int minORFLength = ORFsSettings.MinORFLength();

		Symbol stop = ProteinTools.ter();
		
        Alphabet rnaCodon = AlphabetManager.alphabetForName("(RNA x RNA x RNA)");
		
		Symbol onlyStarts[] = ORFsSettings.StartCodons();
		Symbol start_cdn[] = new Symbol[onlyStarts.length];
		TranslationTable tt = CodesSettings.getCurrentTranslationTable();

		// Start codons come from settings as atomic DNA codons; each is split into its three
		// bases, converted to RNA and looked up in the RNA codon alphabet. On failure the error is
		// reported and the slot stays null, which no codon matches.
		for (int i = 0; i < onlyStarts.length; i++)
		{
			try
			{
				// and RNA equivalent 
				List syms = ((AtomicSymbol) onlyStarts[i]).getSymbols();
				start_cdn[i] = 
                    rnaCodon.getSymbol(
                        DNATools.toRNA(
                            new SimpleSymbolList(DNATools.getDNA(), syms)
                        ).toList()
                    );
			}
			catch (IllegalAlphabetException e)
			{
				ErrorManager.getDefault().notify(e);
			}
		}

		SymbolList tSeq, codons;
		Map <Integer, SymbolList> orfs =
            new HashMap<Integer, SymbolList>();

		for (int frame = 0; frame < 3; frame++)
		{
			// Same whole-codon trimming as in findCodingRegions; the windowed view makes each
			// 1-based position i one codon.
			tSeq = seqRNA.subList (frame + 1, seqRNA.length() - (seqRNA.length() - frame) % 3);
			codons = SymbolListViews.windowedSymbolList (tSeq, 3);
			for (int i = 1; i < codons.length() + 1; i++)
			{	
				// Start codons are matched by reference against the symbols built above.
				Symbol symb = codons.symbolAt(i);
				boolean isStart = false;
				// check if it's a start codon
				for (int k = 0; k < start_cdn.length; k++)
				if (symb == start_cdn[k])
				{
					isStart = true;
					break;
				}
				if (isStart)
				{
					int start = i;
					// Reads forward to the first stop inclusive; i then points past it and is
					// stepped back afterwards, so the outer loop's i++ examines a start directly
					// after a stop.
					while (i < codons.length() + 1)
					{
						if (tt.translate(codons.symbolAt(i ++)) == stop) {break;}
					}
					// i - start - 1 counts codons from the start codon up to but not including the
					// stop; if the frame ends without a stop, it is one less than the codons read.
					if ((i - start - 1) >= minORFLength)
					{
						// The stored protein covers start up to and including the stop codon;
						// the key is the 1-based nucleotide start in the frame.
						orfs.put (new Integer((start - 1 ) * 3 + frame + 1), 
								new SimpleSymbolList(SymbolListViews.translate(SymbolListViews.subList(codons, start, i - 1), tt)));
					}
					i--;
				}
			}
		}
		return orfs;
	}

	/**
	* Sets all regions that do not begin with a start codon or are too short to be ORF to Gap Symbol
	*/
	public static SymbolList createORFSymbolList (
	SymbolList crCode,
	SymbolList s
	)
	throws IllegalSymbolException, IllegalAlphabetException
	{
		Alphabet alpha = s.getAlphabet();
		if (ProteinTools.getTAlphabet() != alpha)
		{
			throw new IllegalSymbolException ("The translated sequence is not a protein");
		}
		if ((alpha = crCode.getAlphabet()) != RNATools.getRNA())
		{
			throw new IllegalSymbolException ("The coding sequence is not an RNA.");
		}
		// Checked only when assertions are enabled: the protein must have one residue per whole
		// codon, so 31 nucleotides give 10 residues.
		assert ((crCode.length() - crCode.length() % 3)/ 3 == s.length()) : "This can't be the tranlated protein";
		
        AlphabetManager.alphabetForName("(DNA x DNA x DNA)");
        Alphabet rnaCodon = AlphabetManager.alphabetForName("(RNA x RNA x RNA)");

		Symbol onlyStarts[] = ORFsSettings.StartCodons();
		Symbol start_cdn[] = new Symbol[onlyStarts.length];
		TranslationTable tt = CodesSettings.getCurrentTranslationTable();
		int minORFLength = ORFsSettings.MinORFLength();
		java.util.List <Symbol> syms = new ArrayList<Symbol>(s.toList());
		Collection <Symbol> starts = new Vector<Symbol>(3); // temporary collection
		Symbol s1;
		
		// Also collects the amino acid each start codon translates to, so the protein can be
		// scanned first and only candidate residues need their codon checked in crCode.
		for (int i = 0; i < onlyStarts.length; i++)
		{
			try
			{
				// and RNA equivalent 
				List tocodons = ((AtomicSymbol) onlyStarts[i]).getSymbols();
				s1 = rnaCodon.getSymbol(
					DNATools.toRNA(new SimpleSymbolList(DNATools.getDNA(), tocodons)).toList());
				start_cdn[i] = s1;
				starts.add (tt.translate(s1));
			}
			catch (IllegalAlphabetException e)
			{
				ErrorManager.getDefault().notify(e);
			}
		}

		int i = 0;
		Symbol gap = AlphabetManager.getGapSymbol();
		Symbol term = ProteinTools.ter();
		int start, stop;
		// Each pass gaps everything before the next real start codon. A residue that looks like a
		// start but whose codon is not one is gapped too, and scanning resumes after it. From a
		// real start, the run through the next terminator is kept only if it has at least
		// minORFLength residues before the terminator.
		while (i < syms.size())
		{
			start = i;
			// look for the next amino acid that a start codon translates to
			while (i < syms.size() && ! starts.contains(syms.get(i ++)));
			i--;
			// i is now the 0-based residue index, so its codon is nucleotides i*3+1..i*3+3 of
			// crCode; residue 2, for example, reads 7..9. When no start residue remains, i lands
			// on the last residue.
			Symbol sExp = rnaCodon.getSymbol(crCode.subList(i * 3 + 1, i * 3 + 3).toList());
			boolean startFound = false;
			// check if it's a start codon
			for (int k = 0; k < start_cdn.length; k++)
			if (sExp == start_cdn[k])
			{
				startFound = true;
				break;
			}
			if (! startFound)
			{
				// no Start, no Stop
				i ++;
				while(start < i) {syms.set(start ++, gap);}
			}
			else
			{
				// After this loop start equals i, so the length test below measures from the start
				// codon's residue.
				while(start < i) {syms.set(start ++, gap);}
				while (i < syms.size() && (term != syms.get(i ++)));
				stop = i;
				if ((stop - start - 1) < minORFLength)
				{
					while(start < stop) {syms.set(start ++, gap);}
				}
			}
		}
		return new SimpleSymbolList(ProteinTools.getTAlphabet(), syms);
	}

}
