/*
 * Builds the single top node of the service tree. The node wraps the BioServiceRoot service found
 * through the registry in the default lookup, and its children are listed from the BioServices
 * folder of the configuration file system. getInstance creates it on first call under the class
 * lock and returns the same node afterwards.
 */
package org.mellavio.modules.bistro.nodes;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.mellavio.modules.bistro.services.BioService;
import org.mellavio.modules.bistro.services.BioServiceRegistry;
import org.mellavio.modules.bistro.services.BioServiceRoot;
import org.openide.filesystems.FileObject;
import org.openide.filesystems.FileUtil;
import org.openide.loaders.DataFolder;
import org.openide.nodes.Children;
import org.openide.util.Lookup;

/**
 *
 * Node for the Root BioService
 */
public class RootServiceNode extends ServiceNode {
    private static final Logger LOGGER = Logger.getLogger(RootServiceNode.class.getName());
    
    private static RootServiceNode rootNode = null;

    /**
     * Synchronized so that concurrent first calls build only one node. A missing BioServices
     * folder throws before rootNode is assigned, so rootNode stays null and a later call tries
     * again.
     */
    public synchronized static RootServiceNode getInstance() {
        if (rootNode == null) {

            BioServiceRegistry registry = Lookup.getDefault().lookup(BioServiceRegistry.class);

            DataFolder obj = findBioServiceRootFolder();

            rootNode = new RootServiceNode(
                    registry.findService(BioServiceRoot.class.getName()),
                    new ServiceNodeChildren(obj));
        }
        return rootNode;
    }

    private static DataFolder findBioServiceRootFolder() {
       FileObject fo =  FileUtil.getConfigFile("BioServices");
       // The exception is logged before it is thrown, so the missing folder is recorded even when
       // a caller catches it.
       if ( fo == null ) {
           IllegalStateException ex = new IllegalStateException();
            LOGGER.log(Level.WARNING, "BioServices folder not found in layer", ex);
           throw ex;
       }
       DataFolder df = DataFolder.findFolder(fo);
       return df;
    }

    private RootServiceNode(BioService service, Children ch) {
        super(service, ch);
    }

    @Override
    public boolean canRename() {
        return false;
    }
}
