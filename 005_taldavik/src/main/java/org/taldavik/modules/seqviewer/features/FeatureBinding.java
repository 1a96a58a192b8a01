/*
 * Holds a feature together with mutable start and end offsets and an integer color, set and read
 * through plain accessors.
 */
package org.taldavik.modules.seqviewer.features;

import org.biojavax.bio.seq.RichFeature;

/**
 * Binds feature and start, end positions.
 *
 */
public class FeatureBinding {
    private RichFeature feature;

    private int startOffset;
    
    private int endOffset;
    
    /**
     * Defaults to 0 until setColor is called.
     */
    private int color = 0;

    public FeatureBinding(RichFeature feature) {
        this.feature = feature;
    }

    public RichFeature getFeature() {
        return feature;
    }

    public void setStartOffset(int startOffset) {
        this.startOffset = startOffset;
    }

    public int getStartOffset() {
        return startOffset;
    }

    public void setEndOffset(int endOffset) {
        this.endOffset = endOffset;
    }

    public int getEndOffset() {
        return endOffset;
    }

    public void setColor(int color) {
        this.color = color;
    }

    public int getColor() {
        return color;
    }
}
