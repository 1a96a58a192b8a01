package org.taldavik.modules.seqcore.sequences.structure;

import java.util.Iterator;
import java.util.LinkedList;

import org.biojava.bio.BioException;
import org.biojava.bio.seq.io.SymbolTokenization;
import org.biojava.bio.symbol.Alphabet;
import org.biojava.bio.symbol.IllegalSymbolException;
import org.biojava.bio.symbol.SymbolList;
import org.biojava.utils.ChangeEvent;
import org.biojava.utils.ChangeListener;
import org.biojava.utils.ChangeVetoException;
import org.taldavik.modules.seqcore.sequences.physicalproperties.ExperimentalConditions;
import org.openide.ErrorManager;

public class DimerStem implements Comparable,ExperimentalConditions,NucleicStructure {
	public static int WCPAIR=1;
	public static int MISMATCH=2;
	public static int BULGE1=3;
	public static int COMPBULGE1=4;
	public static int MAXSEARCH=4;
	private static int offset=3;
	public static int MINLOOP=3;
	private SymbolList symbols;
	//If the last one has a mismach or is a single bulge it is not putting in the stem
	private LinkedList<SimpleStemLoop>loops;
	private double temperature,salt;
	private double enthalpy=0,entropy=0;
	private boolean computed=false;
	private boolean elongated;
	//null means not checked yet, true means valid, false means it can be extended backward
	private Boolean valid;
	private boolean edited=false; //when you change this it does not back off
	private int firstIndex; //first position in 5-3 direction
	private int secondIndex; //second position in 5-3 direction
	private boolean elongating=false;

	public DimerStem(SymbolList symbols, int firstIndex,int secondIndex) {
		this.symbols=symbols;
		symbols.addChangeListener(new EditListener(),SymbolList.EDIT);
		this.firstIndex=firstIndex;
		this.secondIndex=secondIndex;
		loops=new LinkedList<SimpleStemLoop>();
		initPairs();
	}


	private void initPairs() {
		BasePair pair1=new BasePair(symbols,firstIndex,symbols,secondIndex);
		BasePair pair2=new BasePair(symbols,firstIndex+1,symbols,secondIndex-1);
		if(pair1.isMismatch() || pair2.isMismatch())
			throw new IllegalArgumentException("Mismatch not allowed in this stem");
		loops.clear();
		loops.addLast(new SimpleStemLoop(pair1,pair2));
		elongated=false;
	}



	private DimerStem(SymbolList symbols,LinkedList<SimpleStemLoop> loops2,double temperature,double salt) {
		this.symbols=symbols;
		symbols.addChangeListener(new EditListener(),SymbolList.EDIT);
		firstIndex=loops2.getFirst().get5pBasePair().getIndex();
		secondIndex=loops2.getFirst().get5pBasePair().getSecondIndex();
		loops=new LinkedList<SimpleStemLoop>(loops2); //else they could affect the stem
		this.temperature=temperature; //it is assumed to be at those temperature and salt
		this.salt=salt;
		elongated=true;
		valid=true;
	}

	public boolean isElongated() {return elongated;}

	public double getTemperature() {
		return temperature;
	}

	public double getSalt() {
		return salt;
	}


	public int length() {
		return loops.size();
	}


	private DimerStem elongateChecked(double temperature,double salt) throws StructureException {
		try {
			elongating=true;
			return elongate(temperature,salt);
		} finally {
			elongating=false;
		}
	}

