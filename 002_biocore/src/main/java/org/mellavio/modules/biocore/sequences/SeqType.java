package org.mellavio.modules.biocore.sequences;

import java.util.NoSuchElementException;

import org.biojava.bio.seq.DNATools;
import org.biojava.bio.seq.ProteinTools;
import org.biojava.bio.seq.RNATools;
import org.biojava.bio.seq.Sequence;
import org.biojava.bio.symbol.Alphabet;
import org.biojava.bio.symbol.AlphabetManager;
import org.biojava.bio.symbol.FiniteAlphabet;
import org.biojava.bio.symbol.Symbol;
import org.biojava.bio.symbol.SymbolList;
import org.openide.util.NbBundle;

/**
 * Static utility methods that provide general information about sequence
 * types. A sequence type is defined as the type of sequence (DNA, RNA, etc...)
 * that a certain sequence has.
 * 
 * <p>The general methods in this class should be used to figure out your 
 * classification. It is important in the way it is built. The following rules
 * are followed in this utility:
 * <ul>
 * <li>The integer code representation for the sequence type is the 'type'. This
 * type internally is always used to convert the sequences.
 * <li>There are three other important properties of sequences: the name of the
 * sequences, which can be a string somehow standard, in the form of the
 * biojava name of the 'FiniteAlphabet', and the names used in the different
 * languages. The international and style name tries to identify the alphabets.
 * <li>There is also a seq format code that is necessary for sequence 
 * instantiation. For some checks, this code cannot be used and it is better to
 * refer to the type.
 * <li>There are different problems to be addressed. One is getting the name
 * (tag) of a certain alphabet and the type. Another is carrying out conversion
 * of type to format and vice versa.
 * </ul>
 * 
 */
public class SeqType {
    
    /** Identification of a type not defined */
    public static final int TYPE_UNKNOWN = 0;
    
    /** Type for dna sequences */
    public static final int TYPE_DNA = 1;
    
    /** Type for rna sequences */
    public static final int TYPE_RNA = 2;
    
    /** Type for protein sequences */
    public static final int TYPE_PROTEIN = 3;
    
    /** The different types of sequences and the
     *  description in the current language. */
    private static final String[] tags = new String[4];
    
    /** The types of sequences following the conventions
     *  of the FiniteAlphabet names */
    private static final String[] seqtype;
    
    static {
        // The tag indices must match the TYPE_ constants from 0 to 3, because lookups index these
        // arrays directly by type.
        tags[0] = NbBundle.getMessage(SeqType.class, "TYPE_unknown");
        tags[1] = NbBundle.getMessage(SeqType.class, "TYPE_dna");
        tags[2] = NbBundle.getMessage(SeqType.class, "TYPE_rna");
        tags[3] = NbBundle.getMessage(SeqType.class, "TYPE_protein");
        
        seqtype = new String[4];
        // These strings follow the names used by the conversion methods below, except that protein
        // is spelled "Protein" here while the alphabet name compared against is "PROTEIN".
        seqtype[0] = "unknown";
        seqtype[1] = "DNA";
        seqtype[2] = "RNA";
        seqtype[3] = "Protein";
    }
    
    // ******************** Standard Method ******************** //

    /** @return the length of the type vector */
    public static int getSize(){ return seqtype.length; }
    
    /**
     * Checks a certain value to see if it is within the boundary. 
     */
    public static boolean checkTypeValue(int value){
        // The upper bound is fixed at 3 and must grow if a type is added.
        return value>=0 && value<=3;
    }
    
    // ********************* Methods to obtain Tags & Type Values ***********
    
    /**
     * @return all the different tags 
     */
    public static String[] getTags(){ return tags; }
    
    /**
     * Returns the tag from the type vector in the current
     * language or unknown if it none match.
     *
     * @param type of the sequence
     * @return the description of the type of sequence in the current language
     */
    public static String getTagFromType(int type){
        try{
            // An out-of-range type falls back to the unknown tag instead of throwing.
            return tags[type];
        } catch (ArrayIndexOutOfBoundsException aob){
            return tags[0];
        }
    }
    
    /**
     * Returns the first tag from the type vector for a certain format code. 
     *
     * @param format the format of the sequence
     * @return the description of the type of sequence in the current language
     */
    public static String getTagFromFormat(int format){
        return getTagFromType(convertFormattoType(format));
    }
    
