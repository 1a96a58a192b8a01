/*
 * Carries a source object, a location, a feature and a color index to color listeners; the values
 * are set only in the constructor.
 */
package org.taldavik.ibe.seqcore.sequences;

import java.util.EventObject;

import org.biojavax.bio.seq.RichFeature;
import org.biojavax.bio.seq.RichLocation;

@SuppressWarnings("serial")
public class ColorEvent extends EventObject {
    private RichLocation rloc;
    private RichFeature rf;
    private int colorindex;
    
    /**
     * The location, feature and index are stored unchecked, but EventObject rejects a null source
     * with IllegalArgumentException.
     */
    public ColorEvent(Object src, RichLocation rloc, RichFeature rf, int colorindex) {
        super(src);
        this.rloc = rloc;
        this.rf = rf;
        this.colorindex = colorindex;
    }
    
    public RichLocation getLocation() {
        return this.rloc;
    } 
    
    public RichFeature getFeature() {
        return this.rf;
    }
    
    public int getColorIndex() {
        return this.colorindex;
    }
}
