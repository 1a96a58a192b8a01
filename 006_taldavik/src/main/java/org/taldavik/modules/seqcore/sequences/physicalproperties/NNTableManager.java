/*
 * Reads nearest-neighbour and UV-absorption values from a properties resource beside the class
 * into three tables held by name. The tables are built once, on the first getDefault call, and are
 * then read through tableForName. load fills the two DNA stack energy tables through loadEnergies
 * and fills the absorption table inline. Both walk the same four bases, writing one single-base
 * entry and four dinucleotide entries per base. Tools maps base letters to biojava DNA symbols and
 * maps those symbols to table indexes 0 to 3.
 */
package org.taldavik.modules.seqcore.sequences.physicalproperties;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.biojava.bio.seq.DNATools;
import org.biojava.bio.symbol.Symbol;
import org.taldavik.modules.seqcore.sequences.structure.NNEnergyTable;

/**
 * Holds the nearest-neighbour tables shipped with the module (nntables.properties).
 * Keys of the file are &lt;table&gt;.unit, &lt;table&gt;.source, &lt;table&gt;.description,
 * &lt;table&gt;.&lt;XY&gt; (5'-&gt;3' dinucleotide), &lt;table&gt;.&lt;X&gt; (single base)
 * and &lt;table&gt;.symmetry.
 */
public class NNTableManager {
    
    /**
     * Each name is both the key in tables and the prefix of that table's entries in the file, as
     * in dnastackenthalpy.AC.
     */
    public static final String DNASTACKENTHALPY = "dnastackenthalpy"; // NOI18N
    public static final String DNASTACKENTROPY = "dnastackentropy"; // NOI18N
    public static final String DNAUVABSORPTION = "dnauvabsorption"; // NOI18N
    
    private static final String TABLES_FILE = "nntables.properties"; // NOI18N
    
    /**
     * The order A, C, G, T matches the indexes of Tools.convert; the loops over it give 4
     * single-base and 16 dinucleotide keys per table.
     */
    private static final char[] BASES = {'A', 'C', 'G', 'T'};
    
    private static final Logger logger = Logger.getLogger(NNTableManager.class.getName());
    
    private static NNTableManager defaultInstance;
    
    private final Map<String, NucleotideTable> tables = new HashMap<String, NucleotideTable>();
    
    private NNTableManager() {
    }
    
    /**
     * Returns the manager, loading the tables the first time.
     */
    public static synchronized NNTableManager getDefault() {
        // The method is synchronized, so load runs once, and no caller receives the instance
        // before its tables are filled.
        if (defaultInstance == null) {
            defaultInstance = new NNTableManager();
            defaultInstance.load();
        }
        return defaultInstance;
    }
    
    /**
     * Returns the table of that name, or null.
     */
    public static NucleotideTable tableForName(String name) {
        return getDefault().tables.get(name);
    }
    
