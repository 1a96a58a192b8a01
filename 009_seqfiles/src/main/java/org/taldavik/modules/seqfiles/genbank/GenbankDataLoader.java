/*
 * Recognizes files whose MIME type is text/biology-seq-genbank and wraps each one in a
 * GenbankDataObject. initialize registers that MIME type with the loader's extension list, and
 * createMultiObject then builds one object for each matched primary file.
 */
package org.taldavik.modules.seqfiles.genbank;

import java.io.IOException;

import org.openide.filesystems.FileObject;
import org.openide.loaders.DataObjectExistsException;
import org.openide.loaders.MultiDataObject;
import org.openide.loaders.UniFileLoader;
import org.openide.util.NbBundle;

public class GenbankDataLoader extends UniFileLoader {
    private static final long serialVersionUID = 200506251110000L;

    public GenbankDataLoader() {
        super("org.taldavik.modules.seqfiles.genbank.GenbankDataObject");
    }

    public String getMimeType() {
        return "text/biology-seq-genbank";
    }

    /**
     * Lets a subclass supply another representation class while keeping the MIME type and action
     * set-up.
     */
    protected GenbankDataLoader(String representationClass) {
        super(representationClass);
    }

    protected String defaultDisplayName() {
        return NbBundle.getBundle(GenbankDataLoader.class).getString("LBL_GenbankloaderName");
    }

    @Override
    protected void initialize() {
        super.initialize();
        getExtensions().addMimeType (getMimeType());
    }

    /**
     * Layer folder from which the context actions for Genbank files are read.
     */
    protected String actionsContext() {
        return "Loaders/text/biology-seq-genbank/Actions";
    }

    protected MultiDataObject createMultiObject(FileObject primaryFile)
            throws DataObjectExistsException, IOException {
        return new GenbankDataObject(primaryFile, this);
    }
}
