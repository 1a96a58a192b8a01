package org.mellavio.modules.bistro.restservices;

import org.mellavio.modules.bistro.services.AbstractBioService;

/**
 * Generic Superclass for REST Services
 * 
 * 
 */
public abstract class RestService extends AbstractBioService {
     /**
     * return String path for the icon resource
     */
    public String getIconBase() {
        // The path is resolved as a classpath resource and replaces the default icon for every
        // REST service subclass.
        return "org/mellavio/modules/bistro/resources/rest2.png";
    }

}
