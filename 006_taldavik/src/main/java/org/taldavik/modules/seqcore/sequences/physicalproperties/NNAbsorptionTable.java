package org.taldavik.modules.seqcore.sequences.physicalproperties;

import java.util.Iterator;

import org.biojava.bio.symbol.Alphabet;
import org.biojava.bio.symbol.AtomicSymbol;
import org.biojava.bio.symbol.FiniteAlphabet;
import org.biojava.bio.symbol.Symbol;

/**
 * The definition class for Absorption Tables.
 *
 * Tables currently defined for DNA UV Absorption.
 */
public abstract class NNAbsorptionTable implements NucleotideTable{
    
    /**
     * Standard Units for the DNA table...
     */
    public static String LPERMOLCM = "L/mol.cm";
    
    /**
     * The Table name
     */
    private String tableName;
    
    /**
     * The Displayed units for the Table
     */
    private String unit;
    
    /**
     * The Data Source for the Table
     */
    private String source;
    
    /**
     * A Table Description
     */
    private String description;
    
    /**
     * Constructor for a new table.
     */
    public NNAbsorptionTable(String name, String selectedUnit){
        if (name == null || name.length() == 0){
            throw new IllegalArgumentException( "table name cannot be null or empty" );
        }
        this.tableName = name;
        this.unit = selectedUnit;
    }
    
    //// NucleotideTable
    
    @Override
    public String getName(){
        return tableName;
    }
    
    public String getUnit() {
        return unit;
    }
    
    public void setSource(String source){
        this.source = source;
    }
    
    public String getSource(){
        return source;
    }

    public void setDescription(String description){
        this.description = description;
    }
    
    public String getDescription(){
        return description;
    }
    
    /**
     * Method to get the Epsilon of the NN.  Order is as in the table,
     * however a non-atomic Symbol can be used as a wild card; the result is then
     * the average over all matching symbols.
     * @param s1 The top symbol
     * @param s2 The bottom symbol
     * @throws IllegalArgumentException If a symbol is null.
     */
    public double getEpsilon(Symbol s1, Symbol s2){
        if (s1 == null || s2 == null){
            throw new IllegalArgumentException("Error: Symbols cannot be null");
        }
        
        if (s1 instanceof AtomicSymbol && s2 instanceof AtomicSymbol){
            return getEpsilonFromTable((AtomicSymbol)s1, (AtomicSymbol)s2);
        }
        
        // ambiguous symbol - average over the matching symbols
        double tempEpsilon = 0.0d;
        int count = 0;
        double ret;
        Alphabet a1 = s1.getMatches();
        Alphabet a2 = s2.getMatches();
        
        if(a1 instanceof FiniteAlphabet && a2 instanceof FiniteAlphabet) {
            Iterator i1 = ((FiniteAlphabet) a1).iterator();
            while (i1.hasNext()) {
                Symbol a = (Symbol)i1.next();
                Iterator i2 = ((FiniteAlphabet) a2).iterator();
                while (i2.hasNext()) {
                    Symbol b = (Symbol)i2.next();
                    // Matches of an ambiguity symbol are atomic, so this call goes straight to the
                    // table.
                    tempEpsilon += getEpsilon(a, b); // recursion, sort of
                    count ++;
                }
            }
            
            // Guards against dividing by zero when a match set is empty; the result is then 0.
            if (count == 0){
                count = 1;
            }
            ret =  tempEpsilon / count;
            return(ret);
        } else {
            throw new UnsupportedOperationException("Error: At least one of the alphabet is not finite");
        }
    }
    
    /**
     * Method to get the Epsilon of the given Symbol.  A non-atomic Symbol gives
     * the average over all matching symbols.
     * @param s The Symbol
     * @return The Epsilon.
     * @throws IllegalArgumentException If the Symbol is null
     */
    public double getEpsilon(Symbol s){
        if (s == null){
            throw new IllegalArgumentException("Error: Symbol cannot be null");
        }
        
        if (s instanceof AtomicSymbol){
            return getEpsilonFromTable((AtomicSymbol)s, null);
        }
        
        // ambiguous symbol - average over the matching symbols
        double tempEpsilon = 0.0d;
        int count = 0;
        double ret;
        Alphabet a1 = s.getMatches();
        
        if(a1 instanceof FiniteAlphabet ) {
            Iterator i1 = ((FiniteAlphabet) a1).iterator();
            while (i1.hasNext()) {
                Symbol a = (Symbol)i1.next();
                tempEpsilon += getEpsilon(a); // recursion, sort of
                count ++;
            }
            
            if (count == 0){
                count = 1;
            }
            ret =  tempEpsilon / count;
            return(ret);
        } else {
            throw new UnsupportedOperationException("Error: The alphabet is not finite");
        }
    }
    
    /**
     * A null s2 sets the single-base value; a null s1 is rejected by the subclass.
     */
    public void setEpsilon(Symbol s1, Symbol s2, double eij){
        if (s1 != null && !(s1 instanceof AtomicSymbol)){
            throw new IllegalArgumentException("Only atomic symbols are supported");
        }
        if (s2 != null && !(s2 instanceof AtomicSymbol)){
            throw new IllegalArgumentException("Only atomic symbols are supported");
        }
        setEpsilonToTable((AtomicSymbol)s1, (AtomicSymbol)s2, eij);
    }
    
    ///// abstract methods - implemented in subclasses
    
    protected abstract double getEpsilonFromTable(AtomicSymbol s1, AtomicSymbol s2);
    
    protected abstract void setEpsilonToTable(AtomicSymbol s1, AtomicSymbol s2, double eij);
    
    ///// Classes for DNA tables...
    
    public static class DNAAbsorbance extends NNAbsorptionTable {
        /**
         * The epsilon table for the DNA dinucleotides.
         * (NOTE:  The first index is for the first Symbol).
         */
        private double[][] epsilonTable;
        
        /**
         * Single-base values, indexed by the same 0..3 base index as the pair table.
         */
        private double[] unaryEpsilons;
        
        public DNAAbsorbance(String name, String selectedUnit){
            super(name, selectedUnit);
            epsilonTable = new double[4][4];
            unaryEpsilons = new double[4];
        }
        
        @Override
        protected double getEpsilonFromTable(AtomicSymbol s1, AtomicSymbol s2){
            if (s1 == null && s2 == null){
                throw new IllegalArgumentException("Error: both symbols cannot be null");
            }
            
            // Exactly one null symbol means a single-base lookup, which uses whichever symbol was
            // given.
            if (s1 == null || s2 == null){
                // this is a unary
                AtomicSymbol s = (s1 == null ? s2 : s1);
                int ns1 = NNTableManager.Tools.convert(s);
                return unaryEpsilons[ns1];
            }
            
            int ns1 = NNTableManager.Tools.convert(s1);
            int ns2 = NNTableManager.Tools.convert(s2);
            return epsilonTable[ns1][ns2];
        }
        
        @Override
        protected void setEpsilonToTable(AtomicSymbol s1, AtomicSymbol s2, double eij){
            if (s1 == null){
                throw new IllegalArgumentException("Error: Symbol cannot be null");
            }
            
            if (s2 == null){
                // this is a unary
                unaryEpsilons[NNTableManager.Tools.convert(s1)] = eij;
                return;
            }
            
            epsilonTable[NNTableManager.Tools.convert(s1)][NNTableManager.Tools.convert(s2)] = eij;
        }
    }

}
