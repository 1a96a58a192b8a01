package org.taldavik.ibe.taldavik.datatransfer;

import java.awt.Image;

/**
 * An image for transferred content plus a rank used to choose among several images.
 */
public interface VisualRepresentation {
    
    /**Image representing the content.*/
    public Image getVisualRepresentation();
    
    /**Rank used to choose among several representations.**/
    public int getRank();
}
