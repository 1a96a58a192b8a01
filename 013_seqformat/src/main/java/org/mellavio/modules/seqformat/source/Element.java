package org.mellavio.modules.seqformat.source;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.io.Serializable;

import org.openide.nodes.Node;

/**
 * An element of a sequence source: a thin wrapper around its implementation.
 * The element is its own cookie and hands other cookie requests to the implementation.
 */
public abstract class Element implements Serializable, Node.Cookie, ElementProperties {

    private static final long serialVersionUID = 1L;

    /** The implementation; it learns its wrapper in the constructor. */
    protected Impl impl;

    protected Element(Impl impl) {
        this.impl = impl;
        impl.attachedToElement(this);
    }

    /** This element, the implementation, or a cookie the implementation finds. */
    public <T extends Node.Cookie> T getCookie(Class<T> type) {
        if (type.isInstance(this)) {
            return type.cast(this);
        }
        if (type.isInstance(impl)) {
            return type.cast(impl);
        }
        return impl.getCookie(type);
    }

    public void addPropertyChangeListener(PropertyChangeListener l) {
        impl.addPropertyChangeListener(l);
    }

    public void removePropertyChangeListener(PropertyChangeListener l) {
        impl.removePropertyChangeListener(l);
    }

    /** Marked = the position after which new elements are inserted. */
    public boolean isMarked() {
        return impl.isMarked();
    }

    public void markCurrent(boolean mark) {
        impl.markCurrent(mark);
    }

    /** The owning element; none by default. */
    public Element getParent() {
        return null;
    }

    /** Prints the element as text, with marks around its parts. */
    public abstract void print(ElementPrinter p) throws ElementPrinterInterruptException;

    /** The implementation behind an element. */
    public interface Impl extends Serializable {

        void attachedToElement(Element el);

        <T extends Node.Cookie> T getCookie(Class<T> type);

        void addPropertyChangeListener(PropertyChangeListener l);

        void removePropertyChangeListener(PropertyChangeListener l);

        void markCurrent(boolean mark);

        boolean isMarked();
    }

    /** An implementation held in memory only, not bound to any text. */
    public abstract static class Memory implements Impl {

        private static final long serialVersionUID = 1L;

        /** The wrapper of this implementation. */
        protected Element element;

        private transient PropertyChangeSupport support;

        private boolean marked;

        @Override
        public void attachedToElement(Element el) {
            element = el;
        }

        @Override
        public <T extends Node.Cookie> T getCookie(Class<T> type) {
            return type.isInstance(this) ? type.cast(this) : null;
        }

        @Override
        public synchronized void addPropertyChangeListener(PropertyChangeListener l) {
            if (support == null) {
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

        protected void firePropertyChange(String name, Object old, Object nu) {
            PropertyChangeSupport s = support;
            if (s != null) {
                s.firePropertyChange(name, old, nu);
            }
        }
    }
}
