package org.mellavio.modules.bistro.services;

import java.io.IOException;

import org.openide.cookies.InstanceCookie;
import org.openide.loaders.DataFolder;
import org.openide.loaders.FolderInstance;

/**
 * Adapts a Bistro data folder to the <code>FolderInstance</code>
 * abstract class.
 * <p>
 * DEvelopers: 
 * If you are modifying this code in anyway just keep in mind that the
 * contract for insertion and deletion of beans should be preserved
 * 
 */
class ServiceFolder extends FolderInstance {
    private boolean inCreation = false;
    /**
    * Create instance
    */
    public ServiceFolder(DataFolder folder) {
        // Building the folder instantiates every declared service, and each registers itself
        // through its constructor.
        super(folder);
        inCreation = true;
        recreate();
        inCreation = false;
    }

    /**
     * Services are created for their registration side effect; the folder's own instance is always
     * null.
     */
    @Override
    protected Object createInstance(InstanceCookie[] cookies)
    throws IOException, ClassNotFoundException {
        // instantiate every BioService declared in the folder
        for (int i = 0; i < cookies.length; i++) {
            if ((cookies[i] instanceof InstanceCookie.Of) &&
            ((InstanceCookie.Of)cookies[i]).instanceOf(BioService.class)) {
            cookies[i].instanceCreate();
            int x = 0;
            }
        }
    return null;
}


/**
* Creates a nested ServiceFolder for a subfolder.
*/
protected InstanceCookie acceptFolder(DataFolder df) {
    // Subfolders are processed recursively, so services in nested folders are created too.
    return new ServiceFolder(df);
}

}
