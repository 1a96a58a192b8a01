/*
 * Stands in for the model's source implementation behind a public source element, which the parser
 * only creates on its first parse. Queries go to the parser's current implementation and, when
 * none exists yet, first wait for a parse. Before any query, `attachParser` must have been called,
 * and `attachedToElement` must have set the wrapper used as event source and cookie owner.
 * Listeners added here get two kinds of events: those re-fired from the delegate once
 * `setDelegate` has run, and the status events from `fireStatus`. Without a model, reads answer
 * empty arrays or false, while changes throw `SrcException`.
 */
package org.mellavio.modules.seqformat.parser;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.mellavio.modules.seqformat.model.SrcElementImpl;
import org.mellavio.modules.seqformat.source.Element;
import org.mellavio.modules.seqformat.source.ElementProperties;
import org.mellavio.modules.seqformat.source.SeqElement;
import org.mellavio.modules.seqformat.source.SrcElement;
import org.mellavio.modules.seqformat.source.SrcException;
import org.openide.nodes.Node;
import org.openide.util.NbBundle;
import org.openide.util.Task;

/**
 * The implementation of the public source: it stands for the model's source implementation,
 * which exists only after the first parse, and passes on its events and the status.
 */
public abstract class SrcImplProxy implements SrcElement.Impl, Node.Cookie {

    private static final long serialVersionUID = 1L;

    /**
     * Every query dereferences this, so it must be attached before any method other than the
     * listener and attach calls runs.
     */
    private transient ParsingSupport parser;
    private transient SrcElement element;
    /**
     * Set once: later `setDelegate` calls are ignored, so `forward` is only ever registered on the
     * first implementation.
     */
    private transient SrcElementImpl delegate;
    /**
     * A copy-on-write list lets `fire` iterate while listeners are added or removed. Duplicates
     * are kept, so a listener added twice gets each event twice.
     */
    private final transient List<PropertyChangeListener> listeners = new CopyOnWriteArrayList<PropertyChangeListener>();

    /**
     * Re-fires the delegate's events unchanged, keeping their original source.
     */
    private final transient PropertyChangeListener forward = new PropertyChangeListener() {
        @Override
        public void propertyChange(PropertyChangeEvent evt) {
            fire(evt);
        }
    };

    protected SrcImplProxy() {
    }

    void attachParser(ParsingSupport p) {
        parser = p;
    }

    /** Starts passing on the events of the model's source. */
    void setDelegate(SrcElementImpl impl) {
        if (delegate == null) {
            delegate = impl;
            impl.addPropertyChangeListener(forward);
        }
    }

    /** Fires {@code "status"}, also when it did not change. */
    void fireStatus(int old, int nu) {
        // `fire` calls listeners directly, with none of the equal-value filtering that
        // `PropertyChangeSupport` does. So an unchanged status such as 3 to 3 still reaches them.
        fire(new PropertyChangeEvent(element, ElementProperties.PROP_STATUS, Integer.valueOf(old), Integer.valueOf(nu)));
    }

    private void fire(PropertyChangeEvent evt) {
        for (PropertyChangeListener l : listeners) {
            l.propertyChange(evt);
        }
    }

    /** The model's source; waits for the first parse unless called by the parser. Null if there is none. */
    protected final SrcElement.Impl safeFindModelDelegate() {
        SrcElement.Impl d = parser.getSourceImpl();
        // Waits only when there is no model and the status is still `STATUS_NOT`. After
        // `STATUS_ERROR` or `STATUS_PARTIAL`, or on the processor thread, the current model is
        // returned, possibly null.
        if (d == null && parser.getStatus() == SrcElement.STATUS_NOT
                && !ParsingSupport.isSeqProcessorThread(Thread.currentThread())) {
            // After the wait, the model is read again; it stays null if the parse produced none.
            prepare().waitFinished();
            d = parser.getSourceImpl();
        }
        return d;
    }

    @Override
    public void attachedToElement(Element el) {
        element = (SrcElement) el;
    }

    /** The model's source if it is of the type, else a cookie of the environment. */
    @Override
    public <T extends Node.Cookie> T getCookie(Class<T> type) {
        // Does not wait for a parse. Before the first parse `d` is null, `isInstance(null)` is
        // false, and the request goes to the environment.
        SrcElement.Impl d = parser.getSourceImpl();
        if (type.isInstance(d)) {
            return type.cast(d);
        }
        return parser.getEnv().findCookie(element, type);
    }

    @Override
    public void addPropertyChangeListener(PropertyChangeListener l) {
        listeners.add(l);
    }

    @Override
    public void removePropertyChangeListener(PropertyChangeListener l) {
        listeners.remove(l);
    }

    /**
     * Marking is not stored, so `isMarked` always answers false.
     */
    @Override
    public void markCurrent(boolean mark) {
    }

    @Override
    public boolean isMarked() {
        return false;
    }

    @Override
    public int getStatus() {
        return parser.getStatus();
    }

    @Override
    public Task prepare() {
        // Priority 1, no forced re-parse, and the data object's parsing listeners are notified.
        return parser.parse(1, false, true);
    }

    @Override
    public Element[] getElements() {
        SrcElement.Impl d = safeFindModelDelegate();
        return d == null ? new SeqElement[0] : d.getElements();
    }

    @Override
    public SeqElement[] getAllSeqElements() {
        SrcElement.Impl d = safeFindModelDelegate();
        return d == null ? new SeqElement[0] : d.getAllSeqElements();
    }

    @Override
    public boolean acceptSeqElement(SeqElement el) {
        SrcElement.Impl d = safeFindModelDelegate();
        return d != null && d.acceptSeqElement(el);
    }

    @Override
    public void changeSeqElements(SeqElement[] els, int action) throws SrcException {
        // Unlike the reads above, a change without a model fails instead of doing nothing.
        parsedDelegate().changeSeqElements(els, action);
    }

    @Override
    public void runAtomicAsUser(Runnable r) throws SrcException {
        parsedDelegate().runAtomicAsUser(r);
    }

    /**
     * Same waiting rule as `safeFindModelDelegate`, but a null result becomes a `SrcException`
     * with the bundle message.
     */
    private SrcElement.Impl parsedDelegate() throws SrcException {
        SrcElement.Impl d = safeFindModelDelegate();
        if (d == null) {
            throw new SrcException(NbBundle.getMessage(SrcImplProxy.class, "ERR_notParsed"));
        }
        return d;
    }
}
