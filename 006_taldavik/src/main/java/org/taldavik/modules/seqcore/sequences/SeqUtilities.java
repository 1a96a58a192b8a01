/*
 * Static helpers that measure and convert BioJava symbol lists: base composition with ambiguity
 * codes counted fractionally, molecular weight, self-complementarity and low-complexity tests,
 * protein truncation at a stop, one-line summaries, RNA-to-DNA views, and the symbols covered by a
 * feature location. The two molecular-weight methods build on SymbolContent, and summary builds on
 * sequenceString and the default printer and editor settings. The only shared mutable state is the
 * RNA-to-DNA translation table, which is built on first use and then reused. Most measuring
 * methods accept only DNA and throw IllegalArgumentException for anything else.
 */
package org.taldavik.modules.seqcore.sequences;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.mellavio.modules.biocore.sequences.RichSequenceFactory;
import org.mellavio.modules.biocore.sequences.SeqType;
import org.biojava.bio.BioException;
import org.biojava.bio.proteomics.IsoelectricPointCalc;
import org.biojava.bio.proteomics.MassCalc;
import org.biojava.bio.seq.DNATools;
import org.biojava.bio.seq.ProteinTools;
import org.biojava.bio.seq.RNATools;
import org.biojava.bio.seq.Sequence;
import org.biojava.bio.symbol.Alphabet;
import org.biojava.bio.symbol.AtomicSymbol;
import org.biojava.bio.symbol.FiniteAlphabet;
import org.biojava.bio.symbol.IllegalAlphabetException;
import org.biojava.bio.symbol.IllegalSymbolException;
import org.biojava.bio.symbol.Location;
import org.biojava.bio.symbol.SimpleReversibleTranslationTable;
import org.biojava.bio.symbol.SimpleSymbolList;
import org.biojava.bio.symbol.Symbol;
import org.biojava.bio.symbol.SymbolList;
import org.biojava.bio.symbol.SymbolListViews;
import org.biojavax.RichObjectFactory;
import org.biojavax.bio.seq.RichFeature;
import org.biojavax.bio.seq.RichLocation;
import org.biojavax.bio.seq.RichSequence;
import org.biojavax.ontology.ComparableTerm;
import org.taldavik.ibe.taldavik.util.NumberFormat;
import org.taldavik.modules.seqcore.editor.settings.SequenceSettings;
import org.taldavik.modules.seqcore.printing.settings.SeqPrinterSettings;

/**
 * The Utilities class defines numerous methods for measuring values from
 * sequences.
 */
public class SeqUtilities {

    /**
     * Used only by getLocationSymbols, at FINE level, to record the symbol error that causes its
     * empty fallback.
     */
    private final static Logger LOGGER = Logger.getLogger(SeqUtilities.class.getName());
    
    /**
     * Cached by getRnaToDnaTable and shared by every RNAtoDNA call after the first.
     */
    private static SimpleReversibleTranslationTable rnaToDnaTable;
    
    /**
     * Everything here is static, so no instances are needed.
     */
    private SeqUtilities() {
    }

    public static ComparableTerm getTaldavikTerm() {
        // Returns the existing term from the default ontology, or creates it there on the first
        // call.
        return RichObjectFactory.getDefaultOntology().getOrCreateTerm("TaldaVik");
    }

