package org.taldavik.modules.seqfiles.insd;

import org.openide.loaders.UniFileLoader;
import org.openide.util.NbBundle;

/**
 * Loader for INSD XML sequence files; each file it claims becomes an INSDDataObject.
 */
public class INSDDataLoader extends UniFileLoader {
   
    /** Generated serial version UID. */
    private static final long serialVersionUID = 200703280234000L;
    
    /** Creates a new instance of INSDDataLoader */
    public INSDDataLoader() {
        // Must be the fully qualified name of INSDDataObject, the class that createMultiObject
        // returns.
        super("org.taldavik.modules.seqfiles.insd.INSDDataObject" ); //NOI18N
    }
    
    public String getMimeType( ) {
        return "text/xml-biology-seq-insd"; //NOI18N
    }
    
    /** Creates a new instance of INSDDataLoader */
    protected INSDDataLoader( String representationClass ) {
        super( representationClass );
    }
    
    /** Gets the display name of this loader.
     *
     * <DIV>Overrides superclass method.</DIV>
     *
     */
    @Override
    protected String defaultDisplayName( ) {
        return NbBundle.getBundle( INSDDataLoader.class
                ).getString( "LBL_INSDloaderName" );
    }
    
    /** Initialize this loader.
     *
     * <DIV>Overrides superclass method.</DIV>
     *
     */
    @Override
    protected void initialize( ) {
        super.initialize( );
        // Adds the INSD MIME type to the extension list so files of that type are claimed by this
        // loader.
        this.getExtensions( ).addMimeType( getMimeType( ) );
    }
    
    /** Gets the context path for this loader's actions.
     * The default implementation returns &quot;Loaders/type/Actions&quot;,
     * where <var>type</var> is the value from {@link #getRepresentationClass}.
     *
     * <DIV>Overrides superclass method.</DIV>
     *
     */
    @Override
    protected String actionsContext( ) {
        // Copy of the MIME type from getMimeType; change both strings together.
        return "Loaders/text/xml-biology-seq-insd/Actions"; //NOI18N
    }
    
    @Override
    protected org.openide.loaders.MultiDataObject createMultiObject(
            org.openide.filesystems.FileObject primaryFile ) throws
            org.openide.loaders.DataObjectExistsException, java.io.IOException
    {
        // Each claimed primary file gets its own data object, bound to this loader.
        return new INSDDataObject( primaryFile, this );
    }
    
}
