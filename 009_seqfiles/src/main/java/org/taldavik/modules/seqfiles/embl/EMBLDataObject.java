/*
 * Represents one EMBL file, returning fixed element and sequence format codes and running the
 * SequenceDataObject set-up once per instance.
 */
package org.taldavik.modules.seqfiles.embl;

import org.taldavik.modules.seqfiles.SequenceDataObject;
import org.openide.filesystems.FileObject;
import org.openide.loaders.DataObjectExistsException;
import org.openide.loaders.UniFileLoader;
import org.openide.nodes.CookieSet;
import org.openide.util.HelpCtx;

public class EMBLDataObject extends SequenceDataObject
        implements CookieSet.Factory {
    static final long serialVersionUID = 2007031820818000L;

    /**
     * This field is not serialized, so a deserialized instance starts with it false.
     */
    private transient boolean initialized;

    public EMBLDataObject(FileObject pf, UniFileLoader loader)
            throws DataObjectExistsException {
        super(pf, loader);
        init();
    }

    @Override
    protected void init() {
        // The field has no initializer, so if init already ran during the superclass constructor
        // the flag stays true and the constructor's own call does nothing.
        if(!initialized) {
	    initialized = true;
            super.init();
        }
    }

    @Override
    public int getElementFormat() {
        return 2;
    }

    @Override
    public int getSequenceFormat() {
        return 131072;
    }

    public HelpCtx getHelpCtx() {
        return HelpCtx.DEFAULT_HELP;
    }
}
