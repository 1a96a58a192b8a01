package org.taldavik.modules.seqfiles.insd;

import org.taldavik.modules.seqfiles.SequenceDataObject;
import org.taldavik.modules.seqfiles.model.ElementFormat;
import org.openide.util.HelpCtx;

public class INSDDataObject extends SequenceDataObject
{
    /** Generated serial version UID. */
    static final long serialVersionUID = 200703280235000L;
    
    /**
     * Keep this field without an initializer: an explicit false would run after the superclass
     * constructor and reset a flag set by an earlier init() call. Being transient, it is false
     * again after deserialization.
     */
    private transient boolean initialized;
    
    public INSDDataObject( org.openide.filesystems.FileObject primaryFile
            , org.openide.loaders.UniFileLoader uloader )
            throws org.openide.loaders.DataObjectExistsException {
        super( primaryFile, uloader );
        // has to be called after construction, so all inherited fields are set
        // (super class has prepared them all for us).
        init( );
    }
    
    @Override
    protected void init( ) {
        // Makes super.init run at most once per instance, whichever caller reaches it first.
        if ( !initialized ) {
            initialized = true;
            super.init( );
        }
    }
    /**
     * @return the element format of INSD files
     */
    @Override
    public int getElementFormat()
    {
        return ElementFormat.INSD;
    }
    
    @Override
    public int getSequenceFormat( ) {
        return 131072;
    }
    /**
     * @return the help context for biodocuments.
     */
    public HelpCtx getHelpCtx()
    {
        return HelpCtx.DEFAULT_HELP;
    }
}
