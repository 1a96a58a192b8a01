/*
 * Supplies the child nodes of a service tree node from one DataObject. When the node is expanded,
 * addNotify lists the keys: the children of a folder, or otherwise the object itself. removeNotify
 * clears them again. createNodes turns each folder key into a folder node, with an optional
 * iconBase attribute, and each other key into a service node; both come from the default factory.
 */
package org.mellavio.modules.bistro.nodes;

import java.util.Collections;
import java.util.LinkedList;
import java.util.logging.Logger;

import org.openide.filesystems.FileObject;
import org.openide.loaders.DataFolder;
import org.openide.loaders.DataObject;
import org.openide.nodes.AbstractNode;
import org.openide.nodes.Children;
import org.openide.nodes.Node;

class ServiceNodeChildren <T> extends Children.Keys<DataObject> {
    private static final Logger LOGGER = Logger.getLogger(ServiceNodeChildren.class.getName());

    private final DataObject dto;
    
   private boolean initialized;
     

    public ServiceNodeChildren(DataObject dto) {

        this.dto = dto;
    }
    @Override
    protected void addNotify() {
        refreshKeys();
        initialized = true;
    }

    @Override
    protected void removeNotify() {
        // An empty key set releases the child nodes while the parent is collapsed; the next
        // addNotify reads the folder again.
        setKeys(Collections.<DataObject>emptySet());
        initialized = false;
    }  

    
    void refreshKeys() {

            LinkedList<DataObject> keys = new LinkedList<DataObject>();
            
            if ( dto instanceof DataFolder ) {
               DataFolder dtf = (DataFolder) dto;
               for (DataObject obj : dtf.getChildren() ) {
                   keys.add(obj);
               }          
            } else {
               keys.add(dto);
            }
            setKeys(keys);
    }

    @Override
    protected Node[] createNodes(DataObject key) {
        Node n = null;

            if ( key instanceof DataFolder  ) {
               FileObject fo = ((DataFolder) key).getPrimaryFile();

               Object icon = fo.getAttribute("iconBase");

                n = ServiceNodeFactory.DEFAULT_NODE_FACTORY.
                                createServiceNodeFolder(
                                (DataFolder) key);
                // The attribute is applied only when it is a String resource path. For example,
                // iconBase set to a .png path replaces the folder.gif icon that ServiceNodeFolder
                // set.
                if ( icon != null &&
                        icon instanceof String &&
                        n instanceof AbstractNode ) {
                    ((AbstractNode) n).setIconBaseWithExtension((String) icon);
                }
            } else {
               n = ServiceNodeFactory.DEFAULT_NODE_FACTORY.
                       createServiceNode(
                            key);              
            }


        if (n != null) {
            return new Node[] {n};
        } else {
            LOGGER.info("A bioservice node is missing");
            return null;
        }
    }
}
