package org.taldavik.modules.seqfiles.model;

import org.mellavio.modules.seqformat.model.WrapperFactory;
import org.mellavio.modules.seqformat.source.SrcElement;
import org.taldavik.modules.seqfiles.source.SequenceElement;

/**
 * This interface defines factory for element cookies.
 */
public interface SequenceWrapperFactory extends WrapperFactory {

    /**
     * Create a new instance of SequenceElement for specific implementation.
     * @param seqImpl The implementations of the element.
     * @return the instance of SequenceElement with both cookies set.
     */
    public SequenceElement wrapSeqElement( SequenceElement.Impl seqImpl
            , SrcElement parent );

}
