/*
 * Implements the source element of a FASTA file, keeping its records in a collection made only
 * when records first arrive or action -1 asks for it. changeSeqElements turns the given elements
 * into FastaSeqElements, filtering by alphabet when the action is 1. It then passes them to the
 * collection and commits, under the model lock and with document updates suspended. updateMembers
 * applies record updates through the same collection, and notifyCreate and notifyRemove reach each
 * record before the superclass.
 */
package org.taldavik.modules.fasta.model;

import java.util.ArrayList;
import java.util.Collection;

import org.mellavio.modules.biocore.sequences.Identifier;
import org.mellavio.modules.biocore.sequences.SeqProvider;
import org.mellavio.modules.biocore.sequences.SeqType;
import org.mellavio.modules.biocore.sequences.SequenceCookie;
import org.mellavio.modules.seqformat.ParserEnv;
import org.mellavio.modules.seqformat.model.Binding;
import org.mellavio.modules.seqformat.model.ElementImpl;
import org.mellavio.modules.seqformat.model.SrcElementImpl;
import org.mellavio.modules.seqformat.source.Element;
import org.mellavio.modules.seqformat.source.SeqElement;
import org.mellavio.modules.seqformat.source.SrcCookie;
import org.mellavio.modules.seqformat.source.SrcException;
import org.biojava.bio.seq.Sequence;
import org.taldavik.modules.fasta.source.FastaSeqElement;
import org.taldavik.modules.fasta.source.FastaSrcElement;
import org.taldavik.modules.seqformat.source.RichSeqElement;
import org.openide.nodes.Node;

public class FastaSrcElementImpl extends SrcElementImpl implements FastaSrcElement.Impl {

    private static final long serialVersionUID = 200312071046000L;
    /**
     * Transient, and null until createMembers runs; the readers below treat null as having no
     * records.
     */
    private transient FastaSeqElementCollection members;

    public FastaSrcElementImpl(DefaultFastaModel model) {
        super(model);
    }

    /**
     * @return
     * Getter of all elements.
     */
    public Element[] getElements() {
        if (members == null)
            return FastaSeqElementCollection.EMPTY;

        return members.getElements();
    }

    /**
     * @return
     * Getter of the all Mellavio sequence elements.
     */
    public SeqElement[] getAllSeqElements() {
        return (SeqElement[]) getElements();
    }

    /**
     * Gives a RichSeqElement's own sequence; otherwise the first sequence of the element's
     * SeqProvider cookie, or null when it has neither.
     */
    private static Sequence toSequence(SeqElement el) {
        if (el instanceof RichSeqElement) {
            return ((RichSeqElement) el).getSequence();
        } else {
            SeqProvider provider = (SeqProvider) el.getCookie(SeqProvider.class);
            if (provider != null) {
                return provider.getSequences()[0];
            }
        }
        return null;
    }

    /** Check if the sequence element could be inserted into the source element.
     * @param el The SeqElement to check.
     * @return True if it possible to insert the SeqElement
     * into this SrcElement otherwise false.
     */
    public boolean acceptSeqElement(SeqElement el) {
        // Accepted when the alphabet's type flag shares a bit with the format mask of this
        // source's SequenceCookie: mask 3 and type 2 give 3 & 2 = 2, so true. A missing sequence,
        // a missing cookie or a zero mask all give false.
        Sequence seq = toSequence(el);
        if (seq == null) {
            return false;
        }
        int seqType = SeqType.getFormatFromAlphabet(seq.getAlphabet());
        SequenceCookie seqCookie = (SequenceCookie) getCookie(SequenceCookie.class);
        if (seqCookie == null) {
            return false;               // impossible thing
        }
        int formatTypes = seqCookie.getSequenceFormat();
        if (formatTypes == 0) {
            return false;
        }
        if ((formatTypes & seqType) != 0) {
            return true;
        }
        return false;
    }

