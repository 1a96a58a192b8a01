/*
 * Loader that recognizes files by the MIME type text/biology-seq-uniprot and creates a
 * UniProtDataObject for each one. Its actions come from the matching Loaders folder and its
 * display name from the bundle.
 */
package org.taldavik.modules.seqfiles.uniprot;

import java.io.IOException;

import org.openide.filesystems.FileObject;
import org.openide.loaders.DataObjectExistsException;
import org.openide.loaders.MultiDataObject;
import org.openide.loaders.UniFileLoader;
import org.openide.util.NbBundle;

public class UniProtDataLoader extends UniFileLoader {

    private static final long serialVersionUID = 200703150902000L;

    public UniProtDataLoader() {
        super("org.taldavik.modules.seqfiles.uniprot.UniProtDataObject"); //NOI18N
    }

    public String getMimeType() {
        return "text/biology-seq-uniprot";
    }

    protected UniProtDataLoader(String representationClassName) {
        super(representationClassName);
    }

    protected String defaultDisplayName() {
        return NbBundle.getBundle(UniProtDataLoader.class).getString("LBL_UniProtloaderName");
    }

    @Override
    protected void initialize() {
        super.initialize();
        // Adding the MIME type to the extension list, after the inherited setup, is what maps
        // files of that type to this loader; UniProtKit and UniProtTokenId use the same string.
        getExtensions().addMimeType(getMimeType());
    }

    protected String actionsContext() {
        return "Loaders/text/biology-seq-uniprot/Actions";
    }

    protected MultiDataObject createMultiObject(final FileObject primaryFile)
            throws DataObjectExistsException, IOException {
        
        // Each call yields a new data object for the given primary file, and the object's
        // constructor runs its init.
        return new UniProtDataObject(primaryFile, this);
    }
}
