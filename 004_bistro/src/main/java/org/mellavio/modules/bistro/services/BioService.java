package org.mellavio.modules.bistro.services;

import javax.swing.event.ChangeListener;

import org.mellavio.modules.bistro.task.ActivityTask;
import org.openide.nodes.Node;

/**
 * Interface used across the Bistro API to generically represent
 * a Service that that actually does some work (as an activity or a block
 * of activities). All BioServices must implement this 
 * interface.
 * Every BioService is also a BioBean and thus must satisfy MellaVio 
 * requriments. (See MellaVio documentation for these requirements)
 * 
 */
public interface BioService {

    /**
     * Gets a unique ID for the service
     * @return The uinque string for the service
     */
    String getID();
    
    /**
     * Gets the name of BioService
     * Its nicename that can be used in the Service Explorer etc.
     * @return A human friendly name for the service
     */
    String getName();

    /**
     * Gets the descroption of BioService
     * @return A human readable desceription for the 
     * service
     */
    String getDescription();

    /**
     * Gets the icon for the BioService
     * Implement to provide a meaninful icon for this service
     * @return A string representing the icon resource
     */
    String getIconBase();

    /**
     * Gets as Activity Task representing the BioService's underlying 
     * processing
     * @return A sucess token indicating the result of execution
     */
    ActivityTask execute();

    /**
     * Add a ChangeListener to this Service.
     * This listener will be notified of any changes
     * in the underlying ConfigurationBean for the service.
     * 
     * @param listener
     */
    void addChangeListener(ChangeListener listener);

     /**
     * Remove a ChangeListener from this Service.  
     * This listener will no longer be notified of any changes
     * in the underlying ConfigurationBean for the service.
     * 
     * @param listener
     */
    void removeChangeListener(ChangeListener listener);

    /**
     * Get the property set(s) of the associated property(ies)
     * @return The Beans property(ies) used in configuring the 
     * underlying activity. Edited in the property editor window
     */
    Node.PropertySet[] getPropertySets();
}