    /**
     * Setter for the sequence element list.
     *
     * @param newElements The new elements.
     * @param action The action type.
     * @exception SrcException when the elements cannot be changed
     */
    public void changeSeqElements(SeqElement[] newElements, int action) throws SrcException {
        Collection col = new ArrayList();
        for (int i = 0; i < newElements.length; i++) {
            // Only action 1 filters through acceptSeqElement, and any other action keeps every
            // element. FastaSeqElements are used as given, and other elements are rebuilt from
            // their sequence.
            if (action != 1 || acceptSeqElement(newElements[i])) {
                if (newElements[i] instanceof FastaSeqElement) {
                    col.add((FastaSeqElement) newElements[i]);
                } else {
                    Sequence seq = toSequence(newElements[i]);
                    col.add(new FastaSeqElement(seq));
                }
            }
        }
        FastaSeqElement[] newFastaElements = (FastaSeqElement[]) col.toArray(new FastaSeqElement[col.size()]);

        Object l = takeLock();
        try {
            if (members == null) {
                // With no collection yet, one is made for action -1 or a non-empty array. An empty
                // array with any other action returns at once, and the finally block still
                // releases the lock.
                if (action == -1 || newElements.length != 0) {
                    createMembers();
                } else {                      // no elements we have here
                    return;
                }
            }

            Node.Cookie cookie = getCookie(SrcCookie.Env.class);
            // The members change only when the SrcCookie.Env cookie is a ParserEnv; otherwise
            // IllegalStateException is thrown before anything changes.
            if (cookie == null || !(cookie instanceof ParserEnv)) {
                throw new IllegalStateException("Parsing environement not found"); // NOI18N
            }

            ParserEnv env = (ParserEnv) cookie;
            // Document updates stay suspended while the members change and the result commits, and
            // resume in the finally block even when either step throws.
            env.suspendDocumentChanges();
            try {
                members.changeMembers(newFastaElements, action);

                commit();
            } finally {
                env.resumeDocumentChanges();
            }
        } finally {
            releaseLock(l);
        }
    }

    /**
     * @return
     * Getter of all FASTA sequence elements.
     */
    public FastaSeqElement[] getAllFastaSeqElements() {
        Element[] astaElems = getElements();
        // Each element must be a FastaSeqElement, or the copy throws ClassCastException.
        FastaSeqElement[] allFastaElems = new FastaSeqElement[astaElems.length];
        for (int i = 0; i < astaElems.length; i++) {
            allFastaElems[i] = (FastaSeqElement) astaElems[i];
        }
        return allFastaElems;

    }

    /**
     * Getter for one FASTA sequence element.
     *
     * @param identifier The identifier of the sequence element
     *    to use for the comparison
     * @return
     * The FASTA sequence element identified by the identifier.
     */
    public FastaSeqElement getSeqElement(Identifier identifier) {
        // A linear search that returns the first record whose identifier equals the given one, or
        // null when none matches or no collection exists.
        if (members == null) {
            return null;
        }
        org.mellavio.modules.seqformat.source.Element[] fastaElements = members.getElements();
        for (int i = 0; i < fastaElements.length; i++) {
            FastaSeqElement fasta = (FastaSeqElement) fastaElements[i];
            if (fasta.getIdentifier().equals(identifier)) {
                return fasta;
            }
        }
        return null;
    }

    public void notifyCreate() {
        if (members != null) {
            org.mellavio.modules.seqformat.source.Element[] elements = members.getElements();
            for (int i = 0; i < elements.length; i++) {
                // Each record is told through its ElementImpl cookie before the source itself;
                // notifyRemove finds the implementation through the collection instead.
                ElementImpl elImpl = (ElementImpl) elements[i].getCookie(ElementImpl.class);
                elImpl.notifyCreate();
            }
        }
        super.notifyCreate();
    }

    public void notifyRemove(){
        if (members != null) {
            org.mellavio.modules.seqformat.source.Element[] elements = members.getElements();
            for (int i = 0; i < elements.length; i++) {
                ElementImpl elImpl = members.getElementImpl(elements[i]);
                elImpl.notifyRemove();
            }
        }
        super.notifyRemove();
    }

    public void updateMembers(String type, Element[] newElements, int[] ids, int[] actions) {
        // type is compared by reference, so a literal or constant "seqelement" matches because
        // literals are interned. An equal string built at run time reaches the exception.
        if (type == "seqelement") {
            if (members == null) {
                // An empty update with no collection does nothing; any other update first creates
                // the collection so it has a target.
                if (newElements.length == 0) {
                    return;
                }
                createMembers();
            }
            members.updateMembers(newElements, actions);
        } else {
            throw new IllegalArgumentException("Unsupported property: " + type);    // NOI18N
        }
    }

    private void createMembers() {
        // The collection is tied to the seq element container of the raw binding, which must be a
        // Binding.Source, and to this model and source.
        members = new FastaSeqElementCollection(((Binding.Source) getRawBinding()).getSeqElementContainer(), getModelImpl(), this);
    }
}
