/*
 * Shows one BioService as a tree node that cannot be renamed, cut, copied or destroyed. setService
 * registers the node as a weak change listener on the service and then fires one change itself. As
 * a result, the icon, display name and name are copied from the service at once and again on every
 * later service change. Property sets are taken from the service on first request and cached.
 */
package org.mellavio.modules.bistro.nodes;

import java.util.logging.Logger;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import org.mellavio.modules.bistro.services.BioService;
import org.openide.nodes.AbstractNode;
import org.openide.nodes.Children;
import org.openide.nodes.Node;
import org.openide.util.WeakListeners;

public class ServiceNode extends AbstractNode  implements ChangeListener {
    private static final Logger LOGGER = Logger.getLogger(ServiceNode.class.getName());

    private BioService service = null;

    private Node.PropertySet[] propertySets;

    public ServiceNode(BioService service, Children ch) {
        super(ch);
        // Folder nodes pass null here, which skips listener setup and leaves the name and icon for
        // the subclass to set.
        if (service != null) {
            setService(service);
            setShortDescription(service.getDescription());
        }
    }

    @Override
    public boolean canRename() {
        return false;
    }

    @Override
     public boolean canCut(){
        return false;
     }

    @Override
     public boolean canCopy(){
        return false;
     }


   @Override
    public boolean canDestroy() {
        return false;
    }
    @Override
    public void stateChanged(ChangeEvent e) {
        processService();
    }
    protected void processService() {
        setIconBaseWithExtension(  service.getIconBase() );
        setDisplayName( service.getName() );
        setName( service.getID() );
    }
    protected void setService(BioService service) {
        this.service = service;

        // The weak wrapper keeps the service's listener list from holding this node in memory.
        service.addChangeListener(
                (ChangeListener)
                WeakListeners.
                create(ChangeListener.class, this, service));
        
        stateChanged(new ChangeEvent(service));
    }

    @Override
    public Node.PropertySet[] getPropertySets() {
        // Cached on first use, so a service set later through setService does not change the
        // returned sets.
        if (propertySets == null) {
            propertySets = createPropertySets();
        }
        return propertySets;
    }
    protected PropertySet[] createPropertySets() {
        if (service != null) {
            return service.getPropertySets();
        } else {
            return new PropertySet[0];
        }
    }
}
