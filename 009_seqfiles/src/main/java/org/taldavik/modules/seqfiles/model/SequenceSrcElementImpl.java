/*
 * Source element implementation for sequence files; it only ties a RichSrcElementImpl to a
 * DefaultSequenceModel and declares it a SequenceSrcElement implementation.
 */
package org.taldavik.modules.seqfiles.model;

import org.taldavik.modules.seqfiles.source.SequenceSrcElement;
import org.taldavik.modules.seqformat.model.RichSrcElementImpl;

public class SequenceSrcElementImpl extends RichSrcElementImpl
        implements SequenceSrcElement.Impl {
    
    /** Generated serial version UID. */
    private static final long serialVersionUID = 200507011029001L;
    
    public SequenceSrcElementImpl( DefaultSequenceModel model) {
        super( model );
    }
    
}
