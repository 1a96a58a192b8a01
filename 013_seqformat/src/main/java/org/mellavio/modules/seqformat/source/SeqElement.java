package org.mellavio.modules.seqformat.source;

import org.mellavio.modules.biocore.sequences.Identifier;

/**
 * One sequence record of a source.
 */
public class SeqElement extends Element {

    private static final long serialVersionUID = 1L;

    /** The owning source; null for memory elements. */
    private transient SrcElement source;

    public SeqElement() {
        this(new Memory(), null);
    }

    public SeqElement(Impl impl, SrcElement source) {
        super(impl);
        this.source = source;
    }

    public final Impl getSeqImpl() {
        return (Impl) impl;
    }

    public Identifier getIdentifier() {
        return getSeqImpl().getIdentifier();
    }

    public void setIdentifier(Identifier id) throws SrcException {
        getSeqImpl().setIdentifier(id);
    }

    /**
     * Null for memory elements. It is also null after deserialization, since the field is
     * transient.
     */
    public SrcElement getSource() {
        return source;
    }

    @Override
    public Element getParent() {
        return source;
    }

    /** A detached memory copy. */
    @Override
    public Object clone() {
        // Only the identifier is copied. The copy has no source, so SrcEditSupport.findSource
        // gives null for it and isWriteable gives false.
        return new SeqElement(new Memory(this), null);
    }

    /** Prints only the element marks; subclasses print the record text. */
    @Override
    public void print(ElementPrinter p) throws ElementPrinterInterruptException {
        p.mark(this, ElementPrinter.ELEMENT_BEGIN);
        p.mark(this, ElementPrinter.ELEMENT_END);
    }

    /** The implementation behind a sequence element. */
    public interface Impl extends Element.Impl {

        Identifier getIdentifier();

        void setIdentifier(Identifier id) throws SrcException;
    }

    /** A sequence element held in memory only. */
    public static class Memory extends Element.Memory implements Impl {

        private static final long serialVersionUID = 1L;

        private Identifier identifier;

        public Memory() {
        }

        public Memory(Identifier id) {
            identifier = id;
        }

        public Memory(SeqElement copyFrom) {
            identifier = copyFrom.getIdentifier();
        }

        @Override
        public Identifier getIdentifier() {
            return identifier;
        }

        /** Sets the identifier and fires {@code "seqname"}. */
        @Override
        public synchronized void setIdentifier(Identifier id) {
            // The read of the old value and the write of the new one happen under one lock. The
            // event is fired while the lock is still held.
            Identifier old = identifier;
            identifier = id;
            firePropertyChange(PROP_SEQNAME, old, id);
        }
    }
}
