package org.taldavik.modules.seqfiles.parser;

import org.mellavio.modules.seqformat.parser.DocModelBuilder;
import org.biojavax.bio.seq.RichSequence;
import org.taldavik.modules.seqformat.parser.RichElementFactory;
import org.taldavik.modules.seqformat.parser.RichSeqInfo;
import org.openide.text.CloneableEditorSupport;

/**
 * Model builder for sequence files, which also creates the
 * RichSeqInfo entries for parsed sequences.
 */
public class SequenceModelBuilder extends DocModelBuilder
        implements RichElementFactory {
    
    /**
     * Creates a new builder.
     */
    public SequenceModelBuilder( CloneableEditorSupport editorSupport ) {
        super( editorSupport );
    }
    
    /**
     * Each parsed sequence gets its own new RichSeqInfo; nothing is shared between calls.
     */
    public RichSeqInfo createSeq( RichSequence seq ) {
        return new RichSeqInfo( seq );
    }
}