	/**
	 * Depth-first search forward from the first loop. Each base pair's search counter records
	 * which step was tried last: 0 is none, 1 is a straight pair, 2 is a mismatch, 3 is a forward
	 * bulge and MAXSEARCH is exhausted. Backtracking therefore resumes where it stopped. loops
	 * keeps the best path found, and when the search is exhausted, trailing mismatch or bulge
	 * loops are cut from it.
	 */
	protected synchronized DimerStem elongate(double temperature,double salt) throws StructureException {
		if(valid!=null && valid==false)
			throw new StructureException();
		// A stem already elongated at the same temperature returns itself. The salt is not
		// compared, so a call that differs only in salt reuses the earlier result.
		if(elongated && this.temperature==temperature) { //reset if the temperature differ
			assert valid!=null;
			if(valid!=null && valid==true)
				return this;
			else
				throw new StructureException();
		}
		// Cached energies belong to the old conditions and initPairs rebuilds loops from the two
		// seed pairs, so all earlier extension is discarded.
		computed=false;enthalpy=0;entropy=0;
		this.temperature=temperature;
		this.salt=salt;
		initPairs();
		//check backward
		if(valid==null)
			extendBackward();
		LinkedList<SimpleStemLoop> paths=new LinkedList<SimpleStemLoop>();
		// Loop entropies are taken at a fixed 1000 here, matching computeEnergies, so path scores
		// are comparable with the final stem energy.
		final int critTemp=1000;
		SimpleStemLoop stemloop=loops.getFirst();
		paths.addLast(stemloop);
		double candidateEnthalpy=stemloop.getEnthalpy();
		double candidateEntropy=stemloop.getEntropy(critTemp);
		double bestEnthalpy=candidateEnthalpy;
		double bestEntropy=candidateEntropy;
		//1 while loops ends with the same loop as paths, 0 after backtracking or a mismatch
		int scoreOrder=1;
		while(true) {
			SimpleStemLoop extension=null;
			SimpleStemLoop lastLoop=paths.getLast();
			BasePair bpair=lastLoop.get3pBasePair(); //get the last one
			int currentSearch=bpair.getSearch();
			search: {
				if(currentSearch==MAXSEARCH) //finished
					break search;
				SymbolList seq=bpair.getSymbolList();
				int seqLast=seq.length();
				int i=bpair.getIndex();
				int j=bpair.getSecondIndex();
				// Index i runs toward the 3' end and j toward the 5' end. Either reaching the
				// sequence end (positions are 1-based) ends the search at this pair.
				if(i==seqLast || j==1) {
					bpair.setSearch(MAXSEARCH); //end
					break search;
				}
				if(currentSearch==0) { //try to go extend forward the bonding
					currentSearch++;
					BasePair b2p=new BasePair(seq,i+1,seq,j-1);
					if(!b2p.isMismatch()) {
						bpair.setSearch(currentSearch);
						extension=new SimpleStemLoop(bpair,b2p);
						break search;
					}
				}
				// Mismatches and bulges are tried only from a matched pair, so two non-matching
				// steps never follow each other.
				if(!bpair.isMismatch()) { //no mismatch yet can try single bulge
					if(currentSearch==1) {
						currentSearch++;
						BasePair b2p=new BasePair(seq,i+1,seq,j-1);
						if(b2p.isMismatch()) {
							bpair.setSearch(currentSearch);
							extension=new SimpleStemLoop(bpair,b2p);
							break search;
						}
					}
					if(currentSearch==2) { //forward bulge
						currentSearch++;
						// Guards i+2 against running past seqLast, e.g. seqLast 20 needs i at most
						// 18.
						if(i+1<seqLast) {
							BasePair b2p=new BasePair(seq,i+2,seq,j-1);
							if(!b2p.isMismatch()) {
								bpair.setSearch(currentSearch);
								extension=new SimpleStemLoop(bpair,b2p);
								break search;
							}
						}
					}
					if(currentSearch==3) { //backward bulge
						currentSearch++;
						if(j-1>1) {
							BasePair b2p=new BasePair(seq,i+1,seq,j-2);
							if(!b2p.isMismatch()) {
								// This is the last alternative, so the pair is marked exhausted
								// rather than 3.
								bpair.setSearch(MAXSEARCH);
								extension=new SimpleStemLoop(bpair,b2p);
							}
						}
					}
					if(extension==null)
						bpair.setSearch(MAXSEARCH);
				}
				else
					bpair.setSearch(MAXSEARCH);
			}
			if(extension==null) { //if it was not set, can go backward
				if(paths.size()==1) { //can not go backward any more
					SimpleStemLoop slast;
					//cut off the trailing loops with a mismatch or a bulge
					while((slast=loops.getLast()).hasMismatches() || slast.hasBackwardBulge() ||
							slast.hasForwardBulge()) {
						loops.removeLast();
						slast.getEnthalpy();
						slast.getEntropy(critTemp);
					}
					elongated=true;
					// Inside elongateChecked, the result is returned as it is, so a stem started
					// from the reversed pair cannot start another one. This bounds the recursion
					// to one level.
					if(elongating)
						return this;
					else { //if can extend more allows retrying it, use it only for lazy cases
						//find if there is non-simple bondings
						boolean mostlySimple=true;
						for(SimpleStemLoop sl:loops) {
							if(sl.hasMismatches() || sl.hasBackwardBulge() || sl.hasForwardBulge()) {
								mostlySimple=false;
								break;
							}
						}
						// Only stems containing a mismatch or bulge are re-searched. The new stem
						// is seeded with the two indices of the last pair swapped, and its result
						// replaces this one.
						if(mostlySimple)
							return this;
						SimpleStemLoop lastS=loops.getLast();
						BasePair lastBase=lastS.get3pBasePair();
						DimerStem newDS=new DimerStem(symbols,lastBase.getSecondIndex(),lastBase.getIndex());
						return newDS.elongateChecked(temperature,salt);
					}
				}
				else { //go backward
					SimpleStemLoop old=paths.removeLast(); //remove the last one
					candidateEnthalpy-=old.getEnthalpy();
					candidateEntropy-=old.getEntropy(critTemp);
					// After backtracking, loops no longer shares its tail with paths, so the next
					// improvement must copy paths whole.
					scoreOrder=0; //since there was backtracking
				}
			}
			else { //there was an extension
				paths.addLast(extension);
				candidateEnthalpy+=extension.getEnthalpy();
				candidateEntropy+=extension.getEntropy(critTemp);
				// A path ending in a mismatch is never recorded as best; only a later matched
				// extension can make it count.
				if(extension.hasMismatches()) {
					scoreOrder=0; //loops no longer ends where paths does
				}
				else {//check if makes the energy better
					// Free energy dG = dH - T*dS, with T in Celsius converted by the table
					// constant and dS divided by 1000 from per-thousand units. Lower is better,
					// e.g. dH -8, dS -22, T 310.15 gives about -8 + 6.82 = -1.18.
					if((candidateEnthalpy-(getTemperature()-NNEnergyTable.KELVINTOCELSIUS)*(candidateEntropy/1000))<
							(bestEnthalpy-(getTemperature()-NNEnergyTable.KELVINTOCELSIUS)*(bestEntropy/1000))) {
						if(scoreOrder==1) {
							loops.addLast(extension);
						}
						else
							loops=new LinkedList<SimpleStemLoop>(paths);
						bestEnthalpy=candidateEnthalpy;
						bestEntropy=candidateEntropy;
						scoreOrder=1;
					}
					else
						scoreOrder=0; //loops no longer ends where paths does
				}
			}
		}
	}





//check extensibility back
	private void extendBackward() throws StructureException {
		// The head is the seed pair and the tail is the pair currently searched from.
		LinkedList<BasePair> olpaths=new LinkedList<BasePair>(); //reversed path for backward 
		SymbolList seq;
		int i,j;
		int seqLast;
		BasePair bpair=loops.get(0).get5pBasePair();
		olpaths.addFirst(bpair);
		bpair=olpaths.getFirst();
		while(true) {
			BasePair extension=null; //pair to add to the extension
			BasePair lastLoop=olpaths.getLast();
			int currentSearch=lastLoop.getSearch();
			search: {
				if(currentSearch==MAXSEARCH) //finished
					break search;
				seq=lastLoop.getSymbolList();
				seqLast=seq.length();
				i=lastLoop.getIndex();
				j=lastLoop.getSecondIndex();
				if(i==1 || j==seqLast) {
					lastLoop.setSearch(MAXSEARCH); //end
					break search;
				}
				if(currentSearch==0) { //try to go extend forward the bonding
					currentSearch++;
					BasePair b2p=new BasePair(seq,i-1,seq,j+1);
					if(!b2p.isMismatch()) {
						lastLoop.setSearch(currentSearch);
						extension=b2p;
						break search;
					}
				}
				if(!lastLoop.isMismatch()) { //no mismatch yet can try single bulge
					if(currentSearch==1) {
						currentSearch++;
						BasePair b2p=new BasePair(seq,i-1,seq,j+1);
						if(b2p.isMismatch()) {
							lastLoop.setSearch(currentSearch);
							extension=b2p;
							break search;
						}
					}
					if(currentSearch==2) { //forward bulge
						currentSearch++;
						// i-2 must stay at least 1 because positions start at 1.
						if(i>2) { //so i-2>0
							BasePair b2p=new BasePair(seq,i-2,seq,j+1);
							if(!b2p.isMismatch()) {
								lastLoop.setSearch(currentSearch);
								extension=b2p;
								break search;
							}
						}
					}
					if(currentSearch==3) { //backward bulge
						currentSearch++;
						if(j<seqLast-1) {
							BasePair b2p=new BasePair(seq,i-1,seq,j+2);
							if(!b2p.isMismatch()) {
								lastLoop.setSearch(MAXSEARCH);
								extension=b2p;
							}
						}
					}
					if(extension==null)
						lastLoop.setSearch(MAXSEARCH);
				}
				else
					lastLoop.setSearch(MAXSEARCH);
			}
			if(extension==null) { //if it was not set, can go backward
				if(olpaths.size()==1) { //can not go backward any more
					valid=true; //is valid
					return;
				}
				else { //go backward
					olpaths.removeLast();
					bpair=olpaths.getLast();
				}
			}
			else { //there was an extension
				// An extension reached from a mismatched pair is kept only when it is itself
				// matched. This keeps backward paths from chaining two non-matches.
				if(!bpair.isMismatch())
				{
					// Adjacent means one step in on both strands, e.g. seed (10,40) with extension
					// (9,41).
					if(!extension.isMismatch() && 
							(bpair.getIndex()-extension.getIndex()==1) && 
							(extension.getSecondIndex()-bpair.getSecondIndex()==1)) {
						valid=false;
						throw new StructureException();
					}
					olpaths.addLast(extension); //only if no mismatch originally
					bpair=extension;
				} 
				else if(!extension.isMismatch()) {
					olpaths.addLast(extension); //first one not mismatch then substitute
					bpair=extension;
				}
			}
		}
	}