    /**
     * Calculates the content of a symbol as a fraction of the sequence.
     * @param symbolList The sequence to calculate on
     * @param symbol The symbol to calculate for
     * @return The fraction of the sequence made up of that symbol
     */
    public static double SymbolContent(SymbolList symbolList, AtomicSymbol symbol){
        double content = 0;
        // The DNA check comes before the length check, so an empty list that is not DNA still
        // throws.
        if (!SeqType.isDNA(symbolList)) {
            throw new IllegalArgumentException("Cannot measure content on this list");
        }
        // BioJava positions are 1-based, so the loop runs from 1 to length inclusive.
        for (int i = 1; i <= symbolList.length(); i++) {
            Symbol sym;
            sym = symbolList.symbolAt(i);
            if (sym instanceof AtomicSymbol) {
                if (sym.equals(symbol)) {
                    content++;
                }
            } else {
                // An ambiguity symbol adds the share of its matching atomic symbols that equal the
                // target. For example, counting a in "acgn" gives 1 + 1/4 = 1.25 over 4 symbols,
                // which is 0.3125.
                double value = 0;
                int total = 0;
                Alphabet alphabet = sym.getMatches();
                if (alphabet instanceof FiniteAlphabet) {
                    FiniteAlphabet fa = (FiniteAlphabet) alphabet;
                    for (Iterator j = fa.iterator(); j.hasNext();) {
                        Symbol s;
                        s = (Symbol) j.next();
                        if (s.equals(symbol)) {
                            value++;
                        }
                        total++;
                    }
                } else {
                    throw new UnsupportedOperationException("Error: the alphabet is not finite");
                }
                content += value / total;
            }
        } //number of symbol / total
        // An empty list skips the loop, so returning here avoids dividing 0 by 0.
        if (symbolList.length() == 0){
            return 0d;
        } 
        return content/symbolList.length();
    }

    /**
     * Determines the GC Content of a sequence. This will return
     * 0 if there is an empty sequence.
     */
    public static double GCContent(SymbolList symbolList) {
        double content = 0;
        // This returns before the DNA check, so an empty list of any type yields 0 instead of
        // throwing.
        if (symbolList.length() == 0) {
            return 0;
        }
        if (SeqType.isDNA(symbolList)) {
            for (int i = 1; i <= symbolList.length(); i++) {
                Symbol sym = symbolList.symbolAt(i);
                try {
                    // Symbols that have no DNA token throw here, are skipped, and so add nothing
                    // while still counting in the denominator.
                    char c = DNATools.dnaToken(sym);
                    // g, c and s count fully, while n and the two-way codes r, y, m and k count
                    // half. a, t, w and the three-way codes add nothing. For example, "gcna"
                    // scores 1 + 1 + 0.5 + 0 = 2.5 over 4, which is 0.625.
                    if (c == 'g' || c == 'c') {
                        content++;
                    } else if (c == 'a' || c == 't') {
                        content = content;
                    } else if (c == 'n') { 
                        content += 0.5;
                    } else if (c == 's') { 
                        content++;
                    } else if (c == 'r' || c == 'y' || c == 'm' || c == 'k') {
                        content += (0.5);
                    } else if (c == 'h' || c == 'd') {
                        content += (0d);
                    } else if (c == 'b' || c == 'v') {
                        content += (0d);
                    }
                } catch (IllegalSymbolException ise) {
                }
            }
        } else {
            throw new IllegalArgumentException("Cannot measure GC content on this sequence");
        }
        
        return content/symbolList.length();
    }
    
    /**
     * Determines the AT Content of a sequence. This will return
     * 0 if there is an empty sequence.
     */
    public static double ATContent(SymbolList symbolList) {
        double content = 0;
        
        // Unlike GCContent, the type check comes first, so an empty non-DNA list throws and an
        // empty DNA list returns 0 further down.
        if (SeqType.isDNA(symbolList)) {
            for (int i = 1; i <= symbolList.length(); i++) {
                Symbol sym = symbolList.symbolAt(i);
                try {
                    char c = DNATools.dnaToken(sym);
                    // This mirrors GCContent with the roles swapped: a, t and w count fully, n and
                    // r, y, m, k count half, and g, c and s add nothing.
                    if (c == 'g' || c == 'c') {
                        content = content;
                    } else if (c == 'a' || c == 't') {
                        content++;
                    } else if (c == 'n') { 
                        content += 0.5;
                    } else if (c == 'w') { 
                        content++;
                    } else if (c == 'r' || c == 'y' || c == 'm' || c == 'k') {
                        content += (0.5);
                    } else if (c == 'h' || c == 'd') {
                        content += (0d);
                    } else if (c == 'b' || c == 'v') {
                        content += (0d);
                    }
                } catch (IllegalSymbolException ise) {
                }
            }
        } else {
            throw new IllegalArgumentException("Cannot measure AT content on this sequence");
        }
        
        if (symbolList.length() == 0) {
            return 0;
        }
        return content/symbolList.length();
    }
    
