package org.taldavik.modules.seqfiles.parser;

import org.mellavio.modules.seqformat.source.SrcElement;
import org.taldavik.modules.seqfiles.model.SequenceWrapperFactory;
import org.taldavik.modules.seqfiles.source.SequenceElement;

/**
 * Default implementation of a container for element cookies during parsing
 * and runtime. This is the place to keep default implementations for
 * all cookies used in cookie wraps creation facility during parsing and
 * runtime.
 *
 * <p>In addition this class implements singleton pattern.</p>
 */
public class SequenceDefaultWrapper implements SequenceWrapperFactory {
    
    /**
     * Instance of this singleton.
     */
    private static SequenceDefaultWrapper instance;

    /**
     * @return An instance of the factory.
     */
    public synchronized static SequenceDefaultWrapper getInstance( ) {
        // Created on first use; the method lock makes concurrent first calls yield a single
        // instance.
        if ( instance != null ) {
            return instance;
        }
        instance = new SequenceDefaultWrapper( );
        return instance;
    }

    /**
     * Create a new instance of SequenceElement for specific implementation.
     * @param seqImpl The implementations of the element.
     * @return the instance of SequenceElement with both cookies set.
     */
    public SequenceElement wrapSeqElement( SequenceElement.Impl seqImpl
            , SrcElement parent )
    {
        // Nothing is cached: each call returns a new wrapper, so two calls for the same
        // implementation give distinct objects.
        return new SequenceElement( seqImpl, parent );
    }
}