	public SymbolList getSymbolList() {
		return symbols;
	}


	private boolean isValid() {
		// A stem is usable only after a successful elongation and before any edit of the
		// underlying symbols.
		if(valid==null || !valid || !elongated || edited)
			return false;
		return true;
	}  

	public double getFreeEnergy(double temperature,double salt) {
		// The arguments are ignored; the stem's own temperature and salt are used, and the salt is
		// passed as the entropy argument.
		return getEnthalpy()-(getTemperature()-NNEnergyTable.KELVINTOCELSIUS)*(getEntropy(getSalt())/1000);
	}

	private synchronized void computeEnergies() {
		if(!isValid())
			throw new IllegalStateException("Stem not valid or not elongated");
		if(computed)
			return;
		// Loops are summed once and then cached until elongate resets the cache.
		for(SimpleStemLoop sl:loops) { //do not count the mismatch or bulge
			if(sl.hasForwardBulge() || sl.hasBackwardBulge() || sl.hasMismatches())
				continue;
			enthalpy+=sl.getEnthalpy();
			entropy+=sl.getEntropy(1000);
		} 
		computed=true;
	}


	public double getEnthalpy() { //dH
		computeEnergies();
		return enthalpy;
	}

	public double getEntropy(double temperature) { //dS, but it is Entropy not free energy
		computeEnergies();
		// Adds a salt term of 0.368 per pair over ln(salt/1000), with loops.size()+1 pairs. For
		// example, 5 loops at salt 50 gives 0.368*6*ln(0.05), about -6.61.
		return entropy+0.368*(loops.size()+1)*Math.log(getSalt()/1000);
	}