    /**
     * Converts a 'seq-format' code into a 'type'. This method checks whether
     * the format corresponds to one of the codes associated with the
     * types of sequences. It will not check encoded sequences as it expects a 
     * code not ORed with other sequences.
     *
     * @param format the seq-format to be checked
     * @return the int type of sequence associated to the format
     */
    public static int convertFormattoType(int format){
        // Check each of the sequence codes in the format
        if( (format&0x20000) != 0 ) return SeqType.TYPE_DNA;
        // When several bits are set, DNA wins over RNA and RNA wins over protein; the order of
        // these checks defines that precedence.
        if( (format&0x40000) != 0 ) return SeqType.TYPE_RNA;
        if( (format&0x80000) != 0 ) return SeqType.TYPE_PROTEIN;
        return SeqType.TYPE_UNKNOWN;
    }
    
    /**
     * This method is pretty much equivalent to convertFormattoType but ready
     * to have multiple formatst to be checked. The usage of this method is
     * identical to convertFormattoType only that the result is an array of
     * types.
     *
     * <br>Nevertheless, to simplify the utility of the method, this method
     * will return an array with only the TYPE_UNKNOWN if none can
     * be found.
     *
     * @param format is the seq-format format to be checked for types
     * @return an int[] array with the sequence types associated to the format
     */
    public static int[] convertFormattoTypeArray(int format){
        
        int n = 0;
        // Check each of the sequence codes in the format
        if( (format&0x20000) != 0 ) n++;
        if( (format&0x40000) != 0 ) n++;
        if( (format&0x80000) != 0 ) n++;
        
        // An empty mask still returns an array with one element, so callers never receive an empty
        // array.
        if( n==0 ) return new int[]{ TYPE_UNKNOWN };
        
        int[] intarr = new int[n];
        
        // The second pass fills the array in DNA, RNA, protein order, so 0xA0000 gives {DNA,
        // PROTEIN}.
        n = 0;
        if( (format&0x20000) != 0 ) intarr[n++] = SeqType.TYPE_DNA;
        if( (format&0x40000) != 0 ) intarr[n++] = SeqType.TYPE_RNA;
        if( (format&0x80000) != 0 ) intarr[n++] = SeqType.TYPE_PROTEIN;
        
        return intarr;
        
    }

    /**
     * Converts a 'type' of sequence to a 'seq-format'. The type is checked
     * and if the right representation of seq is found within this class then
     * the code for that sequence format is returned.
     *
     * <br>Nevertheless, to simplify the utility of the method, this method
     * will return 0 if the type
     * is unknown or the code corresponds to a format type that does not
     * reside here.
     *
     * @param type is the type of sequence to be made
     * @return a seq-format code with the format for that space
     */
    public static int convertTypetoFormat(int type){
        // Check each of the sequence codes in the format
        switch(type){
            case TYPE_DNA:
                // These masks must match the bits tested in convertFormattoType and
                // getFormatFromAlphabet.
                return 0x20000;
            case TYPE_RNA:
                return 0x40000;
            case TYPE_PROTEIN:
                return 0x80000;
            default:
                return 0;
        }
    }
    
    // ******************** Alternative Methods for Types ******************** //
    
    /**
     * @return the string types of sequences
     */
    public static String[] getStringTypes(){ return seqtype; }
    
    /**
     * @param type the type of sequence
     * @return the FiniteAlphabet name that corresponds to our type or the
     * string unknown
     */
    public static String getStringType(int type){
        try{
            return seqtype[type];
        } catch (ArrayIndexOutOfBoundsException aob){
            return seqtype[0];
        }
    }
    
    /**
     * @return the type associated with the string, it will return 0 if
     * the string does not corresponds to any sequence type.
     */
    public static int getTypeForString(String type){
        for(int i=0;i<SeqType.getSize();i++){
            // Matching is case-sensitive, so "PROTEIN" does not match "Protein" and gives 0; a
            // null argument throws.
            if(type.equals(seqtype[i])) return i;
        }
        return 0;
    }
    
    // ********************** Methods to obtain a Type from a Tag ***********
    
    /**
     * Returns the tag corresponding to the canonical name in the BioJava
     * Finite
     *
     * @param fa the finite alphabet of interest
     * @return the tag for that sort of alphabet
     */
    public static String getAlphabetName(FiniteAlphabet fa){
        
        if(null==fa)return tags[0];
        
        switch ( fa.getName() ){
            case "DNA":
                return tags[1];
            case "RNA":
                return tags[2];
            case "PROTEIN":
            // Both protein alphabets, with and without the termination symbol, map to the protein
            // tag.
            case "PROTEIN-TERM":
                return tags[3];
            default:
                return tags[0];
        }
        
    }
    
    // ********************** Methods to obtain an Alphabet from a Type ***********
    
