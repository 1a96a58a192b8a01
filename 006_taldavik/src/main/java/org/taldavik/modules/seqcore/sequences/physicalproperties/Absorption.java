package org.taldavik.modules.seqcore.sequences.physicalproperties;

import org.mellavio.modules.biocore.sequences.SeqType;
import org.biojava.bio.seq.Sequence;
import org.biojava.bio.symbol.Symbol;

/**
 * Methods for calculating UV absorption properties of DNA sequences.
 *
 */
public class Absorption {
    
    /**
     * Prevent new instances of class.
     */
    private Absorption(){
    }

    /**
     * Computes the epsilon for a DNA oligo (8-100bp).
     * @param dna The oligonucleotide sequence
     * @return The epsilon.
     * @throws IllegalArgumentException If the sequence is not a valid DNA oligo.
     */
    public static double getDNAOligoEpsilon(Sequence dna) {
        // type 1 is DNA
        if(SeqType.getTypeFromAlphabet(dna.getAlphabet()) != 1) {
            throw new IllegalArgumentException("This is not DNA");
        } else if (dna.length() < 8) {
            throw new IllegalArgumentException("This oligo is too short");
        } else if (dna.length() > 100) {
            throw new IllegalArgumentException("This oligo is too long");
        }
        
        // Epsilon comes from the shared UV absorption table managed by NNTableManager.
        NNAbsorptionTable.DNAAbsorbance tbl = (NNAbsorptionTable.DNAAbsorbance)NNTableManager.tableForName(NNTableManager.getDefault().DNAUVABSORPTION);
        
        // Nearest-neighbour sum: add every adjacent pair, then subtract each inner base once,
        // since inner bases sit in two pairs. For ACGT: e(AC)+e(CG)+e(GT)-e(C)-e(G).
        double epsilon = 0;
        int curr = 1;
        Symbol prev = dna.symbolAt(curr);
        
        curr++;
        // Symbol positions are 1-based, so pairs run over 2..length.
        while (curr < dna.length()+1){
            prev = dna.symbolAt(curr-1);
            Symbol current = dna.symbolAt(curr);
            epsilon += tbl.getEpsilon(prev, current);
            curr++;
        }
        
        // Inner bases must be substracted...
        curr = 2;
        // Inner bases are positions 2..length-1; the two end bases are not subtracted.
        while (curr < dna.length() ){
            Symbol current = dna.symbolAt(curr);
            epsilon -= tbl.getEpsilon(current);
            curr++;
        }

        // Rounded to the nearest whole number.
        return (Math.rint(epsilon));
    }
}
