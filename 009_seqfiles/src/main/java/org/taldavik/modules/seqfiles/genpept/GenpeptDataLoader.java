/*
 * Recognizes files of the text/biology-seq-genpept MIME type and wraps each one in a
 * GenpeptDataObject. initialize adds that MIME type to the loader's extension list,
 * createMultiObject builds the object for each matched primary file, and actionsContext names the
 * layer folder its actions are read from.
 */
package org.taldavik.modules.seqfiles.genpept;

import java.io.IOException;

import org.openide.filesystems.FileObject;
import org.openide.loaders.DataObjectExistsException;
import org.openide.loaders.MultiDataObject;
import org.openide.loaders.UniFileLoader;
import org.openide.util.NbBundle;

/** Data loader which recognizes Genpept data objects.
 * 
 */
public class GenpeptDataLoader extends UniFileLoader {
    private static final long serialVersionUID =200703120333000L;

    /** Create a new loader. */
    public GenpeptDataLoader () {
        super (GenpeptDataObject.class.getName ());
    }

 /*** Returns baseMimeType
 * @return baseMimeType as constant
 */
 public String getMimeType() {
       // The same MIME string is used by the editor kit and by the token language, so they stay
       // tied to the files this loader recognizes.
       return "text/biology-seq-genpept";
 }

    /** Create a new loader for a specific class. */
    protected GenpeptDataLoader (final String representationClass) {
        super (representationClass);
    }

    protected String defaultDisplayName () {
        return NbBundle.getBundle(GenpeptDataLoader.class).getString("LBL_GPloaderName");
    }

    @Override
    protected void initialize () {
        super.initialize ();
        getExtensions ().addMimeType (getMimeType ());
    }

    protected String actionsContext () {
        return "Loaders/text/biology-seq-genpept/Actions";
    }


    protected MultiDataObject createMultiObject (final FileObject primaryFile) throws DataObjectExistsException, IOException {
        return new GenpeptDataObject (primaryFile, this);
    }

}