	/**
	 * Builds aligned text rows: an optional forward-bulge row, strand one, match marks, strand
	 * two, and an optional backward-bulge row. Each strand has offset columns for its end labels
	 * on both sides.
	 */
	public String[] SimpleRepresentation() {
		if(!isValid())
			return new String[0];
		Alphabet alphabet=symbols.getAlphabet();
		SymbolTokenization sToken=null;
		try {
			sToken=alphabet.getTokenization("default");
		}
		catch(BioException exc) {
			ErrorManager.getDefault().log("Tokenization problem in representation of dimer stem");
			return new String[0];
		}
		int seqlen=symbols.length();
		int representationLen=loops.size();
		//First find the longest possible presentation
		int bulges1=0;
		int bulges2=0;
		//Count first the number of gaps in it
		for(SimpleStemLoop sl:loops) {
			if(sl.hasForwardBulge())
				bulges1++;
			if(sl.hasBackwardBulge())
				bulges2++;
		}
		int length1=offset+offset+seqlen-bulges1; //for header
		int length2=offset+offset+seqlen-bulges2;
		int z5=firstIndex; //distance to 5' to the first bonding
		int z3=secondIndex;
		// The difference between the two strands' distances from their ends, e.g. length 30,
		// firstIndex 5, secondIndex 28 gives 2. The strand starting further in is shifted right by
		// that many columns.
		int dimerGap=z5+z3-symbols.length()-1;
		int spacelen,start1,start2;
		if(dimerGap>0) { //at the right for the second sequence
			spacelen=Math.max(length1,dimerGap+length2);
			start2=dimerGap;
			start1=0;
		}
		else if(dimerGap<0) { //at the right for the first sequence
			start2=0;
			spacelen=Math.max(-dimerGap+length1,length2);
			start1=-dimerGap;
		}
		else { //dimerGap ==0, nothing is in the gap
			start1=start2=0;
			spacelen=Math.max(length1,length2);
		}
 
		char[] representation1=new char[spacelen];
		for(int i=0;i<spacelen;i++)
			representation1[i]=' ';
		char[] representation2=new char[spacelen];
		for(int i=0;i<spacelen;i++)
			representation2[i]=' ';      
		char[] representationM=new char[spacelen]; //matching symbols
		for(int i=0;i<spacelen;i++)
			representationM[i]=' ';
		char[] representationG1=new char[spacelen];
		for(int i=0;i<spacelen;i++)
			representationG1[i]=' ';
		char[] representationG2=new char[spacelen];
		for(int i=0;i<spacelen;i++)
			representationG2[i]=' ';      
		SimpleStemLoop fsl=null;
		// The column before the first pair. It is far enough right that the longer of the two
		// unpaired stretches before the stem, plus the end label, fits to its left.
		int mid=offset+Math.max(z5-1,seqlen-z3)-1;
		boolean started=false; //beginning side was done
		try {
			for(Iterator<SimpleStemLoop> ii=loops.iterator();ii.hasNext(); ) {
				fsl=ii.next();
				mid++;
				if(fsl.hasForwardBulge()) {
					BasePair bp=fsl.get5pBasePair();
					char sb=sToken.tokenizeSymbol(bp.getSymbolList().symbolAt(bp.getIndex()+1)).toUpperCase().charAt(0);
					representationG1[mid]=sb; //Copy the first
				}
				else if(fsl.hasBackwardBulge()) {
					BasePair bp=fsl.get3pBasePair();
					char sb=sToken.tokenizeSymbol(bp.getSecondSymbolList().symbolAt(bp.getSecondIndex()+1)).toUpperCase().charAt(0);
					// The bulged base belongs between this pair and the next, so it is written one
					// column further right.
					representationG2[mid+1]=sb; //Copy the second, the position is +1 greater comparatively
				}
				BasePair bp=fsl.get5pBasePair();
				if(bp.isMismatch())
					representationM[mid]='.';
				else
					representationM[mid]='|';
				char sb=sToken.tokenizeSymbol(bp.getBase()).toUpperCase().charAt(0);
				representation1[mid]=sb; //Copy the first
				sb=sToken.tokenizeSymbol(bp.getSecondBase()).toUpperCase().charAt(0);
				representation2[mid]=sb; //Copy the second
				//do the beginning part
				if(!started) {
					started=true;
					int first=bp.getIndex()-1,second=bp.getSecondIndex()+1;
					// Fills the unpaired bases before the stem leftward from mid, stopping before
					// the end-label columns or at the sequence bounds.
					for(int i=0;i<mid-offset;i++) { //at most can/will start at representation
						if(first-i>0) {
							sb=sToken.tokenizeSymbol(bp.getSymbolList().symbolAt(first-i)).toUpperCase().charAt(0);
							representation1[(mid-i)-1]=sb;
						}
						if(second+i<seqlen+1) {
							sb=sToken.tokenizeSymbol(bp.getSecondSymbolList().symbolAt(second+i)).toUpperCase().charAt(0);
							representation2[(mid-i)-1]=sb;
						}
					}
				}
			}
			// Only 5' pairs are drawn in the loop above, so the closing 3' pair of the last loop
			// is drawn here. It is always marked as matched because the stem never ends on a
			// mismatch.
			BasePair bp=fsl.get3pBasePair();
			representationM[mid+1]='|';
			char sb=sToken.tokenizeSymbol(bp.getBase()).toUpperCase().charAt(0);
			representation1[mid+1]=sb; //Copy the first
			sb=sToken.tokenizeSymbol(bp.getSecondBase()).toUpperCase().charAt(0);
			representation2[mid+1]=sb; //Copy the second
			//fill the part after the stem
			int first=bp.getIndex(),second=bp.getSecondIndex();
			int max=spacelen-offset-(mid+1);
			for(int i=1;i<max;i++) {
				if(first+i<seqlen+1) {
					sb=sToken.tokenizeSymbol(bp.getSymbolList().symbolAt(first+i)).toUpperCase().charAt(0);
					representation1[mid+1+i]=sb;
				}
				if(second-i>0) {
					sb=sToken.tokenizeSymbol(bp.getSecondSymbolList().symbolAt(second-i)).toUpperCase().charAt(0);
					representation2[mid+1+i]=sb;
				}
			}
		}
		catch(IllegalSymbolException exc2) {
			ErrorManager.getDefault().notify(exc2);
			return new String[0];
		}
		//mark the 5' and 3' ends
		if(dimerGap>=0) {
			representation1[0]='5';
			representation1[1]='\'';
			representation1[start1+length1-2]='3';
			representation1[start1+length1-1]='\'';
			representation2[start2]='3';
			representation2[start2+1]='\'';
			representation2[start2+length2-2]='5';
			representation2[start2+length2-1]='\'';
		}
		else {
			representation1[start1]='5';
			representation1[start1+1]='\'';
			representation1[start1+length1-2]='3';
			representation1[start1+length1-1]='\'';
			representation2[start2]='3';
			representation2[start2+1]='\'';
			representation2[start2+length2-2]='5';
			representation2[start2+length2-1]='\'';
		}
		int numRows=3;
		if(bulges1!=0)
			numRows++;
		if(bulges2!=0)
			numRows++;
		String[] rep=new String[numRows];
		int pos=0; //in the rep (row)
		if(bulges1!=0)
			rep[pos++]=new String(representationG1);
		rep[pos++]=new String(representation1);
		rep[pos++]=new String(representationM);
		rep[pos++]=new String(representation2); 
		if(bulges2!=0)
			rep[pos]=new String(representationG2);
		return rep; //output
	}

