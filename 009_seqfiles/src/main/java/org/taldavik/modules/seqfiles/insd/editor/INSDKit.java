package org.taldavik.modules.seqfiles.insd.editor;

import org.taldavik.modules.seqfiles.editor.SeqKit;

/**
 * Editor kit implementation for INSD XML content type.
 */
public class INSDKit extends SeqKit {

    /**
     * A fixed value keeps serialized kits readable across builds.
     */
    private static final long serialVersionUID = 200809110122001L;

    public INSDKit() {
        // Must equal the MIME type used by the loader.
        super("text/xml-biology-seq-insd");
    }

}
