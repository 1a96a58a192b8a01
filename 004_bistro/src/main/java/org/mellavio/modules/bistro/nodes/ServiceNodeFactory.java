/*
 * Creates the nodes of the service tree. These are service leaves from data objects whose instance
 * is a BioService, folder nodes whose children come from ServiceNodeChildren, and fixed Error and
 * Wait leaves with localized names and bundled icons. DEFAULT_NODE_FACTORY is the shared instance
 * used by ServiceNodeChildren.
 */
package org.mellavio.modules.bistro.nodes;

import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.mellavio.modules.bistro.services.BioService;
import org.openide.cookies.InstanceCookie;
import org.openide.loaders.DataFolder;
import org.openide.loaders.DataObject;
import org.openide.nodes.AbstractNode;
import org.openide.nodes.Children;
import org.openide.nodes.Node;
import org.openide.util.NbBundle;

public class ServiceNodeFactory {

    public static final ServiceNodeFactory DEFAULT_NODE_FACTORY =
            new ServiceNodeFactory();
    
    private static final Logger LOGGER = Logger.getLogger(ServiceNodeFactory.class.getName());

    
    public Node createServiceNode(DataObject obj) {
        InstanceCookie cookie = obj.getCookie(InstanceCookie.class);
        
        BioService bs;

        // The type is checked before instanceCreate, so an object holding something other than a
        // BioService is never instantiated. A cookie without the Of subtype is skipped as well.
        if (cookie instanceof InstanceCookie.Of && ((InstanceCookie.Of) cookie).instanceOf(BioService.class)) {

            try {
                    bs = (BioService) cookie.instanceCreate();

                   return new ServiceNode(bs, Children.LEAF );
            } catch (IOException ex) {
                 LOGGER.log(Level.INFO, "", ex);
           } catch (ClassNotFoundException ex) {
               LOGGER.log(Level.INFO, "", ex);
           }
       }
       
       // Reached both when the type check fails and after a logged creation failure, so every
       // failed case returns null.
       LOGGER.info("A bioservice node is missing");
       
       return null;

    }
  
    public Node createServiceNodeFolder(DataFolder dtf) {
       return new ServiceNodeFolder(dtf, new ServiceNodeChildren(dtf)  );
    }
    

    /**
     * @return A node that displays "Error" under an icon of an error.
     */
    public Node createErrorNode() {
        AbstractNode nod = new AbstractNode(Children.LEAF);
        nod.setName(NbBundle.getMessage(ServiceNodeFactory.class, "NOD_Error"));
        nod.setIconBaseWithExtension("org/mellavio/modules/bistro/resources/error.gif");

        return nod;
    }
    /**
     * @return A node that displays "Wait" under an image of an
     * hourglass
     */
    public Node createWaitNode() {
        AbstractNode nod = new AbstractNode(Children.LEAF);
        nod.setName(NbBundle.getMessage(ServiceNodeFactory.class, "NOD_Wait"));
        nod.setIconBaseWithExtension("org/mellavio/modules/bistro/resources/wait.gif");

        return nod;
    }
}
