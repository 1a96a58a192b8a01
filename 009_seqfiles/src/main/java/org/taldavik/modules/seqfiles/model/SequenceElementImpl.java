/*
 * Sequence element implementation owned by a DefaultSequenceModel, with a toString prefixed by
 * "Sequence " and a serialization replacement.
 */
package org.taldavik.modules.seqfiles.model;

import org.taldavik.modules.seqfiles.source.SequenceElement;
import org.taldavik.modules.seqformat.model.RichSeqElementImpl;

public class SequenceElementImpl extends RichSeqElementImpl
        implements SequenceElement.Impl {
    
    public SequenceElementImpl( DefaultSequenceModel model ) {
        super( model );
    }
    
    @Override
    public String toString( ) {
        StringBuilder builder = new StringBuilder( );
        builder.append( "Sequence " ); // NOI18N
        builder.append( super.toString( ) );
        return builder.toString( );
    }
    
    /**
     * When Java serialization resolves this object, a new SequenceElement wrapping it with a null
     * parent is used in its place.
     */
    public Object readResolve() {
        return new SequenceElement( this, null );
    }
}
