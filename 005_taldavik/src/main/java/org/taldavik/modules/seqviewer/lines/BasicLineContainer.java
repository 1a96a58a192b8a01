/*
 * Base for line containers tied to one ViewerDocument, taking the document's width and sequence at
 * construction. Adding, removing and reading listeners all synchronize on the listener list, while
 * the events are delivered after that lock is released. markForUpdate records whether an update is
 * needed and first notifies the document when it is. getLines returns an empty list unless a
 * subclass overrides it.
 */
package org.taldavik.modules.seqviewer.lines;

import java.util.Collections;
import java.util.List;

import org.biojavax.bio.seq.RichSequence;
import org.taldavik.ibe.seqviewer.lines.LineChangeEvent;
import org.taldavik.ibe.seqviewer.lines.LineChangeListener;
import org.taldavik.ibe.seqviewer.lines.LineContainer;
import org.taldavik.modules.seqviewer.ViewerDocument;
import org.netbeans.lib.editor.util.ListenerList;

public abstract class BasicLineContainer implements LineContainer {

    private final ViewerDocument document;
    private final int documentWidth;
    private final RichSequence sequence;
    private boolean needsUpdate;
    private final ListenerList<LineChangeListener> listeners = new ListenerList<LineChangeListener>();
    private final Object lineLock = new Object();

    /**
     * Width and sequence are read only here, so later changes to them in the document are not seen
     * through this container.
     */
    protected BasicLineContainer(ViewerDocument doc) {
        this.document = doc;
        this.documentWidth = doc.getDocWidth();
        this.sequence = doc.getSequence();
    }

    public final ViewerDocument getDocument() {
        return document;
    }

    protected final int getDocumentWidth() {
        return documentWidth;
    }

    protected final RichSequence getSequence() {
        return sequence;
    }

    /**
     * Monitor that subclasses can use to guard their lines; this class never locks on it itself.
     */
    protected Object getlineLock() {
        return lineLock;
    }

    public void addLineChangeListener(LineChangeListener listener) {
        synchronized (listeners) {
            listeners.add(listener);
        }
    }

    public void removeLineChangeListener(LineChangeListener listener) {
        synchronized (listeners) {
            listeners.remove(listener);
        }
    }

    protected void fireLineChange() {
        List<LineChangeListener> activeListeners;
        synchronized (listeners) {
            activeListeners = listeners.getListeners();
        }
        // With no listeners, no event object is created.
        if (activeListeners.size() > 0) {
            LineChangeEvent event = new LineChangeEvent(this);
            for (LineChangeListener listener : activeListeners) {
                listener.LineChanged(event);
            }
        }
    }

    public List<ViewLine> getLines() {
        return Collections.emptyList();
    }

    public final boolean needUpdate() {
        return needsUpdate;
    }

    /**
     * True notifies the document before the flag is set; false only clears the flag and sends no
     * notification.
     */
    public final void markForUpdate(boolean update) {
        if (update) {
            document.notifyLineUpdate(update);
        }
        this.needsUpdate = update;
    }

}
