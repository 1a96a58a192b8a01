/*
 * Holds the identifier of a sequence element and routes changes to it. setIdentifier wraps
 * CheckName in the model lock and commits its queued events. CheckName vetoes and fires for live
 * elements. changeName stores the value and, once the element is live, writes it into the text
 * through the sequence binding.
 */
package org.mellavio.modules.seqformat.model;

import java.beans.PropertyChangeEvent;

import org.mellavio.modules.biocore.sequences.Identifier;
import org.mellavio.modules.seqformat.source.Element;
import org.mellavio.modules.seqformat.source.ElementProperties;
import org.mellavio.modules.seqformat.source.SeqElement;
import org.mellavio.modules.seqformat.source.SrcElement;
import org.mellavio.modules.seqformat.source.SrcException;

/**
 * The model implementation of a sequence element.
 */
public abstract class SeqElementImpl extends ElementImpl implements SeqElement.Impl {

    private static final long serialVersionUID = 1L;

    private Identifier identifier;
    private transient SrcElement parent;

    protected SeqElementImpl(DefaultSeqModel model) {
        super(model);
    }

    @Override
    public Identifier getIdentifier() {
        return identifier;
    }

    @Override
    public void setIdentifier(Identifier id) throws SrcException {
        // The lock is always released in finally, but commit runs only after CheckName succeeds.
        Object token = takeLock();
        try {
            CheckName(id);
            commit();
        } finally {
            releaseLock(token);
        }
    }

    /** Sets the name; for a live element only a real change, vetoed and fired as {@code "seqname"}. */
    protected void CheckName(Identifier id) throws SrcException {
        // A member still being created just takes the value, with no veto, no event and no text
        // write.
        if (isCreated()) {
            changeName(id);
            return;
        }
        Identifier old = identifier;
        // Null-safe comparison; setting an equal identifier does nothing.
        if (old == null ? id == null : old.equals(id)) {
            return;
        }
        PropertyChangeEvent pce = new PropertyChangeEvent(getElement(), ElementProperties.PROP_SEQNAME, old, id);
        // The veto runs before the value changes, so a refused change leaves the old identifier
        // and text in place.
        checkVetoablePropertyChange(pce);
        changeName(id);
        fireOwnPropertyChange(pce);
    }

    /** Stores the name and, for a live element, writes it into the text. */
    protected void changeName(Identifier id) throws SrcException {
        identifier = id;
        if (!isCreated()) {
            getSeqBinding().changeName(id);
        }
    }

    /** The owning source. */
    public void setParent(SrcElement parent) {
        this.parent = parent;
    }

    protected final Binding.Seq getSeqBinding() {
        return (Binding.Seq) getBinding();
    }

    @Override
    protected void createFromModel(Element template) throws SrcException {
        // Runs while the copy is still created, so the template's identifier is stored without
        // writing text or firing.
        setIdentifier(((SeqElement) template).getIdentifier());
    }
}
