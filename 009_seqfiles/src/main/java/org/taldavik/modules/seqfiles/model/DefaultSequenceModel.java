/*
 * Sequence model that builds this module's own source and sequence element implementations in
 * place of the base ones. Each new sequence element is passed to the model's wrapper factory
 * before its parent is set.
 */
package org.taldavik.modules.seqfiles.model;

import org.mellavio.modules.seqformat.model.DefaultSeqModel;
import org.mellavio.modules.seqformat.model.SeqElementImpl;
import org.mellavio.modules.seqformat.model.SeqModel;
import org.mellavio.modules.seqformat.model.SrcElementImpl;
import org.mellavio.modules.seqformat.source.SrcElement;

public class DefaultSequenceModel extends DefaultSeqModel {
    
    public DefaultSequenceModel( SeqModel.Env env ) {
        super( env );
    }

    /**
     * Create proper SeqElementFormat instances for given SrcElement object.
     */
    @Override
    protected SeqElementImpl createSeqElementFormat(SrcElement parent )
    {
        // The model's wrapper factory must be a SequenceWrapperFactory or the cast throws; the
        // wrapper returned by wrapSeqElement is not kept, only the implementation is returned.
        SequenceElementImpl seqEl = new SequenceElementImpl( this );
        ((SequenceWrapperFactory)getWrapperFactory()).wrapSeqElement(
                seqEl, parent );
        seqEl.setParent( parent );
        return seqEl;
    }

    /**
     * Creates proper SourceFormat instance.
     */
    @Override
    protected SrcElementImpl createSourceFormat() {
        return new SequenceSrcElementImpl( this );
    }
}
