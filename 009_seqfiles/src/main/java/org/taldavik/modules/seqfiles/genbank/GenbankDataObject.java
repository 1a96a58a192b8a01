/*
 * Represents one Genbank file, returning fixed element and sequence format codes and guarding the
 * SequenceDataObject set-up with a flag.
 */
package org.taldavik.modules.seqfiles.genbank;

import org.taldavik.modules.seqfiles.SequenceDataObject;
import org.openide.filesystems.FileObject;
import org.openide.loaders.DataObjectExistsException;
import org.openide.loaders.UniFileLoader;
import org.openide.util.HelpCtx;

public class GenbankDataObject extends SequenceDataObject {
    static final long serialVersionUID = 200506280629000L;
    
    /**
     * This field is not serialized, so a deserialized instance starts with it false.
     */
    private transient boolean initialized;

    public GenbankDataObject(FileObject pf, UniFileLoader loader)
            throws DataObjectExistsException {
        super(pf, loader);
        init();
    }

    /**
     * Runs the superclass set-up only once.
     */
    @Override
    protected void init() {
        // The field has no initializer, so a value set while the superclass constructor ran is
        // kept.
        if(!initialized) {
	    initialized = true;
            super.init();
        }
    }

    @Override
    public int getElementFormat() {
        // Returns 1 here where the EMBL object returns 2, while the sequence code is the same for
        // both.
        return 1;
    }

    @Override
    public int getSequenceFormat() {
        return 131072;
    }

    public HelpCtx getHelpCtx() {
        return HelpCtx.DEFAULT_HELP;
    }
}
