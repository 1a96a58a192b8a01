package org.mellavio.modules.seqformat.source;

import org.openide.util.Task;

/**
 * The whole sequence source (one file); its members are the sequence elements.
 */
public class SrcElement extends Element {

    private static final long serialVersionUID = 1L;

    /** Parsing status: not parsed yet, failed, partly parsed, parsed. */
    public static final int STATUS_NOT = 0;
    /**
     * SrcEditSupport.isWriteable accepts only STATUS_PARTIAL and STATUS_OK. It compares for
     * equality, so the order of the values carries no meaning there.
     */
    public static final int STATUS_ERROR = 1;
    public static final int STATUS_PARTIAL = 2;
    public static final int STATUS_OK = 3;

    /** Actions of {@link Impl#changeSeqElements}. */
    public static final int ADD = 1;
    /**
     * REMOVE is -1, while MultiPropertyChangeEvent.TYPE_REMOVE is 2. These codes are not
     * interchangeable.
     */
    public static final int REMOVE = -1;

    public SrcElement(Impl impl) {
        super(impl);
    }

    public final Impl getSourceImpl() {
        return (Impl) impl;
    }

    public int getStatus() {
        return getSourceImpl().getStatus();
    }

    /** Starts parsing if needed. */
    public Task prepare() {
        return getSourceImpl().prepare();
    }

    public Element[] getAllElements() {
        return getSourceImpl().getElements();
    }

    public SeqElement[] getAllSeqElements() {
        return getSourceImpl().getAllSeqElements();
    }

    public boolean acceptSeqElement(SeqElement el) {
        return getSourceImpl().acceptSeqElement(el);
    }

    public void addSeqElements(SeqElement[] els) throws SrcException {
        getSourceImpl().changeSeqElements(els, ADD);
    }

    public void removeSeqElement(SeqElement el) throws SrcException {
        // Removes one element by wrapping it in a one-element array.
        getSourceImpl().changeSeqElements(new SeqElement[] {el}, REMOVE);
    }

    /** Runs the task as one user edit of the source text. */
    public void runAtomicAsUser(Runnable r) throws SrcException {
        getSourceImpl().runAtomicAsUser(r);
    }

    /** Prints the members in order between the element marks. */
    @Override
    public void print(ElementPrinter p) throws ElementPrinterInterruptException {
        p.mark(this, ElementPrinter.ELEMENT_BEGIN);
        // Members print into the same printer, so their marks reach p between this source's
        // ELEMENT_BEGIN and ELEMENT_END.
        for (Element el : getAllElements()) {
            el.print(p);
        }
        p.mark(this, ElementPrinter.ELEMENT_END);
    }

    /** The implementation behind a source. */
    public interface Impl extends Element.Impl {

        int getStatus();

        Task prepare();

        Element[] getElements();

        SeqElement[] getAllSeqElements();

        boolean acceptSeqElement(SeqElement el);

        /** Adds ({@link #ADD}) or removes ({@link #REMOVE}) the elements. */
        void changeSeqElements(SeqElement[] els, int action) throws SrcException;

        void runAtomicAsUser(Runnable r) throws SrcException;
    }
}
