package org.taldavik.modules.seqcore.sequences.features;

import java.beans.PropertyEditorSupport;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;

import org.biojava.bio.seq.RNATools;
import org.biojava.bio.symbol.SimpleGeneticCodeTable;
import org.biojava.bio.symbol.TranslationTable;

/**
 * Property editor of the transl_table qualifier. The value is the display
 * text of a genetic code, "number - description" (for example
 * "11 - Bacterial and Plant Plastid Code"); the codes are the ones BioJava
 * knows, ordered by table number.
 */
public class TranslationTableEditor extends PropertyEditorSupport {

    /**
     * Table number to display text, in table number order.
     */
    private static final SortedMap<Integer, String> tables = new TreeMap<Integer, String>();

    static {
        // Filled once, when the class loads; later changes to BioJava's code list are not seen.
        for (Object name : RNATools.getGeneticCodeNames()) {
            TranslationTable table = RNATools.getGeneticCode((String) name);
            // Only SimpleGeneticCodeTable gives a table number and description; other tables are
            // left out of the list.
            if (table instanceof SimpleGeneticCodeTable) {
                SimpleGeneticCodeTable code = (SimpleGeneticCodeTable) table;
                // If two code names share a table number, the last one put wins.
                tables.put(code.getTableNumber(),
                        code.getTableNumber() + " - " + code.getDescription());
            }
        }
    }

    /** Creates a new instance of TranslationTableEditor */
    public TranslationTableEditor() {
    }

    /**
     * Number of genetic codes.
     */
    public static int getCodeSize() {
        return tables.size();
    }

    /**
     * Table numbers of the genetic codes, ascending.
     */
    public static Set<Integer> getCodeKeys() {
        return Collections.unmodifiableSet(tables.keySet());
    }

    /**
     * Display text of a table number; a number without a genetic code is shown
     * as the bare number.
     */
    public static String getTable(int tableNumber) {
        String display = tables.get(tableNumber);
        return (display != null) ? display : String.valueOf(tableNumber);
    }

    /**
     * Table number of a display text, 0 if the text is not a genetic code.
     */
    public static int getTableNumber(String display) {
        // Linear search; the text must match exactly, number prefix and description included.
        for (Map.Entry<Integer, String> entry : tables.entrySet()) {
            if (entry.getValue().equals(display)) {
                return entry.getKey();
            }
        }
        return 0;
    }

    /**
     * Table number at a position of the code list (the order of getCodeKeys).
     */
    public static int getTableNumberAtIndex(int index) {
        // Builds a list on every call; an index outside 0 to size minus 1 throws
        // IndexOutOfBoundsException.
        return new ArrayList<Integer>(tables.keySet()).get(index);
    }

    /**
     * Position of a table number in the code list.
     *
     * @throws IllegalArgumentException if the number has no genetic code
     */
    public static int getIndexFromTableNumber(int tableNumber) {
        if (!tables.containsKey(tableNumber)) {
            throw new IllegalArgumentException("No genetic code table " + tableNumber); // NOI18N
        }
        // The count of smaller table numbers is the position: with keys 1, 2, 4 and 11, table 11
        // is at index 3.
        return tables.headMap(tableNumber).size();
    }

    @Override
    public String[] getTags() {
        // Tags are in table number order, the order of getCodeKeys, so a tag's position matches
        // getTableNumberAtIndex.
        return tables.values().toArray(new String[tables.size()]);
    }
}
