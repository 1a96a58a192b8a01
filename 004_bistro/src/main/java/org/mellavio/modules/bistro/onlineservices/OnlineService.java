/*
 * Base for online services that only fixes their node icon to the online2.png resource; everything
 * else comes from AbstractBioService.
 */
package org.mellavio.modules.bistro.onlineservices;

import org.mellavio.modules.bistro.services.AbstractBioService;

/**
 *
 * Interface for Online bioservices
 */
public abstract class OnlineService extends AbstractBioService {
    @Override
    public String getIconBase() {
        return "org/mellavio/modules/bistro/resources/online2.png";
    }
}
