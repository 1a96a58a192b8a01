/*
 * Editor kit for EMBL files, which only hands the EMBL MIME type to SeqKit.
 */
package org.taldavik.modules.seqfiles.embl.editor;

import org.taldavik.modules.seqfiles.editor.SeqKit;

public class EMBLKit extends SeqKit {

    private static final long serialVersionUID = 200809110122001L;

    public EMBLKit() {
        super("text/biology-seq-embl");
    }
}
