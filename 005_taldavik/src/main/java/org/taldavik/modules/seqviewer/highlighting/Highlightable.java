package org.taldavik.modules.seqviewer.highlighting;

import java.util.List;

import javax.swing.text.AttributeSet;

/**
 * Provides highlight locations for a given attribute set.
 */
public interface Highlightable {

    /**
     * Returns the ranges to highlight with the given attributes, each as an int array.
     */
    public List<int[]> getHighlightLocations(AttributeSet rs);
}
