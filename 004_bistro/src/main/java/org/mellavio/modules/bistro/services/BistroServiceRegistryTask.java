package org.mellavio.modules.bistro.services;

import org.openide.util.Lookup;

/**
 * For use in the startup hook - this should allow us to start times 
 * lazyily instead of hitting the VM right in the begining
 * Do not over do this one
 * 
 */
public class BistroServiceRegistryTask implements Runnable{

    /**
     * Assumes the default lookup provides this package's registry implementation; any other
     * implementation makes the cast fail.
     */
    public void run() {
        // obtain the registry from the default lookup
         BioServiceRegistry registry = 
                (BioServiceRegistry) (Lookup.getDefault()).lookup(BioServiceRegistry.class);
       ((BistroServiceRegistry)registry).initRootFolder();
        
    }

}
