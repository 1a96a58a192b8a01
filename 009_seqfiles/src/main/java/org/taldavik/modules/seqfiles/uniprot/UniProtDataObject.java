/*
 * Data object for a UniProt file: it reports element format 4 and a fixed sequence format to the
 * shared SequenceDataObject logic, and it guards init so that it runs only once.
 */
package org.taldavik.modules.seqfiles.uniprot;

import org.taldavik.modules.seqfiles.SequenceDataObject;
import org.openide.filesystems.FileObject;
import org.openide.loaders.DataObjectExistsException;
import org.openide.loaders.UniFileLoader;
import org.openide.util.HelpCtx;

public class UniProtDataObject extends SequenceDataObject {
    
    static final long serialVersionUID =20070315200904000L;
    
    /**
     * Not serialized, so it reads false after deserialization.
     */
    private transient boolean initialized;
    
    public UniProtDataObject(final FileObject pf, final UniFileLoader loader) 
            throws DataObjectExistsException {
        
        super(pf, loader);
        init();
    }

    @Override
    protected void init() {
        // Repeat calls do nothing, so super.init runs at most once per instance.
        if (!initialized) {
            initialized = true;
            super.init();
        }
    }

    @Override
    public int getElementFormat() {
        // SequenceElement.print writes the UniProt format when a provider hands it 4.
        return 4;
    }        

    @Override
    public int getSequenceFormat() {
        return 524288;
    }        

    @Override
    public HelpCtx getHelpCtx() {
        return HelpCtx.DEFAULT_HELP;
    }
}
