/*
 * Editor kit that runs the shared SeqKit behavior for text/biology-seq-uniprot, the MIME type the
 * loader and lexer also use.
 */
package org.taldavik.modules.seqfiles.uniprot.editor;

import org.taldavik.modules.seqfiles.editor.SeqKit;

public class UniProtKit extends SeqKit {
    
    private static final long serialVersionUID = 200809110122001L;
    
    public UniProtKit() {
        super("text/biology-seq-uniprot");
    }
    
}
