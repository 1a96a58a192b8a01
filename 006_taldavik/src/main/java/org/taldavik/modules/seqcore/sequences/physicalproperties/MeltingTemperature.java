package org.taldavik.modules.seqcore.sequences.physicalproperties;

import org.mellavio.modules.biocore.sequences.SeqType;
import org.biojava.bio.symbol.Symbol;
import org.biojava.bio.symbol.SymbolList;
import org.taldavik.modules.seqcore.sequences.SeqUtilities;
import org.taldavik.modules.seqcore.sequences.structure.NNEnergyTable;

/**
 * Implements the various algorithms to calculate the Tm of a DNA sequence.
 * (Tm is the temperature at which half of the single-stranded hold is base-paired and
 * the other half is free.)
 */
public class MeltingTemperature {
    
    /**
     * Prevent new instances of class.
     */
    private MeltingTemperature(){
    }
    
    /**
     * Sequences up to 50 bases use nearest-neighbour with 0.25 oligo conc and 50 mM salt; longer
     * ones use the GC-content formula with 50 mM salt and a 0 length term. Result rounded to one
     * decimal.
     */
    public static double getPCRTm(SymbolList l) {
        
        double tm;
        
        if(l.length() <= 50) {
            tm = getDNAxDNA_NNTm(l, 0.25, 50);
        } else {
            // The GC method rejects sequences over 100 bases, so PCR Tm only works up to 100.
            tm = getGCContentTm(l,50,0);
        }
        
        // round to 1 decimal place
        tm = (int)Math.rint(tm * 10) / 10.0;
        
        return tm;
    }
    
    /**
     * Returns the Tm using the algorithm based on the salt concentration
     * used, the length of the sequence and its GC-content.
     * Tm = 81.5 + 16.6 log10([Na+]) + 41(%GC) - (675/N) - 0.65 x length
     */
    public static double getGCContentTm(SymbolList l, int salt, int length) {
        // check seq alphabet == DNA (type 1)
        if(SeqType.getTypeFromAlphabet(l.getAlphabet()) != 1) {
            throw new IllegalArgumentException("This is not DNA");
        } else if (l.length() < 8) {
            throw new IllegalArgumentException("This oligo is too short");
        } else if (l.length() > 100) {
            throw new IllegalArgumentException("This oligo is too long");
        } else if (salt < 10){
            throw new IllegalArgumentException("Salt concentration in too low for calculating the Tm");
        }
        
        double Tm;
        double lsalt = (double)salt/1000.0d; // convert to molar
        double gc = SeqUtilities.GCContent(l);
        // 675.0d / l.length() is floating-point division, e.g. 675/20 gives 33.75.
        Tm = 81.5d + (16.6d * Math.log10(lsalt)) + (41 * gc)-(675.0d / l.length()) - (0.65d*length);
        Tm = (int)Math.rint(Tm * 10);
        return Tm / 10;
    }
    
    /**
     * Calculates the Tm (melting temperature) of a short (14 to 18 bases long) DNA sequence
     * Tm = 2(a+t)+ 4(g+c) (Wallace rule).
     * Can be used 'on the fly' for relatively short sequences.
     * @param l The oligonucleotide sequence
     * @return The T melt
     * @throws IllegalArgumentException If the sequence is not a valid DNA oligo.
     */
    public static double getWallaceTm(SymbolList l) {
        
        // check seq alphabet == DNA (type 1)
        if(SeqType.getTypeFromAlphabet(l.getAlphabet()) != 1) {
            throw new IllegalArgumentException("This is not DNA");
        } else if (l.length() < 14) {
            throw new IllegalArgumentException("This oligo is too short");
        } else if (l.length() > 18) {
            throw new IllegalArgumentException("This oligo is too long");
        }
        
        double Tm;
        // Content fractions times length give base counts: 10 AT and 8 GC give 20 + 32 = 52.
        Tm = 2*l.length()*SeqUtilities.ATContent(l)+4*l.length()*SeqUtilities.GCContent(l);
        Tm = (int)Math.rint(Tm * 10);
        return Tm / 10;
    }
    
