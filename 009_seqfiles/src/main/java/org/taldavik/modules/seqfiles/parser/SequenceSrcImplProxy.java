package org.taldavik.modules.seqfiles.parser;

import org.mellavio.modules.biocore.sequences.Identifier;
import org.mellavio.modules.seqformat.parser.SrcImplProxy;
import org.taldavik.modules.seqfiles.source.SequenceElement;
import org.taldavik.modules.seqfiles.source.SequenceSrcElement;
import org.taldavik.modules.seqformat.source.RichSeqElement;

/**
 * This is a proxy class to simulate SequenceSrcElement.Impl. Calls are
 * delegated to the model implementation when one is found; otherwise
 * empty results are returned.
 */
public class SequenceSrcImplProxy extends SrcImplProxy
        implements SequenceSrcElement.Impl {
    /** Empty array of elements. */
    private static final SequenceElement[] emptyElements = {};
    
    /** Generated serial version UID. */
    private static final long serialVersionUID = 200507040944000L;
    
    /**
     * Creates a new instance of SequenceSrcImplProxy.
     */
    public SequenceSrcImplProxy( ) {
    }

    @Override
    public RichSeqElement[] getAllRichSeqElements() {
        // The found delegate must implement SequenceSrcElement.Impl, or the cast fails. Without a
        // delegate the shared zero-length array is returned, never null.
        SequenceSrcElement.Impl delegate = (SequenceSrcElement.Impl)
                safeFindModelDelegate( );
        return (delegate != null
                ? delegate.getAllRichSeqElements( )
                : emptyElements);
    }

    @Override
    public RichSeqElement getSeqElement(Identifier id)
    {
        SequenceSrcElement.Impl delegate = (SequenceSrcElement.Impl)
                safeFindModelDelegate( );
        // Without a delegate every lookup gives null.
        return (delegate != null
                ? delegate.getSeqElement( id )
                : null);
    }

    /**
     * Always false, whatever the delegate.
     */
    public boolean isMarked( ) {
        return false;
    }
}
