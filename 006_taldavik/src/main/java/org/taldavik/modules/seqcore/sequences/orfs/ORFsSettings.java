/*
 * Stores and validates the ORF search options (minimum ORF length, whether to scan the
 * reverse-complement frames, and the start and stop codon lists) in the module's NetBeans
 * preferences node. Each getter reads that node and falls back to the built-in default, so values
 * persist across sessions and listeners added here are notified when a setter writes. Codon lists
 * are kept as text and checked by parseCodons, which turns them into duplicate-free BioJava codon
 * symbols. The static helpers at the end return the parsed values of the shared default instance
 * for other classes.
 */
package org.taldavik.modules.seqcore.sequences.orfs;

import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;
import java.util.prefs.PreferenceChangeListener;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.biojava.bio.BioException;
import org.biojava.bio.seq.DNATools;
import org.biojava.bio.seq.io.SymbolTokenization;
import org.biojava.bio.symbol.AtomicSymbol;
import org.biojava.bio.symbol.IllegalSymbolException;
import org.biojava.bio.symbol.Symbol;
import org.biojava.bio.symbol.SymbolList;
import org.openide.ErrorManager;
import org.openide.util.HelpCtx;
import org.openide.util.NbBundle;
import org.openide.util.NbPreferences;

/**
 * Manages the ORF settings.
 *
 */
public class ORFsSettings {

    public static final String PROP_ORFMINLENGTH = "orfminlength"; // NOI18N
    public static final String PROP_RCFRAME = "rcframe"; // NOI18N
    public static final String PROP_STARTCODON = "startcodon"; // NOI18N
    public static final String PROP_STOPCODON = "stopcodon"; // NOI18N

    /**
     * Fallback values used when nothing is stored or a setter gets an empty value; the codon
     * defaults are space-separated in the same form that symbolsToString writes.
     */
    private static int defaultMinORFLength = 50;
    private static int minAllowedORFLength = 10;
    private static boolean defaultRCFrame = true;
    private static String defaultStartCodons = "ATG GTG";
    private static String defaultStopCodons = "TAA TAG TGA";

    /**
     * Created eagerly; it holds no state of its own, since every value lives in the preferences
     * node.
     */
    private static ORFsSettings defaultInstance = new ORFsSettings();


    public static final ORFsSettings getDefault(){
        return defaultInstance;
    }

    public void addPreferenceChangeListener(PreferenceChangeListener pcl) {
        NbPreferences.forModule(ORFsSettings.class).addPreferenceChangeListener(pcl);
    }

    public void removePreferenceChangeListener(PreferenceChangeListener pcl) {
        NbPreferences.forModule(ORFsSettings.class).removePreferenceChangeListener(pcl);
    }

    public String displayName() {
        return  NbBundle.getMessage( ORFsSettings.class, "CTL_ORFs_Option" ); // NOI18N
    }

    public HelpCtx getHelpCtx() {
        return new HelpCtx( ORFsSettings.class );
    }

    public void setORFMinLength( int length ){
        // Zero means "use the default", and it is replaced before the lower bound is applied: 0
        // gives 50, while 7 or any negative value gives 10.
        if (length == 0){
            length = defaultMinORFLength;
        }
        if (length < minAllowedORFLength){
            length = minAllowedORFLength;
        }
        NbPreferences.forModule(ORFsSettings.class).putInt(PROP_ORFMINLENGTH, length);
    }

    public int getORFMinLength( ){
        return NbPreferences.forModule(ORFsSettings.class).getInt(PROP_ORFMINLENGTH, defaultMinORFLength);
    }

    public void setRCFrame( boolean yes ){
        NbPreferences.forModule(ORFsSettings.class).putBoolean(PROP_RCFRAME, yes);
    }

    public boolean getRCFrame( ){
        return NbPreferences.forModule(ORFsSettings.class).getBoolean(PROP_RCFRAME, defaultRCFrame);
    }

