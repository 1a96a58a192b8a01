/*
 * Recognizes files whose MIME type is text/biology-seq-embl and wraps each one in an
 * EMBLDataObject. initialize registers that MIME type with the loader's extension list, and
 * createMultiObject then builds one object for each matched primary file.
 */
package org.taldavik.modules.seqfiles.embl;

import java.io.IOException;

import org.openide.filesystems.FileObject;
import org.openide.loaders.DataObjectExistsException;
import org.openide.loaders.MultiDataObject;
import org.openide.loaders.UniFileLoader;
import org.openide.util.NbBundle;

public class EMBLDataLoader extends UniFileLoader {
    private static final long serialVersionUID = 200703130813000L;

    public EMBLDataLoader() {
        super("org.taldavik.modules.seqfiles.embl.EMBLDataObject");
    }

    public String getMimeType() {
        return "text/biology-seq-embl";
    }

    /**
     * Lets a subclass name another representation class while keeping the MIME type and action
     * set-up.
     */
    protected EMBLDataLoader(String representationClass) {
        super(representationClass);
    }

    protected String defaultDisplayName() {
        return NbBundle.getBundle(EMBLDataLoader.class).getString("LBL_EMBLloaderName");
    }

    @Override
    protected void initialize() {
        super.initialize();
        getExtensions().addMimeType (getMimeType());
    }

    /**
     * Layer folder from which the context actions for these files are read.
     */
    protected String actionsContext() {
        return "Loaders/text/biology-seq-embl/Actions";
    }

    protected MultiDataObject createMultiObject(FileObject primaryFile)
            throws DataObjectExistsException, IOException {
        return new EMBLDataObject(primaryFile, this);
    }
}
