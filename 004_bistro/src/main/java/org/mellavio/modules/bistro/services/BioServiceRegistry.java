package org.mellavio.modules.bistro.services;

import org.openide.util.Lookup;

/**
 * Bistro Counterpart of MellaVio ActivityRegistry. Responsible for binding
 * together non-RIP Artificial Intelligence Entities like Bistro Services
 * and Bootstrap Tools into a dynamic aworeness of the system around us.
 * 
 * <p>
 * <i> By default this is a synchronized lookup. As soon as a module registers
 * services the Bistro ECO system becomes aware of these services and informs
 * existing Services and also incorporates this in the Bistro appplication UI.
 * </i>
 * <p>
 * 
 */
public interface BioServiceRegistry {

    /**
     * Used across Bistro to get the current state of the ECO system.
     * Usually used as a extension of NetBeans generic ECO. Use the
     * default Netbeans Lookup to get or register Global Services 
     * (which are common to NetBeans and Bistro). Use the Bistro Registry to 
     * find the state of a service that is Bistro Specific. Note that the
     * state of the Service is synchronized to make Modifications and read
     * consistent  - this it to maintain integrity with the cross reference
     * table() that is also updated in parallel
     *
     * @return the Lookup holding the registered services
     */
    public Lookup getBistroLookup();

    /**
     * Used to get Service objects specifying a class
     * Find a service given a activity class
     * @param className - The name of the service
     * @return The BioService requested
     */
    BioService findService(String className);

    /**
     * Find a service by a uniwue ID
     * @param id - The unique ID 
     * @return The BioService requested
     */
    public BioService findServicebyID(String id);

    /**
     * Register a service
     * 
     * @param service - the service to register
     */
    public void register(BioService service);
    
    /**
     * unregister a service
     * @param service to unregister
     */ 
    public void unregister(BioService service);
}