    public void setStopCodons( String newCodons ){
        // A string identical to the stored one needs no parsing; null never matches here and falls
        // through to the default below.
        if (getStopCodons().equals(newCodons)){
            // nothing to do.
            return;
        }
        if (newCodons == null || newCodons.length() == 0){
            newCodons = defaultStopCodons;
        }
        
        String codonsString;
        
        try {
            // test to see if the codons are the same...
            Symbol[] cc = parseCodons(getStopCodons());
            Symbol[] nc = parseCodons(newCodons);
            
            boolean theSame = true;
            
            // parseCodons drops duplicates, so equal lengths plus every stored codon being found
            // among the new ones means the two sets are equal; the symbols are compared by
            // reference.
            if (cc.length == nc.length){
                for (int i=0;i<nc.length; i++){
                    boolean found = false;
                    for (int j=0; j<nc.length; j++){
                        if (cc[i] == nc[j]){
                            found = true;
                            break;
                        }
                    }
                    if (!found){ // a codon is not in the list
                        theSame = false;
                        break;
                    }
                }
            }
            else{
                theSame = false;
            }
            
            if (theSame){
                return; // nothing to do.
            }
            
            // The stored text is rebuilt from the parsed symbols, so "tga,taa" is saved as "TGA
            // TAA".
            codonsString = symbolsToString(nc);
            
            // Input with no three-letter runs, such as "12", parses to an empty array, differs in
            // length from the stored list, and ends up saving the default list.
            if (codonsString == null || codonsString.length() == 0){
                codonsString = defaultStopCodons;
            }

            NbPreferences.forModule(ORFsSettings.class).put(PROP_STOPCODON, codonsString);
        }
        catch (Exception ex){
            return;
        }
    }

    public String getStopCodons( ){
        // The empty check also covers an empty string that was stored directly under this key.
        String codons = NbPreferences.forModule(ORFsSettings.class).get(PROP_STOPCODON, defaultStopCodons);
        if (codons == null || codons.length() == 0){
            codons = defaultStopCodons;
        }
        return codons;
    }
    
    public void setStartCodons( String newCodons ){
        // Works exactly like setStopCodons, but on the start-codon key and default.
        if (getStartCodons().equals(newCodons)){
            // nothing to do.
            return;
        }
        if (newCodons == null || newCodons.length() == 0){
            newCodons = defaultStartCodons;
        }
        
        String codonsString;
        
        try {
            // test to see if the codons are the same...
            Symbol[] cc = parseCodons(getStartCodons());
            Symbol[] nc = parseCodons(newCodons);
            
            boolean theSame = true;
            if (cc.length == nc.length){
                for (int i=0;i<nc.length; i++){
                    boolean found = false;
                    for (int j=0; j<nc.length; j++){
                        if (cc[i] == nc[j]){
                            found = true;
                            break;
                        }
                    }
                    if (!found){ // a codon is not in the list
                        theSame = false;
                        break;
                    }
                }
            }
            else{
                theSame = false;
            }
            
            if (theSame){
                return; // nothing to do.
            }
            
            codonsString = symbolsToString(nc);

            if (codonsString == null || codonsString.length() == 0){
                codonsString = defaultStartCodons;
            }

            NbPreferences.forModule(ORFsSettings.class).put(PROP_STARTCODON, codonsString);
        }
        catch (Exception ex){
            return;
        }
    }

    public String getStartCodons( ){
        String codons = NbPreferences.forModule(ORFsSettings.class).get(PROP_STARTCODON, defaultStartCodons);
        if (codons == null || codons.length() == 0){
            codons = defaultStartCodons;
        }
        return codons;
    }

    /**
     * Writes each codon as its three nucleotide tokens, with single spaces between codons, and
     * returns the result in upper case; an empty array gives an empty string.
     */
    private static String symbolsToString( Symbol[] symbols ) throws BioException{
        String out = "";
        SymbolTokenization st = DNATools.getDNA().getTokenization("token");

        for (int i=0; i< symbols.length; i++){
            if (i>0){
                out += " ";
            }
            Symbol s = symbols[i];
            if(! (s instanceof AtomicSymbol)) {
                    throw new IllegalArgumentException("Symbol not atomic");
            }
            // A codon-alphabet symbol is atomic but built from three nucleotides, and getSymbols
            // returns them in order so that each one can be tokenized.
            List l = ((AtomicSymbol) s).getSymbols();
            Iterator i2 = l.iterator();
            while(i2.hasNext()) {
                    out += st.tokenizeSymbol((Symbol) i2.next());
            } 
        }
        return out.toUpperCase();
    }