	/**
	 * This returns the representation of the dimet stem
	 * @return a array of string with representation
	 */

	public String[] getRepresentation() {
		if(!isValid())
			return new String[0];
		// Lays the stem and its mirrored version side by side, so a stem folding back on the same
		// sequence is drawn with both halves. A nested stem is drawn directly.
		int pos1=firstIndex,pos2=loops.getLast().get3pBasePair().getIndex();
		int neg1=secondIndex,neg2=loops.getLast().get3pBasePair().getSecondIndex();
		if(pos1<=neg1 && pos2>=neg2)  //simple represenation where nested
			return SimpleRepresentation();
		DimerStem dLeft,dRight;
		if(pos1>neg2) {
			dLeft=symetricStem();
			dRight=this;
		}
		else {
			dLeft=this;
			dRight=symetricStem();
		}
		String representationLeft[]=dLeft.SimpleRepresentation();
		String representationRight[]=dRight.SimpleRepresentation();

		int bulges1=0;
		int bulges2=0;
		//Count first the number of gaps in it
		for(SimpleStemLoop sl:dLeft.loops) {
			if(sl.hasForwardBulge())
				bulges1++;
			if(sl.hasBackwardBulge())
				bulges2++;
		}
		BasePair firstPair=dLeft.loopAt(0).get5pBasePair();
		int z5Left=firstPair.getIndex();
		int z3Left=firstPair.getSecondIndex();
		int dimerGap=z5Left+z3Left-dLeft.getSymbolList().length()-1;
		int spaceLen=dLeft.getSymbolList().length()+2*offset-bulges1-bulges2;
		spaceLen+=Math.abs(dimerGap); //take account of the gap between the two stem
		// Odd widths give the extra column to the left half, e.g. 25 splits into 13 and 12.
		int spaceNeg=(int)Math.ceil(((double)spaceLen)/2); //for the first one
		int spacePos=(int)Math.floor(((double)spaceLen)/2); //for the second one
		int numRows=3;
		if(bulges1!=0 || bulges2!=0)
			numRows=5;
		String rep[]=new String[numRows]; //output
		// When only one side has bulges, both halves have four rows and are padded with a blank
		// row at opposite ends, so the rows line up in the five-row result.
		if((bulges1==0 && bulges2==0) || bulges1>0 && bulges2>0) {
			for(int i=0;i<numRows;i++)
				rep[i]=representationLeft[i].substring(0,spaceNeg)+
				representationRight[i].substring(representationRight[i].length()-spacePos);
		}
		else if(bulges1>0 && bulges2==0) {
			for(int i=0;i<numRows-1;i++) //not the last representation
				rep[i]=representationLeft[i].substring(0,spaceNeg);
			rep[numRows-1]=spaces(spaceNeg,' ');
			rep[0]+=spaces(spacePos,' ');
			for(int i=0;i<numRows-1;i++) //not the last
				rep[i+1]+=representationRight[i].substring(representationRight[i].length()-spacePos); 
		}
		else if(bulges1==0 && bulges2>0) {
			rep[0]=spaces(spaceNeg,' ');
			for(int i=0;i<numRows-1;i++) //not the last representation
				rep[i+1]=representationLeft[i].substring(0,spaceNeg);
			for(int i=0;i<numRows-1;i++) //not the last representation
				rep[i]+=representationRight[i].substring(representationRight[i].length()-spacePos);   
			rep[numRows-1]+=spaces(spacePos,' ');
		}
		else //ERROR
			return new String[0];
		return rep;
	}




