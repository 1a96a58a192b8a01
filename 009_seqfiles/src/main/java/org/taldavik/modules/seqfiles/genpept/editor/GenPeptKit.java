/*
 * Specializes SeqKit for the text/biology-seq-genpept MIME type, adding no behavior of its own.
 */
package org.taldavik.modules.seqfiles.genpept.editor;

import org.taldavik.modules.seqfiles.editor.SeqKit;

public class GenPeptKit extends SeqKit {

    private static final long serialVersionUID =200809110122001L;

    public GenPeptKit() {
        super("text/biology-seq-genpept");
    }

}
