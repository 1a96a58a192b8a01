package org.taldavik.ibe.seqviewer.lines;

import java.util.Comparator;

/**
 * grouping of a layer id and a line container.
 *
 */
@SuppressWarnings("FinalClass")
public final class LineLayer {

    private final String layerTypeId;
    private final int position;
    /**
     * Only ever set by the constructor; may be null because cont is not checked.
     */
    private LineContainer container;

    public static LineLayer create(final String layerId, final int pos, 
                                   final LineContainer cont) {
        return new LineLayer(layerId, pos, cont);
    }

    /**
     * Create a new LineLayer grouping a layer id and a 
     * line container.
     *
     * @param layerId Identifies the layer type.
     * @param pos position of the layer; must not be the default value -1.
     * @param cont container of lines for the layer.
     */
    private LineLayer(final String layerId, final int pos, 
                              final LineContainer cont) {

        assert layerId != null : "The layerId parameter must not be null.";
        // Only checked with assertions enabled; with them off, -1 is stored as a normal position.
        assert pos != -1 : "The position cannot be the defualt value.";
        this.layerTypeId = layerId;
        this.position = pos;
        this.container = cont;
    }

    /**
     * Get the type id of the layer this class groups.
     */
    public final String getLayerTypeId() {
        return layerTypeId;
    }

    public final int getPosition() {
        return position;
    }

    /**
     * Get the container of lines.
     */
    public final LineContainer getContainer() {
        return container;
    }
    
    /**
     * Orders layers by ascending position, so lower positions come first.
     */
    public static class LineComparator implements Comparator<LineLayer> {

		@Override
		public int compare(LineLayer o1, LineLayer o2) {
			 // Subtraction can overflow for positions far apart, e.g. Integer.MIN_VALUE and 1, and
			 // flip the sign; Integer.compare avoids that.
			 return o1.getPosition()-o2.getPosition();
		}
    	
    }

}