    /**
     * Returns whether the SymbolList contains ambiguous (non-atomic) symbols.
     */
    public static boolean isAmbiguous(SymbolList symbolList) {
        // Stops at the first non-atomic symbol, so an empty list reports false.
        for (int i = 1; i <= symbolList.length(); i++) {
            Symbol sym;
            sym = symbolList.symbolAt(i);
            if (!(sym instanceof AtomicSymbol)) {
                return true;
            }
        }
        return false;
    }
    
    /**
     * Returns whether the sequence is self-complementary.
     */
    public static boolean isSelfComplementary(SymbolList symbolList) {
        // An ambiguous list returns false before the emptiness or type checks, whatever its
        // alphabet.
        if (isAmbiguous(symbolList)) {
            return false;
        }
        SymbolList revComp;
        if (symbolList.length() == 0) {
            throw new IllegalArgumentException("The SymbolList was empty");
        }
        try{
            if (SeqType.isDNA(symbolList)) {
                revComp = DNATools.reverseComplement(symbolList);
            } else if (SeqType.isRNA(symbolList)) {
                revComp = RNATools.reverseComplement(symbolList);
            } else {
                throw new IllegalArgumentException("The SymbolList was not either DNA or RNA");
            }
        } catch(IllegalAlphabetException ae) {
            throw new IllegalArgumentException("Something is wrong with this alphabet");
        }
        for (int i = 1; i <= symbolList.length(); i++) {
            // Compares with != rather than equals, so it depends on the complement and the
            // original sharing symbol instances. For example, "acgt" reverse-complements to itself
            // and returns true, while "aacc" becomes "ggtt" and returns false.
            if (symbolList.symbolAt(i) != revComp.symbolAt(i)) {
                return false;
            }
        }
        return true;
    }

    public static SymbolList getFirstProtein(SymbolList symbolList){
        if (symbolList == null) {
            throw new IllegalArgumentException("The SymbolList is null");
        }
        if (!SeqType.isPROTEIN(symbolList)) {
            throw new IllegalArgumentException("The SymbolList is not a protein");
        }
        boolean hasStop;
        for (int i = 1; i <= symbolList.length(); i++) {
            //Check whether symbolList has a stop symbol
            hasStop = symbolList.symbolAt(i) == ProteinTools.ter();
            if( hasStop ){
                // Returning the symbols before the first STOP symbol
                i = i-1;
                // A stop in the first position leaves nothing before it, so the caller gets null
                // rather than an empty list. For example, "MK*G" stops at position 3 and returns
                // positions 1 to 2, "MK".
                if ( i == 0 ) {
                    return null;
                }
                return symbolList.subList(1, i);
            }
        }
        // No STOP symbol found, returning the symbolList
        return symbolList;
    }