	/**
	 * This routine return the loop sized of the dimer stem
	 * @return the loop size
	 */    


	public int LoopSize() {
		if(!isValid())
			return 0;
		int pos1=firstIndex,pos2=loops.getLast().get3pBasePair().getIndex();
		int neg1=secondIndex,neg2=loops.getLast().get3pBasePair().getSecondIndex();
		// The unpaired count between the inner pair and its partner on the hairpin side, e.g.
		// pairs at 12 and 20 give 7.
		if(pos1<neg2)
			return neg2-pos2-1;
		else if(neg2<pos1)
			return pos1-neg1-1;
		return 0;
	}





	/**
	 * This routine return the sequence of the loop
	 * @return the loop sequence
	 */    


	public SymbolList LoopSequence() {
		// Loops shorter than MINLOOP give null rather than an empty list.
		if(LoopSize()<MINLOOP)
			return null;
		int pos1=firstIndex,pos2=loops.getLast().get3pBasePair().getIndex();
		int neg1=secondIndex,neg2=loops.getLast().get3pBasePair().getSecondIndex();
		SymbolList sl=loops.getFirst().get5pBasePair().getSymbolList();
		if(pos1<=neg2)
			return (SymbolList)sl.subList(pos2+1,neg2-1);
		else
			return (SymbolList)sl.subList(neg1+1,pos1-1);
	}



