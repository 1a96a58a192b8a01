package org.taldavik.modules.seqfiles.genpept;

import org.taldavik.modules.seqfiles.SequenceDataObject;
import org.openide.filesystems.FileObject;
import org.openide.loaders.DataObjectExistsException;
import org.openide.loaders.UniFileLoader;
import org.openide.util.HelpCtx;

/** Represents a Genpept data object.
 *
 */
public class GenpeptDataObject extends SequenceDataObject {

    /** generated Serialized Version UID */
    static final long serialVersionUID = 200703120332000L;



    /** transient flag so that the object is initialized only once */
    private transient boolean initialized;

    /** Creates a new GenpeptDataObject */
    public GenpeptDataObject(final FileObject pf, final UniFileLoader loader) throws DataObjectExistsException {
        super(pf, loader);
        init();
    }

    @Override
    protected void init(){
        // Lets super.init() run only once per instance even when init() is reached more than once.
        // The field has no initializer, so a true value set while the superclass constructor runs
        // is kept. Being transient, it starts false again after deserialization.
        if (!initialized) {
            // set the flag to true and do not initialize again
            initialized = true; 
            super.init();
        }
    }

    @Override
    public int getElementFormat() {
        // Fixed per class; the value does not depend on the file's contents.
        return 3;
    }

    @Override
    public int getSequenceFormat() {
        return 524288;
    }

    public HelpCtx getHelpCtx () {
        // No Genpept-specific help page.
        return HelpCtx.DEFAULT_HELP;
    }

}
