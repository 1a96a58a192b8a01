package org.mellavio.modules.seqformat.model;

import org.mellavio.modules.seqformat.source.Element;
import org.mellavio.modules.seqformat.source.SeqElement;
import org.mellavio.modules.seqformat.source.SrcEditSupport;
import org.mellavio.modules.seqformat.source.SrcElement;
import org.mellavio.modules.seqformat.source.SrcException;
import org.mellavio.modules.seqformat.srcgen.SrcText;
import org.openide.nodes.Node;

/**
 * The element model of one source.
 */
public interface SeqModel {

    /** Runs the update under the model lock and commits all its events. */
    void runUpdate(SrcEditSupport.ExceptionalRunnable update) throws SrcException;

    /** What the model needs from its environment. */
    interface Env {

        WrapperFactory getWrapperFactory();

        Binding.Source bindSource(SrcElement src);

        Binding.Seq bindSeq(SeqElement el);

        <T extends Node.Cookie> T findCookie(Element el, Class<T> type);

        SrcText getSrcText();
    }

    /** The model as the parser updates it. */
    interface Updater extends SeqModel {

        /** The implementation of the source, created on the first call. */
        SrcElementImpl getSourceImpl(SrcElement src);

        ElementImpl createSeqElement(SrcElement parent);
    }
}
