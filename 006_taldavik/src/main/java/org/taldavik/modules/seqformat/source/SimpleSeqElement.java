/*
 * Wraps a BioJava Sequence as a source element whose state lives in an Impl delegate, with Memory
 * as the in-memory delegate. Reads and writes of the sequence go through the delegate returned by
 * getSeqImpl, and a SeqProvider cookie exposes that same sequence as a one-element array. Cloning
 * copies the element into a fresh Memory and builds an element with no parent, and deserializing a
 * Memory rebuilds an element the same way through readResolve. Renaming through setIdentifier
 * swaps the stored sequence for a full-length subsequence carrying the new name.
 */
package org.taldavik.modules.seqformat.source;

import org.mellavio.modules.biocore.sequences.Identifier;
import org.mellavio.modules.biocore.sequences.RichIdentifier;
import org.mellavio.modules.biocore.sequences.SeqProvider;
import org.mellavio.modules.seqformat.source.SeqElement;
import org.mellavio.modules.seqformat.source.SrcElement;
import org.mellavio.modules.seqformat.source.SrcException;
import org.biojava.bio.seq.Sequence;
import org.biojava.bio.seq.SequenceTools;
import org.openide.nodes.Node;

public class SimpleSeqElement extends SeqElement {
    static final long serialVersionUID = 200903020939000L;

    /** Creates a new instance of SimpleSeqElement. */
    public SimpleSeqElement() {
        // The empty Memory holds no sequence, so getSequence returns null until setSequence is
        // called.
        this(new Memory(), null);
    }

    /** Creates a new instance of SimpleSeqElement. */
    public SimpleSeqElement(Sequence sequence) {
        // The Memory takes its identifier from the sequence through RichIdentifier.create.
        this(new Memory(sequence), null);
    }

    /** Creates a new instance of SimpleSeqElement. */
    public SimpleSeqElement(Impl delegate,  SrcElement parent) {
        super(delegate, parent);
    }

    /**
     * Reads the delegate on each call, so it returns the current sequence, or an array holding one
     * null if none is set.
     */
    private SeqProvider provider = new SeqProvider.ElementLevel() {
        @Override
        public final Sequence[] getSequences() {
            return new Sequence[] {getSequence()};
        }
    };

    @Override
    public <T extends Node.Cookie> T getCookie(Class<T> type) {
        // Identity comparison: only a request for exactly SeqProvider gets the provider, and every
        // other type goes to the superclass.
        if (SeqProvider.class == type) {
            return type.cast(provider);
        } else {
            return super.getCookie(type);
        }
    }

    public @Override Object clone() {
        Memory delegate;
        // The copy gets this element's identifier data and sequence, and the new element has no
        // parent.
        delegate = new Memory(this);
        return new SimpleSeqElement(delegate, null);
    }

    public Sequence getSequence() {
        // The cast needs the delegate to implement Impl; any other delegate throws
        // ClassCastException here and in setSequence.
        return  ((Impl)getSeqImpl()).getSequence();
    }

    public void setSequence(Sequence sequence) throws SrcException {
        ((Impl)getSeqImpl()).setSequence(sequence);
    }

    public static interface Impl extends SeqElement.Impl {
        static final long serialVersionUID = 200903020941000L;

        Sequence getSequence();

        void setSequence(Sequence sequence) throws SrcException;


    }

    public static class Memory
            extends  SeqElement.Memory
            implements Impl
    {
        static final long serialVersionUID = 200903020942000L;

        private Sequence seqImpl;

        /**
         * Creates a new instance of Memory
         */
        public Memory() {
        }

        public Memory(Sequence sequence) {
            super(RichIdentifier.create(sequence));
            seqImpl = sequence;
        }

        public Memory(SimpleSeqElement element) {
            super(element);
            seqImpl = element.getSequence();
        }

        public final Sequence getSequence() {
            return seqImpl;
        }

        public void setSequence(Sequence sequence) throws SrcException {
            Sequence oldValue = seqImpl;
            seqImpl = sequence;
            // Fires after the assignment, so listeners that call getSequence see the new value.
            firePropertyChange("sequence",oldValue,sequence);
        }

        @Override
        public synchronized void setIdentifier(Identifier id) {
            // Runs only when assertions are enabled.
            assert seqImpl != null;
            Sequence orig = seqImpl;
            // The cast throws ClassCastException for any identifier that is not a RichIdentifier.
            RichIdentifier rid = (RichIdentifier) id;
            RichIdentifier sid = RichIdentifier.create(orig);
            // A null id, or one equal to the sequence's own identifier, keeps the sequence;
            // otherwise a 300-residue sequence becomes subSequence(orig, 1, 300, newName), the
            // whole range under the new name.
            if (rid == null ||  rid.equals(sid)) {
                seqImpl = orig;
            } else {
                // renamed: wrap the whole sequence under the new name
                seqImpl = SequenceTools.subSequence(orig, 1, orig.length(), rid.getName());
            }
            // Called after the swap, so the stored identifier and the sequence's name agree.
            super.setIdentifier(id);
        }

        public Object readResolve() {
            // Serialization replaces a deserialized Memory with a new parentless element that
            // wraps it.
            return new SimpleSeqElement(this, null);
        }
    }
}
