package org.mellavio.modules.seqformat.model;

import org.mellavio.modules.seqformat.source.Element;
import org.mellavio.modules.seqformat.source.SrcElement;
import org.mellavio.modules.seqformat.source.SrcException;
import org.openide.util.Task;

/**
 * The model implementation of a source; subclasses keep the members.
 */
public abstract class SrcElementImpl extends ElementImpl implements SrcElement.Impl {

    private static final long serialVersionUID = 1L;

    protected SrcElementImpl(DefaultSeqModel model) {
        super(model);
    }

    /** The parsing status of the source. */
    @Override
    public int getStatus() {
        return ((SrcElement) getElement()).getStatus();
    }

    @Override
    public Task prepare() {
        return ((SrcElement) getElement()).prepare();
    }

    /** Runs the task under the model lock as one user edit of the text. */
    @Override
    public void runAtomicAsUser(Runnable r) throws SrcException {
        Object token = takeLock();
        try {
            getModelImpl().getEnv().getSrcText().runAtomicAsUser(r);
            commit();
        } finally {
            releaseLock(token);
        }
    }

    /** Replaces the members of the property after a parse; {@code map[k]} is the old index of {@code els[k]} or -1. */
    public abstract void updateMembers(String prop, Element[] els, int[] indices, int[] map);

    @Override
    protected Element cloneSelf() {
        return null;
    }
}