	/**
	 * This routine return the presentation of the Hairpin
	 * @return the rows of the hairpin representation
	 */    


	public String[] HairpinRepresentation() {
		if(!isValid())
			return new String[0];
		int loopsize;
		if((loopsize=LoopSize())<MINLOOP)
			return null;
		DimerStem dimstem;
		if(firstIndex>loops.getLast().get3pBasePair().getSecondIndex())
			dimstem=symetricStem();
		else
			dimstem=this;
		String representation[]=dimstem.SimpleRepresentation();
		//find row with '
		int rowmid=0; //row with ' character
		for(int i=0;i<representation.length;i++)
			if(representation[i].charAt(1)=='\'') {
				rowmid=i;
				break;
			}
		// Picks which strand row sits before the loop midpoint, depending on whether a bulge row
		// comes first.
		int row=rowmid==0? 1:rowmid==1?(rowmid+1):rowmid==2?1:2;
		//find the middle gap in the row position
		//spacelen= const characters+bulges+loops
		int gapLenTerminal=offset+Math.max(dimstem.firstIndex,dimstem.symbols.length()-dimstem.secondIndex+1)+dimstem.loops.size();
		int spaceloopoffset=gapLenTerminal+loopsize/2;
		//check parity for unpaired base;
		String marker="│";
		// With an odd loop size, the middle unpaired base is drawn at the turn of the hairpin
		// instead of a plain line.
		if(loopsize%2!=0)
			marker=representation[row-1].substring(spaceloopoffset,spaceloopoffset+1);
		//add gap at spaceloopoffset and after that all probes
		for(int i=0;i<representation.length;i++)
			representation[i]=representation[i].substring(0,spaceloopoffset);
		//put the end point of the hair-pin marker
		if(row==1) {
			representation[0]+='┐';
			representation[1]+=marker;
			representation[2]+='┘';
			if(representation.length>3)
				representation[3]+=' ';
		}
		else { //row==2
			representation[0]+=' ';
			representation[1]+='┐';
			representation[2]+=marker;
			representation[3]+='┘';
			if(representation.length>4)
				representation[4]+=' ';
		}
		return representation;
	}




