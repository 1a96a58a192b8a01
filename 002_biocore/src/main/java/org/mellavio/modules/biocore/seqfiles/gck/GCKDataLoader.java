/*
 * Declares the loader for files of the application/biology-seq-gck MIME type. It wraps each such
 * file in a GCKDataObject, whose class name is passed to the superclass constructor. Actions for
 * these files are read from the matching Loaders folder, and the display name comes from the
 * LBL_loaderName bundle key.
 */
package org.mellavio.modules.biocore.seqfiles.gck;

import java.io.IOException;

import org.openide.filesystems.FileObject;
import org.openide.loaders.DataObjectExistsException;
import org.openide.loaders.MultiDataObject;
import org.openide.loaders.UniFileLoader;
import org.openide.util.NbBundle;

public class GCKDataLoader extends UniFileLoader {

    private static final long serialVersionUID = 1L;

    public GCKDataLoader() {
        super("org.mellavio.modules.biocore.seqfiles.gck.GCKDataObject");
    }

    @Override
    protected String defaultDisplayName() {
        return NbBundle.getMessage(GCKDataLoader.class, "LBL_loaderName");
    }

    @Override
    protected void initialize() {
        super.initialize();
        getExtensions().addMimeType("application/biology-seq-gck");
    }

    @Override
    protected String actionsContext() {
        return "Loaders/application/biology-seq-gck/Actions";
    }

    @Override
    protected MultiDataObject createMultiObject(final FileObject primaryFile)
            throws DataObjectExistsException, IOException {
        return new GCKDataObject(primaryFile, this);
    }
}
