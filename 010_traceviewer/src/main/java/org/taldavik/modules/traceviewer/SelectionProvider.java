package org.taldavik.modules.traceviewer;

import java.awt.Color;

import org.biojava.bio.symbol.SymbolList;

/**
 * Provides access to the SELECTED NOT ORIGINAL sequence subset (SymbolList)
 */
public interface SelectionProvider {

     /**
      * Symbols of the current selection, not of the whole original trace.
      */
     SymbolList getSymbols();

    int[] getSelection();

    void setSelection(int from, int to);

    void selectSymbolInview(int seqIndex);

    public void clearSelection();

    public Color getSelectionColor();

    /**
     * Returns the low and high cutoff as a two-element array; 0 means no cutoff on that side.
     */
    int[] getCutoffs();

    void setCutoffs(int from, int to);

    public Color getCutoffColor();

}
