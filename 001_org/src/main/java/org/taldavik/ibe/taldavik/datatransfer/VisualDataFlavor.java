/*
 * Abstract DataFlavor that adds an image and an integer rank.
 * DataTransferUtil.getVisualRepresentation shows the image of the highest-ranked such flavor among
 * a transferable's flavors.
 */
package org.taldavik.ibe.taldavik.datatransfer;

import java.awt.Image;
import java.awt.datatransfer.DataFlavor;

/**
 * DataFlavor carrying a visual representation and a rank.
 */
public abstract class VisualDataFlavor extends DataFlavor implements VisualRepresentation {
    //the flavor with the highest rank supplies the visual representation
    private int rank;
    
    /**
     * Uses the no-argument DataFlavor constructor, so only the rank is set.
     */
    public VisualDataFlavor(int rank) {
        this.rank = rank;
    }
    
    public VisualDataFlavor(Class representationClass, String humanPresentableName, int rank) {
        super(representationClass, humanPresentableName);
        this.rank = rank;
    }
    
    /**
     * Throws ClassNotFoundException when the MIME type names a representation class that cannot be
     * loaded.
     */
    public VisualDataFlavor(String mimeType, int rank) throws ClassNotFoundException {
        super(mimeType);
        this.rank = rank;
    }
    
    public VisualDataFlavor(String mimeType, String humanPresentableName, int rank) {
        super(mimeType, humanPresentableName);
        this.rank = rank;
    }

    public VisualDataFlavor(String mimeType, String humanPresentableName, ClassLoader classLoader, int rank) throws ClassNotFoundException {
        super(mimeType, humanPresentableName, classLoader);
        this.rank = rank;
    }

    /**Visual representation of this flavor**/
    public abstract Image getVisualRepresentation();
    
    public int getRank() {
        return rank;
    }
}
