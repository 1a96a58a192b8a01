/*
 * Base for highlighters that keep a selection: it holds an active flag for subclasses and a list
 * of ViewerSelector listeners that are told about each selection change. The constructor
 * schedules, on the event thread, the registration of the viewer component that shows this text
 * component, so listeners normally exist only after that deferred step has run. Subclasses call
 * setLayerActive and fireSelectionChange; adding, removing and firing all synchronize on the
 * listener list.
 */
package org.taldavik.modules.seqviewer.highlighting;

import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.SwingUtilities;
import javax.swing.text.JTextComponent;

import org.taldavik.modules.seqviewer.SelectionChangeEvent;
import org.taldavik.modules.seqviewer.SequenceViewerComponent;
import org.taldavik.modules.seqviewer.ViewerSelector;
import org.netbeans.lib.editor.util.ListenerList;

/**
 * Base class for all selection highlighters
 *
 */
public class SelectionHighlighter extends BaseHighlighter implements ViewerSelector {
    private static final Logger logger = Logger.getLogger(SelectionHighlighter.class.getName());

    /**
     * Indicates activity state of the current highlighter
     */
    private boolean layerActive = false;
    /**
     * Listeners hook
     */
    private final ListenerList<Listener> listeners = new ListenerList<Listener>();

    protected boolean isLayerActive() {
        return layerActive;
    }

    protected void setLayerActive(boolean active) {
        logger.log(Level.FINE, "layer : {0} + now is: {1}",
                new Object[] {this.toString(), active ? "active" : "inactive"});
        this.layerActive = active;

    }

    public SelectionHighlighter(final JTextComponent component) {
        super(component);

        // register the viewer component of this text component as selection listener later on the EDT
        javax.swing.SwingUtilities.invokeLater(new Runnable() {

            @Override
            public final void run() {
                // Prefers the component's own viewer; if there is none, it scans all viewers and
                // registers every one whose editor pane is this component.
                SequenceViewerComponent sequenceViewerComp = SequenceViewerComponent.getViewerComponent(component);
                if (sequenceViewerComp != null) {
                    addSelectionChangeListener(sequenceViewerComp);
                } else {
                    SequenceViewerComponent[] components = SequenceViewerComponent.viewers(null, false);
                    for (int i = 0; i < components.length; i++) {
                        if (components[i].getEditorPane() == component) {
                            addSelectionChangeListener(components[i]);
                        }
                    }
                }
            }
        });
    }

    /**
     * Add listener for selection changes
     *
     * @param listener
     */
    @Override
    public final void addSelectionChangeListener(Listener listener) {
        // Uses the same monitor as fireSelectionChange, so registration waits until any firing in
        // progress has finished.
        synchronized (listeners) {
            listeners.add(listener);
        }
    }

    @Override
    public final void removeSelectionChangeListener(Listener listener) {
        synchronized (listeners) {
            listeners.remove(listener);
        }
    }

    /**
     * Notify listeners about selection change
     */
    protected final void fireSelectionChange(Object[] content) {

        synchronized (listeners) {
            // The event is created only when at least one listener is registered; a null content
            // means nothing is selected.
            List<ViewerSelector.Listener> l = (List<ViewerSelector.Listener>) listeners.getListeners();
            if (l.size() > 0) {
                SelectionChangeEvent sce = new SelectionChangeEvent(this, content);
                for (ViewerSelector.Listener listener : l) {
                    // Listeners run on the caller's thread while the list's monitor is held.
                    listener.SelectionChanged(sce);
                }
            }
        }

    }
}
