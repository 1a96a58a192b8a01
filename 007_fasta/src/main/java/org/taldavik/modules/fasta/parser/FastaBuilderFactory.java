package org.taldavik.modules.fasta.parser;

import org.mellavio.modules.seqformat.parser.BuilderFactory;
import org.mellavio.modules.seqformat.parser.DocModelBuilder;
import org.openide.text.CloneableEditorSupport;

/**
 * Gives a new model builder on the FASTA editor for each parse.
 */
public class FastaBuilderFactory implements BuilderFactory {

    private final CloneableEditorSupport editorSupport;

    public FastaBuilderFactory(CloneableEditorSupport es) {
        this.editorSupport = es;
    }

    /**
     * Each parse gets its own builder, so builders hold no state across parses; all of them share
     * the one editor support.
     */
    public DocModelBuilder createBuilder() {
        return new DocModelBuilder(editorSupport);
    }
}