	/*
	* Returns a string of len blanks, the given char is not used
	*/

	private static String spaces(int len,char space) {
		char[] representation=new char [len];
		for(int i=0;i<len;i++)
			representation[i]=' ';


		return new String(representation);
	}

	public DimerStem cloneStem() {
		// The copy shares the base pair and loop objects; only the list is new. It is marked
		// elongated and valid at the copied conditions.
		return new DimerStem(symbols,loops,temperature,salt);
	}

	public DimerStem symetricStem() { //return the symetric stem
		LinkedList<SimpleStemLoop> newsl=new LinkedList<SimpleStemLoop>();
		int len=loops.size();
		for(int i=len;i>0;i--) {
			SimpleStemLoop pi=loopAt(i-1);
			// Reverses the loop order and inverts each loop, so the stem is read from the partner
			// strand.
			newsl.add(pi.inverse());
		}
		return new DimerStem(this.symbols,newsl,this.temperature,this.salt);
	}

	public SimpleStemLoop loopAt(int i) {
		if(i>=0 && i<loops.size())
			return loops.get(i);
		throw new IndexOutOfBoundsException("Out of bound index request");
	}

	public int compareTo(Object o){
		if(!(o instanceof DimerStem)){
			throw new RuntimeException("Attempt to compare an unknown object with a dimer stem");
		}
		DimerStem duplex=(DimerStem)o;
		double delta=this.getFreeEnergy(this.getTemperature(), this.getSalt())-duplex.getFreeEnergy(duplex.getTemperature(),duplex.getSalt());
		if(Math.abs(delta)<1e-9) //check if the 2 float approximately equal
			delta=0;
		// Equal energies are ordered by length, and longer stems come first.
		if (delta==0)
			delta=this.length()-duplex.length();
		if (delta>0) return -1;
		if (delta<0) return 1;
		//the free-energies are equal. We check the equality of these dimers
		if (this.firstIndex ==(duplex.firstIndex)){//check direct equality
			boolean isEqual=true;
			for (int i=0;i<this.loops.size();i++){
				if (!(this.loopAt(i).isSameLoop(duplex.loopAt(i)))){
					isEqual=false;
					break;
				}
			}
			if (isEqual) return 0;
		}
		//check whether one of these stems is a reverse-version of the other:
		if (this.firstIndex==(duplex.loops.getLast().get3pBasePair().getSecondIndex())){
			boolean isEqual=true;
			for (int i=0;i<this.loops.size();i++){
				if (!(this.loopAt(i).isInvertedLoop(duplex.loopAt(this.loops.size()-i-1)))){
					isEqual=false;
					break;
				}
			}
			if (isEqual) return 0;
		}
		//if all else fails...
		delta=this.hashCode()-o.hashCode();
		if (delta>0) return -1;
		if (delta<0) return 1;
		return 0;		
	}


	final class EditListener implements ChangeListener {
		private DimerStem stem;

		private EditListener(){
			stem=DimerStem.this;
		}
		/**
		 * Not implemented
		 * @param event
		 * @throws ChangeVetoException
		 */
		public final void preChange(ChangeEvent event) throws ChangeVetoException {		
		}

		public final void postChange(ChangeEvent event) {
			if (event.getType()==SymbolList.EDIT){			
				// Any edit of the symbols permanently invalidates this stem; elongate does not
				// clear the flag.
				stem.edited=true;
			}		
		}

	}








}
