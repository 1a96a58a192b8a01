/*
 * Loader that claims files of MIME type text/biology-seq-raw and wraps each in a RawDataObject.
 * Its display name comes from the module's resource bundle, and its context actions come from the
 * Loaders/text/biology-seq-raw/Actions folder.
 */
package org.mellavio.modules.biocore.seqfiles.raw;

import java.io.IOException;

import org.openide.filesystems.FileObject;
import org.openide.loaders.DataObjectExistsException;
import org.openide.loaders.MultiDataObject;
import org.openide.loaders.UniFileLoader;
import org.openide.util.NbBundle;

public class RawDataLoader extends UniFileLoader {
    
    private static final long serialVersionUID = 1L;

    public RawDataLoader() {
        // The class name passed up tells the framework which data object type this loader
        // produces; createMultiObject below creates that type.
        super("org.mellavio.modules.biocore.seqfiles.raw.RawDataObject");
    }

    @Override
    protected String defaultDisplayName() {
        return NbBundle.getMessage(RawDataLoader.class, "LBL_loaderName");
    }

    @Override
    protected void initialize() {
        super.initialize();
        getExtensions().addMimeType("text/biology-seq-raw");
    }

    @Override
    protected String actionsContext() {
        return "Loaders/text/biology-seq-raw/Actions";
    }
    
    @Override
    protected MultiDataObject createMultiObject(FileObject primaryFile) throws DataObjectExistsException, IOException {
        return new RawDataObject(primaryFile, this);
    }

}
