/*
 * Placeholder root of the service hierarchy, held as one lazily built instance that registers
 * itself with the registry under the id "root". Name, description and icon come from its resource
 * bundle. It ignores listeners, offers no properties, and execute returns a new ActivityTask with
 * nothing wired to it.
 */
package org.mellavio.modules.bistro.services;

import java.util.logging.Logger;

import javax.swing.event.ChangeListener;

import org.mellavio.modules.bistro.task.ActivityTask;
import org.openide.nodes.Node;
import org.openide.util.Lookup;
import org.openide.util.NbBundle;

/**
 * Bistro BioServiceRoot
 * All services are eventually part of this hierarchy.
 * <p>
 * This class is NOT thread safe. It expects to be run mainly by the Swing 
 * Event Thread.
 * 
 */
public class BioServiceRoot implements BioService {
    private static final Logger LOGGER = 
            Logger.getLogger(BioServiceRoot.class.getName());
    
    /**
     * Set only by getDefault, since the constructor is private.
     */
    static private BioService rootservice;
    
    static public BioService getDefault(){
        if (rootservice == null){
            rootservice = new BioServiceRoot();
        }
        return rootservice;
    }
    
    private BioServiceRoot(){
        // register ourselves automatically
        BioServiceRegistry registry = 
                (BioServiceRegistry) (Lookup.getDefault()).lookup(BioServiceRegistry.class);
        // The first getDefault call therefore needs a BioServiceRegistry already in the default
        // Lookup.
        registry.register(this);
        
    }
    
    @Override
    public String getID() {
        return "root";
    }

    @Override
    public String getName() {
        return NbBundle.getMessage(BioServiceRoot.class, "LBL_root");
    }

    @Override
    public String getDescription() {
        return NbBundle.getMessage(BioServiceRoot.class, "DES_root");
    }

    
    @Override
    public void addChangeListener(ChangeListener listener) {
        //do nothing
    }

    @Override
    public void removeChangeListener(ChangeListener listener) {
        // do nothing
    }

    @Override
    public String getIconBase() {
        // The icon path is read from the bundle key, not hard-coded.
        return NbBundle.getMessage(BioServiceRoot.class, "ICO_root");
    }

    @Override
    public ActivityTask execute() {
        return (new ActivityTask());
    }

    @Override
    public Node.PropertySet[] getPropertySets() {
        // An empty array, not null, so callers can iterate without checking.
        return new Node.PropertySet[0];
    }

}
