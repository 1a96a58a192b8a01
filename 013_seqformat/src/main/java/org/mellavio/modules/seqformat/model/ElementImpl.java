package org.mellavio.modules.seqformat.model;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;

import org.mellavio.modules.seqformat.source.Element;
import org.mellavio.modules.seqformat.source.ElementProperties;
import org.mellavio.modules.seqformat.source.SrcException;
import org.mellavio.modules.seqformat.srcgen.SrcText;
import org.mellavio.modules.seqformat.srcgen.TextBinding;
import org.openide.nodes.Node;
import org.openide.util.NbBundle;

/**
 * The model implementation of an element, bound to its text.
 */
public abstract class ElementImpl implements Element.Impl, Node.Cookie, ElementEvents {

    private static final long serialVersionUID = 1L;

    private final transient DefaultSeqModel model;
    private transient Element element;
    private transient Binding binding;
    private transient PropertyChangeSupport support;
    /**
     * Starts true: until notifyCreate, vetoes, text writes and create notifications are skipped.
     */
    private transient boolean created = true;
    private transient boolean marked;

    protected ElementImpl(DefaultSeqModel model) {
        this.model = model;
    }

    @Override
    public void attachedToElement(Element el) {
        element = el;
    }

    /** The wrapper of this implementation. */
    @Override
    public final Element getElement() {
        return element;
    }

    /** This implementation, or a cookie of the environment. */
    @Override
    public <T extends Node.Cookie> T getCookie(Class<T> type) {
        if (type.isInstance(this)) {
            return type.cast(this);
        }
        // The environment is asked with the wrapper element, so for a record this may yield the
        // editor support.
        return model.getEnv().findCookie(getElement(), type);
    }

    @Override
    public synchronized void addPropertyChangeListener(PropertyChangeListener l) {
        if (support == null) {
            // The event source is the wrapper element, not this implementation; the support is
            // made on the first listener.
            support = new PropertyChangeSupport(element);
        }
        support.addPropertyChangeListener(l);
    }

    @Override
    public synchronized void removePropertyChangeListener(PropertyChangeListener l) {
        if (support != null) {
            support.removePropertyChangeListener(l);
        }
    }

    @Override
    public void markCurrent(boolean mark) {
        marked = mark;
    }

    @Override
    public boolean isMarked() {
        return marked;
    }

    public Binding getBinding() {
        return binding;
    }

    protected final Binding getRawBinding() {
        return binding;
    }

    void setBinding(Binding binding) {
        this.binding = binding;
    }

    protected final DefaultSeqModel getModelImpl() {
        return model;
    }

    /** The monitor the model lock is built on. */
    protected final Object getModelLock() {
        return model.getLock();
    }

    protected final Object takeLock() throws SrcException {
        return model.takeLock();
    }

    /**
     * Same as takeLock: the model has a single exclusive lock.
     */
    protected final Object takeMasterLock() throws SrcException {
        return model.takeLock();
    }

    protected final Object tryTakeLock() throws SrcException {
        return model.tryTakeLock();
    }

    protected final void releaseLock(Object token) throws SrcException {
        model.releaseLock(token);
    }

    /**
     * Takes the same exclusive lock as takeLock.
     */
    protected final void takeReadLock() {
        model.takeLock();
    }

    protected final void releaseReadLock() {
        // takeLock always returns the model monitor as its token, so passing it here matches
        // takeReadLock.
        model.releaseLock(model.getLock());
    }

    /** Vetoes a change of a live element whose text cannot be written; parser updates are not checked. */
    protected void checkVetoablePropertyChange(PropertyChangeEvent evt) throws SrcException {
        // Elements still being created and elements not bound to text are never vetoed.
        if (isCreated() || !(binding instanceof TextBinding)) {
            return;
        }
        SrcText text = model.getEnv().getSrcText();
        // Checked only while the generator is enabled, against the element's whole text range.
        if (text.isGeneratorEnabled()
                && !text.canWriteInside(((TextBinding) binding).getElementRange(TextBinding.ELEMENT))) {
            throw new SrcException(NbBundle.getMessage(ElementImpl.class, "ERR_readOnly", evt.getPropertyName()));
        }
    }

    /** Fires the event to this element's listeners; queued while the model is locked. */
    @Override
    public void fireOwnPropertyChange(final PropertyChangeEvent evt) {
        // With no listeners nothing is queued; otherwise delivery uses the support taken here.
        final PropertyChangeSupport s = support;
        if (s == null) {
            return;
        }
        model.fire(new Runnable() {
            @Override
            public void run() {
                s.firePropertyChange(evt);
            }
        });
    }

    /** Makes the events fired so far in this lock transaction deliverable. */
    protected void commit() {
        model.commit();
    }

    /** True while the element is being created, false once it is live in the model. */
    @Override
    public final boolean isCreated() {
        return created;
    }

    public void notifyCreate() {
        // From here on, name changes are vetoed, written into the text and fired.
        created = false;
    }

    /** Tells the listeners the element is gone ({@code "valid"} true to false). */
    public void notifyRemove() {
        // Queued like any other event while the model lock is held.
        fireOwnPropertyChange(new PropertyChangeEvent(element, ElementProperties.PROP_VALID,
                Boolean.TRUE, Boolean.FALSE));
    }

    /** Copies the data of the template while the element is being created. */
    protected void createFromModel(Element template) throws SrcException {
    }

    /** A detached memory copy of the element. */
    protected abstract Element cloneSelf();

    /** {@link #cloneSelf()} for the bindings. */
    public final Element copyElement() {
        return cloneSelf();
    }
}