    private void load() {
        Properties p = new Properties();
        // If reading fails, the error is logged and p stays empty or partly filled, so values read
        // below fall back to 0 and units to the given defaults.
        InputStream in = NNTableManager.class.getResourceAsStream(TABLES_FILE);
        try {
            p.load(in);
        } catch (IOException ex) {
            logger.log(Level.SEVERE, "Cannot read " + TABLES_FILE, ex); // NOI18N
        } finally {
            try {
                in.close();
            } catch (IOException ex) {
            }
        }
        
        // The unit comes from dnastackenthalpy.unit when present, else NNEnergyTable.KCALPERMOL;
        // the entropy table below does the same with EU.
        NNEnergyTable.DNAStackEnergy enthalpy = new NNEnergyTable.DNAStackEnergy(DNASTACKENTHALPY, "DNA", NNEnergyTable.ENTHALPY, p.getProperty(DNASTACKENTHALPY + ".unit", NNEnergyTable.KCALPERMOL)); // NOI18N
        loadEnergies(enthalpy, p);
        tables.put(DNASTACKENTHALPY, enthalpy);
        
        NNEnergyTable.DNAStackEnergy entropy = new NNEnergyTable.DNAStackEnergy(DNASTACKENTROPY, "DNA", NNEnergyTable.ENTROPY, p.getProperty(DNASTACKENTROPY + ".unit", NNEnergyTable.EU)); // NOI18N
        loadEnergies(entropy, p);
        tables.put(DNASTACKENTROPY, entropy);
        
        NNAbsorptionTable.DNAAbsorbance absorption = new NNAbsorptionTable.DNAAbsorbance(DNAUVABSORPTION, p.getProperty(DNAUVABSORPTION + ".unit", NNAbsorptionTable.LPERMOLCM));
        absorption.setSource(p.getProperty(DNAUVABSORPTION + ".source"));
        absorption.setDescription(p.getProperty(DNAUVABSORPTION + ".description"));
        for (int i = 0; i < BASES.length; i++) {
            Symbol s1 = Tools.symbol(BASES[i]);
            // A null second symbol stores the single-base value from a key such as
            // dnauvabsorption.A; the inner loop stores pairs from keys such as dnauvabsorption.AG.
            absorption.setEpsilon(s1, null, value(p, DNAUVABSORPTION, "" + BASES[i]));
            for (int j = 0; j < BASES.length; j++) {
                absorption.setEpsilon(s1, Tools.symbol(BASES[j]), value(p, DNAUVABSORPTION, "" + BASES[i] + BASES[j]));
            }
        }
        tables.put(DNAUVABSORPTION, absorption);
    }
    
    private static void loadEnergies(NNEnergyTable.DNAStackEnergy table, Properties p) {
        String name = table.getName();
        table.setSource(p.getProperty(name + ".source"));
        table.setDescription(p.getProperty(name + ".description"));
        for (int i = 0; i < BASES.length; i++) {
            Symbol s1 = Tools.symbol(BASES[i]);
            // The single-base value goes in with the other three symbols null; the inner loop then
            // stores the 16 two-symbol values.
            table.setEnergy(s1, null, null, null, value(p, name, "" + BASES[i]));
            for (int j = 0; j < BASES.length; j++) {
                table.setEnergy(s1, Tools.symbol(BASES[j]), null, null, value(p, name, "" + BASES[i] + BASES[j]));
            }
        }
        // Read from <name>.symmetry, which is also 0 when the entry is absent.
        table.setSymetryEnergy(value(p, name, "symmetry"));
        // no mismatch and bulge values are shipped: they stay 0
    }
    
    /**
     * A missing entry is read as 0.
     */
    private static double value(Properties p, String table, String key) {
        // Table dnastackentropy with key GC looks up dnastackentropy.GC.
        String v = p.getProperty(table + "." + key);
        if (v == null) {
            return 0.0d;
        }
        // Whitespace around the number is trimmed; text that is not a number throws
        // NumberFormatException, which load does not catch.
        return Double.parseDouble(v.trim());
    }
    
    public static class Tools {
        
        private Tools() {
        }
        
        /**
         * Index of a DNA base in the tables: a 0, c 1, g 2, t 3.
         * @throws IllegalArgumentException for any other symbol.
         */
        public static int convert(Symbol s) {
            // Identity comparison works because DNATools returns the same symbol objects on every
            // call; ambiguity symbols and gaps reach the exception.
            if (s == DNATools.a()) {
                return 0;
            } else if (s == DNATools.c()) {
                return 1;
            } else if (s == DNATools.g()) {
                return 2;
            } else if (s == DNATools.t()) {
                return 3;
            }
            throw new IllegalArgumentException("Not a DNA base: " + (s == null ? null : s.getName())); // NOI18N
        }
        
        /**
         * Callers pass only letters from BASES, so the default branch serves 'T'; any other char
         * would map to t as well.
         */
        static Symbol symbol(char base) {
            switch (base) {
                case 'A': return DNATools.a();
                case 'C': return DNATools.c();
                case 'G': return DNATools.g();
                default: return DNATools.t();
            }
        }
    }
}