    /**
     * Returns the single stranded molecular weight of DNA.
     * WARNING: WILL NOT WORK ON DS DNA, USE THE FUNCTION BELOW FOR DOUBLE STRANDED DNA!!
     * @param symbolList the DNA SymbolList.
     * @param end5 Whether there are 5' phosphates or not.
     */
    public static double getSSDNAMolecularWeight(SymbolList symbolList, boolean end5) {
        if (!SeqType.isDNA(symbolList)) {
            throw new IllegalArgumentException("The SymbolList was not DNA");
        }
        double mw = 0d;
        // The weighted fractions give the average per-base weight, and multiplying by length at
        // the next step turns it into a sum over all bases, with ambiguous bases split
        // fractionally.
        mw+=313.21*SymbolContent(symbolList, DNATools.a()); //A
        mw+=304.2*SymbolContent(symbolList, DNATools.t()); //T
        mw+=289.18*SymbolContent(symbolList, DNATools.c()); //C
        mw+=329.21*SymbolContent(symbolList, DNATools.g()); //G
        mw *= symbolList.length();
        // A fixed 18.01 is added once per molecule, and 62.97 is removed when there are no 5'
        // phosphates. The result is rounded to one decimal. For example, "at" with end5 gives
        // (313.21 + 304.2) / 2 × 2 + 18.01 = 635.42, which rounds to 635.4.
        mw +=18.01;
        if (!end5) {
            mw = mw-62.97;
        }
        mw = Math.rint(mw * 10.0)/ 10.0;
        return mw;
    }

    /**
     * Returns the double stranded molecular weight of DNA.
     * @param symbolList The DNA SymbolList.
     * @param end5 Whether there are 5' phosphates or not.
     */
    public static double getDSDNAMolecularWeight(SymbolList symbolList, boolean end5) {
        if (!SeqType.isDNA(symbolList)) {
            throw new IllegalArgumentException("The SymbolList was not DNA");
        }
        double mw = 0d;
        // These are per-base-pair weights, so A and T share one value and C and G share another. A
        // single "a" with end5 gives 617.41 + 36.02 = 653.43, which rounds to 653.4.
        mw+=617.41*SymbolContent(symbolList, DNATools.a()); //A
        mw+=617.41*SymbolContent(symbolList, DNATools.t()); //T
        mw+=618.39*SymbolContent(symbolList, DNATools.c()); //C
        mw+=618.39*SymbolContent(symbolList, DNATools.g()); //G
        mw *= symbolList.length();
        mw +=36.02;
        if (!end5) {
            mw = mw-125.94;
        }
        mw = Math.rint(mw * 10.0)/ 10.0;
        return mw;
    }

    /**
     * Returns whether the given DNA sequence is a low-complexity oligo. This
     * is defined as an oligo containing four consecutive single bases, or three
     * consecutive doublets
     */
    public static boolean isALowComplexityOligo(SymbolList symbolList) {

        if (!SeqType.isDNA(symbolList)) {
            throw new IllegalArgumentException("The SymbolList was not DNA");
        }

        int consecutive = 1;
        Symbol last;
        
        //test for four monomer repeats
        Symbol sym = symbolList.symbolAt(1);
        // A run can only start on an atomic symbol. An ambiguous first symbol leaves the count at
        // 0 with no reference symbol.
        if( sym instanceof AtomicSymbol ){
            last = sym;
        } else {
            last = null;
            consecutive = 0;
        }
        
        // An ambiguous symbol breaks the run, and the next atomic symbol starts a new run at 1.
        // For example, "aaaa" reaches a count of 4 at position 4 and returns true.
        for (int m = 2; m < symbolList.length() + 1; m++) {
            sym = symbolList.symbolAt(m);
            
            if( !(sym instanceof AtomicSymbol) ){
                consecutive = 0;
            } else if( consecutive == 0 ){
                consecutive = 1;
                last = sym;
            } else {
                if( sym.equals(last) ){
                    consecutive++;
                } else {
                    consecutive = 1;
                    last = sym;
                }
                if( consecutive == 4 ){
                    return true;
                }
            }
        }

        //test for three dimer repeats, starting at the first and at the second position
        SymbolList last2 = null;
        consecutive = 0;
        // Checks non-overlapping pairs from position 1, (1,2), (3,4) and so on, which gives
        // length/2 pairs rounded down. For example, "atatat" yields at, at, at and returns true.
        for (int m = 0; m < symbolList.length() / 2; m++) {

            SymbolList currentSub = symbolList.subList(2 * m + 1, 2 * m + 2);

            // A pair that contains an ambiguous symbol resets the count, and the branch below then
            // makes that pair the new reference with a count of 1.
            if (!(currentSub.symbolAt(1) instanceof AtomicSymbol)
                    || !(currentSub.symbolAt(2) instanceof AtomicSymbol)) {
                consecutive = 0;
            }

            if (consecutive == 0) {
                last2 = currentSub;
                consecutive = 1;
            } else if (currentSub.symbolAt(1).equals(last2.symbolAt(1))
                    && currentSub.symbolAt(2).equals(last2.symbolAt(2))) {
                consecutive++;
            } else {
                consecutive = 1;
                last2 = currentSub;
            }
            if (consecutive == 3) {
                return true;
            }
        }
        
        consecutive = 0;
        // Checks the other reading frame, with pairs (2,3), (4,5) and so on, which gives
        // (length-1)/2 pairs. This catches "gatatat", where the first frame would see ga, ta, ta.
        for (int m = 0; m < (symbolList.length() - 1) / 2; m++) {

            SymbolList currentSub = symbolList.subList(2 * m + 2, 2 * m + 3);

            if (!(currentSub.symbolAt(1) instanceof AtomicSymbol)
                    || !(currentSub.symbolAt(2) instanceof AtomicSymbol)) {
                consecutive = 0;
            }

            if (consecutive == 0) {
                last2 = currentSub;
                consecutive = 1;
            } else if (currentSub.symbolAt(1).equals(last2.symbolAt(1))
                    && currentSub.symbolAt(2).equals(last2.symbolAt(2))) {
                consecutive++;
            } else {
                consecutive = 1;
                last2 = currentSub;
            }
            if (consecutive == 3) {
                return true;
            }
        }
        
        return false;
    }

