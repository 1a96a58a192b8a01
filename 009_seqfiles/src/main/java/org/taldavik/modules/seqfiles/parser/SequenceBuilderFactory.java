package org.taldavik.modules.seqfiles.parser;

import org.mellavio.modules.seqformat.parser.BuilderFactory;
import org.mellavio.modules.seqformat.parser.DocModelBuilder;
import org.openide.text.CloneableEditorSupport;

/**
 * Implementation of a factory for creating SequenceModelBuilder
 * instances while runtime parsing for each use of the parser.
 */
public class SequenceBuilderFactory implements BuilderFactory {
    //
    // Fields.
    //
    private CloneableEditorSupport editorSupport;
    
    /**
     * Creates a new builder factory for an editor support.
     */
    public SequenceBuilderFactory( CloneableEditorSupport editorSupport ) {
        this.editorSupport = editorSupport;
    }
    
    /**
     * @return a new instance of the factory builders.
     */
    public DocModelBuilder createBuilder( ) {
        // Each parse gets a new builder, and all builders from this factory share the same editor
        // support.
        return new SequenceModelBuilder( this.editorSupport );
    }
    
}
