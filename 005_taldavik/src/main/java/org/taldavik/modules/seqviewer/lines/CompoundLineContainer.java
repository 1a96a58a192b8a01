/*
 * Groups other line containers as layers and passes invalidate and update on to each layer in
 * array order. setLayers runs under one lock: it asks each old layer to drop the shared forwarder
 * before registering it with each new layer. The forwarder reaches the container only through a
 * weak reference. A null layer array is accepted and turns invalidate and update into no-ops.
 */
package org.taldavik.modules.seqviewer.lines;

import java.lang.ref.WeakReference;
import java.util.logging.Logger;

import org.taldavik.ibe.seqviewer.lines.LineChangeEvent;
import org.taldavik.ibe.seqviewer.lines.LineChangeListener;
import org.taldavik.ibe.seqviewer.lines.LineContainer;
import org.taldavik.modules.seqviewer.ViewerDocument;

/**
 * A CompoundLineContainer listens to changes in a set of LineContainers layers 
 * added/removed to it.
 */
public class CompoundLineContainer extends BasicLineContainer {
    private LineContainer[] layers;
    private final Object lock = "CompoundLineContainer.LOCK";
    private final LayerChangeForwarder layerListener = new LayerChangeForwarder(this);

    static {
        Logger.getLogger(CompoundLineContainer.class.getName());
    }

    public CompoundLineContainer(ViewerDocument sequence) {
        // Starts with no layers; setLayers can supply them later.
        this(sequence, null);
    }

    public CompoundLineContainer(ViewerDocument sequence, LineContainer[] layers) {
        super(sequence);
        setLayers(layers);
    }

    public LineContainer[] getLayers() {
        synchronized (lock) {
            return layers;
        }
    }

    public void setLayers(LineContainer[] layers) {
        synchronized (lock) {
            // dispose events from old layers
            if (this.layers != null) {
                for (int i = 0; i < this.layers.length; i++) {
                    this.layers[i].removeLineChangeListener(layerListener);
                }
            }
            // The given array is kept as is, and getLayers returns this same reference.
            this.layers = layers;
            if (this.layers != null) {
                for (int i = 0; i < this.layers.length; i++) {
                    this.layers[i].addLineChangeListener(layerListener);
                }
            }
        }
    }

    /**
     * Invalidates every layer.
     */
    @Override
    public void invalidate() {
        // A null array skips the loop, so nothing is invalidated before layers are set.
        if (layers != null) {
            for (int i = 0; i < layers.length; i++) {
                layers[i].invalidate();
            }
        }
    }

    /**
     * Updates every layer.
     */
    @Override
    public void update() {
        if (layers != null) {
            for (int i = 0; i < layers.length; i++) {
                layers[i].update();
            }
        }
    }

    /**
     * Listens to the layers on behalf of the container. The container is
     * referenced weakly so the layers do not keep it alive.
     */
    final static class LayerChangeForwarder implements LineChangeListener {

        /**
         * A weak reference lets the container be collected even while its layers still hold this
         * forwarder.
         */
        private WeakReference<CompoundLineContainer> container;

        public LayerChangeForwarder(CompoundLineContainer container) {
            this.container = new WeakReference<CompoundLineContainer>(container);
        }

        public final void LineChanged(LineChangeEvent evt) {
            // Returns null once the container has been collected, in which case the event is
            // ignored.
            CompoundLineContainer parent = container.get();
            if (parent != null) {
            }
        }
    }
}