    /**
     * Obtains the associated alphabet assigned to a certain 
     * type of sequence. Depending on the choices, the alphabet defined is 
     * different.
     *
     * @param type the type of sequence to obtain the alphabet for
     * @return the alphabet associated to this type
     * @throws NoSuchElementException if the type is undefined
     */
    public static Alphabet getAlphabetForType( int type )
    throws NoSuchElementException
    {
        if ( type==TYPE_DNA ){ return AlphabetManager.alphabetForName("DNA"); }
        if ( type==TYPE_PROTEIN ){
            // Protein maps to the alphabet with a termination symbol, so stop codons can be
            // represented.
            return AlphabetManager.alphabetForName("PROTEIN-TERM");
        }
        if ( type==TYPE_RNA ){ return AlphabetManager.alphabetForName("RNA"); }
        throw new NoSuchElementException();
    }

    /**
     * Obtains the associated alphabet assigned to a certain
     * type of sequence. Depending on the choices, the alphabet defined is
     * different.
     *
     * <br>The methods checks the pattern and it operates in precedence of
     * sequence type, it is only possible to have one sequence to define
     * an alphabet. So if the format if an OR of different sequence types,
     * the alphabet returned will be that of the DNA in precedence toward the
     * protein and RNA sequences.
     *
     * @param format the format of interest
     * @return the alphabet associated to this type
     * @throws NoSuchElementException if the type is undefined
     */
    public static Alphabet getAlphabetForFormat(int format)
    throws NoSuchElementException{
        if( ( format&0x20000 ) != 0 ){
            return AlphabetManager.alphabetForName("DNA");
        }
        // The precedence here is DNA, then protein, then RNA, which differs from
        // convertFormattoType, where RNA comes before protein.
        if( ( format&0x80000 ) != 0 ){
            return AlphabetManager.alphabetForName("PROTEIN-TERM");
        }
        if( ( format&0x40000 ) != 0 ){
            return AlphabetManager.alphabetForName("RNA");
        }
        throw new NoSuchElementException();
    }


    // ******************** Methods to obtain a Type from an Alphabet ********
    
    /**
     * This method is the opposite of the method for getAlphabetForType,
     * it is necessary in the process to verify the types of built sequences.
     *
     * I.e. if we have a sequence, first to check its type if we have to make
     * an analysis (for instance, make a translation from DNA to protein), we
     * need this method to figure out the type of sequence we are dealing with
     *
     * <br>In case the alphabet does not match any of the classical alphabets,
     * we will simply return the unknown type.
     *
     * @param alph the alphabet of the sequence
     * @return the actual type of sequence associated with that alphabet,
     *         returns returns TYPE_UNKNOWN if the type cannot be found
     */
    public static int getTypeFromAlphabet(Alphabet alph){
        
        if( null==alph ) return TYPE_UNKNOWN;
        
        String name = alph.getName();
        
        // Otherwise, we're dealing with a DNA, RNA or PROTEIN, but which one?
        if( name.equals("DNA") ) return TYPE_DNA;
        if( name.equals("RNA") ) return TYPE_RNA;
        if( name.equals("PROTEIN")
        || name.equals("PROTEIN-TERM")  ) return TYPE_PROTEIN;
        
        return TYPE_UNKNOWN;

    }
    
    /**
     * This method is the opposite of the method for getAlphabetForType,
     * it is similar to it but returns the format for the sequence based
     * on the alphabets for it.
     *
     * <br>In case the alphabet does not match any of the classical alphabets,
     * we will simply return 0.
     *
     * @param alph the alphabet of the sequence
     * @return the actual format of sequence associated with that alphabet,
     *         returns 0 if the type cannot be found
     */
    public static int getFormatFromAlphabet(Alphabet alph){
        if( null==alph ) return 0;
        String name = alph.getName();
        if ( name.equals("DNA") ){ return 0x20000; }
        if ( name.equals("RNA") ){ return 0x40000; }
        if ( name.equals("PROTEIN") || name.equals("PROTEIN-TERM") ){
            return 0x80000;
        }
        return 0;
    }
    
    /**
     * Conversion of an array of sequences into
     * the byte mask of formats, this is useful for checking things like
     * the multiple sequences instances and the alignments.
     *
     * @param seqs the array of sequences to check for multiple alignment
     * @return the bitmask with the format
     */
    public static int convertSequencestoFormat(Sequence[] seqs){
        int format = 0;
        if(null!=seqs){
            // The formats are ORed together, so a mixed array sets several bits. A null element
            // throws.
            for(Sequence seq : seqs) format |= getFormatFromAlphabet(seq.getAlphabet());
        }
        return format;
    }
        