    /**
     * Returns a string containing a summary of the Sequence.
     */
    public static String summary(Sequence seq) {
        StringBuilder sb = new StringBuilder();
        int length = seq.length();
        //append an appropriately formatted string containing the
        //sequence type and length
        if (SeqType.isPROTEIN(seq)) {
            sb.append("Protein  ").append(length).append(" aa   ");
        } else if (SeqType.isDNA(seq)) {
            // DNA of 100 bases or fewer is labelled as an oligo.
            if (length > 100) {
                sb.append("DNA      ").append(length).append(" bp   ");
            } else {
                sb.append("DNA oligo   ").append(length).append(" bp   ");
            }
        } else if (SeqType.isRNA(seq)) {
            sb.append("RNA      ").append(length).append(" b    ");
        } else {
            sb.append("Sequence ").append(length).append(" long ");
        }
        //append the first and last twelve symbols of the sequence
        if (seq.length() > 40) {
            SymbolList sl1 = seq.subList(1, 12);
            SymbolList sl2 = seq.subList(seq.length() - 11, seq.length());
            sb.append(sequenceString(sl1)).append(" ... ").append(sequenceString(sl2));
        } else {
            sb.append(sequenceString(seq));
        }
        SeqPrinterSettings sps = SeqPrinterSettings.getDefault();
        int lineSize = sps.getLineSize();
        // Inserts a line feed after every lineSize characters, working from the last break to the
        // first so that each insertion does not shift the positions still to be filled. For 130
        // characters with a line size of 60, it inserts at 120 and then at 60.
        int numLines = sb.length() / lineSize;
        for (int i = numLines; i > 0; i--) {
            sb.insert(i * lineSize, (char) 10);
        }
        return sb.toString();
    }

    /**
     * Returns the molecular weight of proteins.
     * @param symbolList The protein SymbolList
     * @return the molecular weight of the given protein in kDa
     */
    public static String ProteinMW(SymbolList symbolList) {
       if (!SeqType.isPROTEIN(symbolList)) {
           throw new IllegalArgumentException("The SymbolList was not protein");
       }
       try {
           // The mass is divided by 1000 so that it can be labelled in kDa.
           double weight = MassCalc.getMolecularWeight(symbolList) / 1000;
           return NumberFormat.format(weight, 1, -3) + " kDa";
           
       } catch(IllegalSymbolException ise) {
           // A symbol the mass calculator cannot weigh gives an empty string rather than an
           // exception.
           return "";
       }

    }