    /**
     * Returns the Tm using the Nearest Neighbor method.
     * @param l The sequence
     * @param concentration The concentration of oligonucleotide
     * @param molarity The salt concentration in mM
     */
    public static double getDNAxDNA_NNTm(SymbolList l, double concentration, double molarity) {
        // check seq alphabet == DNA (type 1)
        if(SeqType.getTypeFromAlphabet(l.getAlphabet()) != 1) {
            throw new IllegalArgumentException("This is not DNA");
        } else if (l.length() < 8) {
            throw new IllegalArgumentException("This oligo is too short");
        } else if (l.length() > 50) {
            throw new IllegalArgumentException("This oligo is too long");
        } else if (molarity < 10){
            throw new IllegalArgumentException("Salt concentration is too low");
        }
        
        double Tm = 0.0d;
        NNEnergyTable.DNAStackEnergy enthalpyTable, entropyTable;
        NNTableManager.getDefault();
        enthalpyTable = (NNEnergyTable.DNAStackEnergy)NNTableManager.tableForName(NNTableManager.DNASTACKENTHALPY);
        entropyTable = (NNEnergyTable.DNAStackEnergy)NNTableManager.tableForName(NNTableManager.DNASTACKENTROPY);
        
        Symbol prev, current;
        double enthalpy, entropy;
        int i = 1;
        int len = l.length();
        
        // melting temperature is Tm = DeltaH / (DeltaS + R x ln(Cx))
        //
        // if the oligo nucleotide is not self-complementary then Cx = Ct/4 else Cx = Ct
        //
        // with Ct the total oligo concentration
        double oligoConc = concentration;
        // Non-self-complementary duplexes use a quarter of the total strand concentration.
        boolean selfComplementary = SeqUtilities.isSelfComplementary(l);
        if(!selfComplementary) {
            oligoConc /= 4.0d;
        }
        
        // DeltaS  and  DeltaH are the sum of the Initial and Nearest Neighbor values
        
        current = l.symbolAt(i);
        // The first and last bases each add their initiation term once, and each adjacent pair
        // adds its stacking term.
        enthalpy = enthalpyTable.getEnergy(current);
        entropy = entropyTable.getEnergy(current);
        
        for (i=2;i<len+1;i++){
            
            prev = current;
            current = l.symbolAt(i);
            
            enthalpy += enthalpyTable.getEnergy(prev,current);
            entropy += entropyTable.getEnergy(prev,current);
        }
        
        // ends too!
        enthalpy += enthalpyTable.getEnergy(current);
        entropy += entropyTable.getEnergy(current);
        
        double DeltaHZero = enthalpy;
        double DeltaSZero = entropy;
        
        // Symetry term is applied if the sequence is complementary with itself.
        if(selfComplementary) {
            DeltaHZero += enthalpyTable.getSymetryEnergy();
            DeltaSZero += entropyTable.getSymetryEnergy();
        }
        
        // The enthalpy from a kcal/mol table is changed to cal/mol
        if (enthalpyTable.getUnit().equals(NNEnergyTable.KCALPERMOL)){
            // Entropy stays per-unit in cal, so enthalpy must be in cal/mol before dividing.
            DeltaHZero *=1000.0;
        }
        
        // The concentration is divided by 1e6, so it is taken in micromolar.
        double logConc = Math.log(oligoConc/1000000.0d);
        double Ct = DeltaHZero/(DeltaSZero+NNEnergyTable.R*logConc);
        
        // Salt adjustment: 1/Tm(salt) = 1/Tm(no salt) + m
        // with m = (4.29 %GC - 3.95) x 1e-5 ln[Na+] + 9.40 x 1e-6 (ln[Na+])^2
        double logSalt = Math.log(molarity/1000.0);
        // Result of this formula is in kelvin; the salt correction is applied to reciprocal
        // temperatures.
        Tm = 1/(1/Ct+(((4.29*SeqUtilities.GCContent(l))-3.95)*0.00001*logSalt+(logSalt*9.40e-6*logSalt)));
        
        Tm = ((int)Math.rint((Tm + NNEnergyTable.KELVINTOCELSIUS)*10))/10.0;
        return Tm;
    }
    
    /**
     * The basic Tm, not nearly as accurate as the nearest neighbour method.
     * Formulas are:
     * Tm = (2 x [AT]) + (4 x [(G+C]) (short sequence) <--  has less than 14 bps
     * Tm = 64.9 + (41 x (([G+C] - 16.4)/L)) (long sequence) <-- longer sequence
     */
    public static double getBasicTm(SymbolList l) {
        // check seq alphabet == DNA (type 1)
        if(SeqType.getTypeFromAlphabet(l.getAlphabet()) != 1) {
            throw new IllegalArgumentException("This is not DNA");
        } else if (l.length() < 8) {
            throw new IllegalArgumentException("This oligo is too short");
        } else if (l.length() > 100) {
            throw new IllegalArgumentException("This oligo is too long");
        }
        double Tm;
        if(l.length() < 14) {
            Tm = 2*l.length()*SeqUtilities.ATContent(l)+4*l.length()*SeqUtilities.GCContent(l);
        } else {
            // Long form: with 20 bases and 10 GC, 64.9 + 41*(10-16.4)/20 = 51.78, giving 51.8.
            Tm = 64.9+(41*(l.length()*SeqUtilities.GCContent(l)-16.4) / (double)l.length());
        }
        Tm = (int)Math.rint(Tm * 10);
        return Tm / 10;
    }
    
    /**
     * A salt-adjusted Tm.
     * Formulas are:
     * Tm = 2(a+t) + 4(g+c) - 16.6 x log10(0.05) + 16.6 x log10([Na+]) <<  for shorter sequence (< 14bp)
     * Tm = 100.5 + (41 x %GC) - (820 / L) + 16.6 x log10([Na+]) <<  for longer sequence
     */
    public static double getSaltAdjustedTm(SymbolList l, double concentration) {
        // conc is the concentration of Na+; type 1 is DNA
        if(SeqType.getTypeFromAlphabet(l.getAlphabet()) != 1) {
            throw new IllegalArgumentException("This is not DNA");
        }
        // concentration is Na+ in mM, converted to molar in the log terms.
        int len = l.length();
        if (len < 8) {
            throw new IllegalArgumentException("This oligo is too short");
        } else if (len > 100) {
            throw new IllegalArgumentException("This oligo is too long");
        }
        
        double Tom;
        if(len< 14) {
            Tom = 2*l.length()*SeqUtilities.ATContent(l)+4*l.length()*SeqUtilities.GCContent(l)-(16.6*Math.log10(0.05))+(16.6*Math.log10(concentration/1000.0));
        } else {
            // 820.0/len is floating-point division.
            Tom = 100.5+(41*SeqUtilities.GCContent(l))-(820.0/len)+16.6*Math.log10(concentration/1000.0);
        }
        
        // round to 1 decimal place
        Tom = (int)Math.rint(Tom * 10);
        return Tom / 10;
    }
}