    /**
     * Accepts any string that parseCodons accepts, including one with no codons at all, which
     * yields an empty array.
     */
    static boolean isValidCodons( String codons ){
        boolean ok = true;
        try {
            parseCodons(codons);
        }
        catch (Exception ex){
            ok = false;
        }
        
        return ok;
    }

    /**
     * Matches are found without overlap, so "ATGGTG" yields ATG and GTG, and any non-letter text
     * between codons is ignored.
     */
    private static final Pattern codonPattern = Pattern.compile("[a-zA-Z][a-zA-Z][a-zA-Z]");

    /**
     * Turns every run of three letters into one codon symbol, in input order; a letter outside DNA
     * makes it throw a BioException.
     */
    private static Symbol[] parseCodons( String input ) throws BioException{
        Matcher m = codonPattern.matcher(input);

        Collection codonTokens = new Vector(5);
        while (m.find()) {
            final String word = input.substring(m.start(), m.end());
            codonTokens.add(word);
        }

        Collection codonSymbols = new Vector(codonTokens.size());
        Iterator iter = codonTokens.iterator();
        while (iter.hasNext()){
            try {
                String codon = (String)iter.next();
                // have a codon here.  Convert to symbols.
                for (int i=0;i<3;i++){
                    char a = codon.charAt(i);
                    Symbol s = DNATools.forSymbol(a);
                    if (!DNATools.getDNA().contains(s)) {
                        throw new BioException("Symbol not in DNA");
                    }
                }
                SymbolList codonS = DNATools.createDNA(codon);
                // Looks up the single symbol in the DNA codon alphabet that stands for this
                // ordered triple of nucleotides.
                Symbol codonSymbol = DNATools.getCodonAlphabet().getSymbol(codonS.toList());
                if(! (codonSymbol instanceof AtomicSymbol) ) {
                        throw new IllegalArgumentException("Symbol is not atomic");
                }
                // Duplicates are skipped and the first occurrence keeps its place, which the set
                // comparison in the setters relies on.
                if (codonSymbols.contains(codonSymbol)){
                    // codon is in list already
                    continue;
                }
                codonSymbols.add(codonSymbol);
            }
            catch (IllegalSymbolException ex){
                throw ex;
            }
            catch (BioException ex){
                throw ex;
            }
        }
        return (Symbol[])codonSymbols.toArray(new Symbol[codonSymbols.size()]);
    }

    ////// static convenience methods

    // Utility accessors to be used by other classes.

    public static int MinORFLength(){
        ORFsSettings settings = ORFsSettings.getDefault();
        return settings.getORFMinLength();
    }
    
    public static Symbol[] StartCodons(){
        // Stays null if parsing fails, so callers must handle a null result; the failure is
        // reported through ErrorManager and not thrown.
        Symbol[] codons = null;
        try {
            codons = parseCodons(getDefault().getStartCodons());
        }
        catch (Exception ex ){
            RuntimeException re = new RuntimeException("Can't parse start codons");
            re.initCause(ex);
            ErrorManager.getDefault().notify(ErrorManager.EXCEPTION, re);
        }
        
        return codons;
    }

    public static Symbol[] StopCodons(){
        Symbol[] codons = null;
        try {
            // Only BioException is caught here, so any other runtime exception from parseCodons
            // reaches the caller, while a parse failure returns null after it is reported.
            codons = parseCodons(getDefault().getStopCodons());
        }
        catch (BioException ex ){
            RuntimeException re = new RuntimeException("Can't parse stop codons");
            re.initCause(ex);
            ErrorManager.getDefault().notify(ErrorManager.EXCEPTION, re);
        }
        
        return codons;
    }
    
}
