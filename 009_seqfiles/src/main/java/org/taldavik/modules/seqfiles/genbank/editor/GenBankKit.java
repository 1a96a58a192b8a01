package org.taldavik.modules.seqfiles.genbank.editor;

import org.taldavik.modules.seqfiles.editor.SeqKit;

/**
 * Editor kit implementation for GenBank content type.
 */
public class GenBankKit extends SeqKit {

    private static final long serialVersionUID = 200809110122001L;

    /**
     * The MIME type passed here has to match the one returned by GenBankTokenId's language
     * hierarchy, so that this kit and the lexer are bound to the same content type.
     */
    public GenBankKit() {
        super("text/biology-seq-genbank");
    }
}