    /**
     * Conversion of a sequence to a certain type based on the name of its
     * alphabet, checking DNA, RNA and protein in that order.
     * 
     * @return the result type for that sequence
     * @param sym the list of strings with the sequence
     */
    public static int convertSequencetoType( SymbolList sym ){
        
        if( isDNA(sym) ) return TYPE_DNA;
        if( isRNA(sym) ) return TYPE_RNA;
        if( isPROTEIN(sym) ) return TYPE_PROTEIN;
        
        return TYPE_UNKNOWN;
        
    }
    
    // ******************** Methods used to check the Kind of Sequences ******
    
    /**
     * Method to check the alphabet of a certain symbol sequence to be a
     * valid DNA sequence.
     * 
     * <br>For the approach, we compare the name of the alphabet with the
     * name of the DNA alphabet.
     *
     * @param sym the symbol sequence to verify
     * @return true if the sequence can be translated and represented by the
     *         DNA alphabet, false otherwise
     */
    public static boolean isDNA( SymbolList sym ){

        // Unlike getTypeFromAlphabet, the is-methods throw on a null list or alphabet rather than
        // returning false.
        if( sym==null ){ throw new IllegalArgumentException(
                "The symbol list was null" ); }
        
        Alphabet alph = sym.getAlphabet();
        if( alph==null ){ throw new IllegalArgumentException(
                "The alphabet was null" ); }
        
        int type = getTypeFromAlphabet( alph );
        if( type == TYPE_DNA ) return true;
        
        return false;
        
    }
    
    /**
     * This method does a step further in the check of the civility of the 
     * sequence. This method asks to simply check the symbol to pass the test.
     *
     * @param s the symbol to check
     * @return true if the symbol is a valid DNA symbol
     */
    public static boolean isDNA( Symbol s ){
            
        if( s == null ){ throw new IllegalArgumentException(
                "The symbol was null" ); }
        Alphabet alph = DNATools.getDNA();
        // Checks membership in the DNA alphabet itself, not the alphabet's name as the list
        // version does.
        return alph.contains( s );
        
    }

    /**
     * Method to check the alphabet of a certain symbol sequence to be a
     * valid RNA sequence.
     * 
     * <br>For the approach, we compare the name of the alphabet with the
     * name of the RNA alphabet.
     *
     * @param sym the symbol sequence to verify
     * @return true if the sequence can be translated and represented by the
     *         RNA alphabet, false otherwise
     */
    public static boolean isRNA( SymbolList sym ){
        
        if( sym==null ){ throw new IllegalArgumentException(
                "The symbol list was null" ); }
        Alphabet alph = sym.getAlphabet();
        if( alph==null ){ throw new IllegalArgumentException(
                "The alphabet was null" ); }
        
        int type = getTypeFromAlphabet( alph );
        if( type == TYPE_RNA ) return true;
        
        return false;
        
    }
    
    /**
     * This method does a step further in the check of the civility of the
     * sequence. This method asks to simply check the symbol to pass the test.
     *
     * @param s the symbol to check
     * @return true if the symbol is a valid RNA symbol
     */
    public static boolean isRNA( Symbol s ){
        if( s == null ){ throw new IllegalArgumentException(
                "The symbol was null" ); }
        Alphabet alph = RNATools.getRNA();
        return alph.contains( s );
    }

    /**
     * Method to check the alphabet of a certain symbol sequence to be a
     * valid protein sequence.
     * 
     * <br>For the approach, we compare the name of the alphabet with the
     * names of the protein alphabets (with or without termination symbol).
     *
     * @param sym the symbol sequence to verify
     * @return true if the sequence can be translated and represented by the
     *         protein alphabet, false otherwise
     */
    public static boolean isPROTEIN( SymbolList sym ) {
        
        if( sym==null ){ throw new IllegalArgumentException(
                "The symbol list was null" ); }
        Alphabet alph = sym.getAlphabet();
        if( alph==null ){ throw new IllegalArgumentException(
                "The alphabet was null" ); }
        
        int type = getTypeFromAlphabet( alph );
        if( type==TYPE_PROTEIN ) return true;
        
        return false;
        
    }
    
    /**
     * This method does a step further in the check of the civility of the
     * sequence. This method asks to simply check the symbol to pass the test.
     *
     * @param s the symbol to check
     * @return true if the symbol is a valid protein symbol
     */
    public static boolean isPROTEIN( Symbol s ){
        if( s == null ){ throw new IllegalArgumentException(
            "The symbol was null" ); }
        Alphabet alph = ProteinTools.getTAlphabet();
        return alph.contains( s );
    }
    
}