    /**
     * Returns the pI of proteins.
     * @param symbolList The protein SymbolList
     * @return the isoelectric point of the given protein
     */
    public static String ProteinPI(SymbolList symbolList) {

        // There is no protein check here. Any BioException from the calculator is swallowed, and
        // the method returns an empty string.
        try {
            double pI = IsoelectricPointCalc.getIsoelectricPoint(symbolList);
            return NumberFormat.format(pI, 2, -4);
            
        } catch (IllegalAlphabetException ex) {
        } catch (BioException ex) {
        }
        return "";
    }


    public static String sequenceString(SymbolList sl) {
        SequenceSettings ss = SequenceSettings.getDefault();
        // When the editor settings ask for capital letters, DNA is rendered through the alphabet's
        // "alternate" tokenization. Otherwise, or if that tokenization fails, the plain seqString
        // is returned.
        if ( ss.isCapitalLetters() && SeqType.isDNA(sl) ) {
            try {
                return DNATools.getDNA().getTokenization("alternate").tokenizeSymbolList(sl);
            } catch (BioException ex) {}
        }
        return sl.seqString();
    }
    
    private static SimpleReversibleTranslationTable getRnaToDnaTable() {
        // The table is built on the first call and then kept. An exception while filling it is
        // swallowed, and the table as built so far is still cached and returned.
        if( rnaToDnaTable == null ){
            try {
                rnaToDnaTable = 
                    new SimpleReversibleTranslationTable(RNATools.getRNA(), DNATools.getDNA());
                // Maps the four RNA bases one to one onto DNA, with u becoming t.
                rnaToDnaTable.setTranslation(RNATools.a(), DNATools.a());
                rnaToDnaTable.setTranslation(RNATools.c(), DNATools.c());
                rnaToDnaTable.setTranslation(RNATools.g(), DNATools.g());
                rnaToDnaTable.setTranslation(RNATools.u(), DNATools.t());
            } catch (IllegalSymbolException ex) {
                //ignored
            } catch (IllegalAlphabetException ex) {
                //ignored
            }
        }
        return rnaToDnaTable;
    }
    
    public static SymbolList RNAtoDNA(SymbolList rnaSymbolList) 
            throws IllegalAlphabetException {
        // Returns a translated view of the input through the cached table rather than building a
        // new list.
        return SymbolListViews.translate(rnaSymbolList, getRnaToDnaTable());
    }

    public static SymbolList getLocationSymbols(RichLocation rl) {
        RichLocation l = rl;
        // The symbols come from the sequence the location's feature belongs to, so a location that
        // is not attached to a feature is rejected.
        RichFeature rf = rl.getFeature();
        if (rf == null) {
            throw new IllegalArgumentException("Location feature cannot be null");
        }
        Sequence seq = rf.getSequence();
        RichSequence rs = RichSequence.Tools.enrich(seq);
        List newList = new ArrayList();
        // Block symbols are appended in the order that blockIterator yields them, which gives a
        // single joined list for split locations.
        for (Iterator i = l.blockIterator(); i.hasNext(); ) {
            Location sublocation = (Location) i.next();
            newList.addAll(sublocation.symbols(rs).toList());
        }
        try {
            return new SimpleSymbolList(rs.getAlphabet(), newList);
        } catch ( IllegalSymbolException ex ) {
            // fall back to an empty symbol list
            LOGGER.log(Level.FINE, null, ex);
            // If the collected symbols do not fit the sequence's alphabet, the error is logged and
            // an empty list in that alphabet is returned instead.
            return RichSequenceFactory.createEmptySymbolList(seq.getAlphabet());
        }
    }
}
