/*
 * Base for local services that only fixes their node icon to the local2.png resource; everything
 * else comes from AbstractBioService.
 */
package org.mellavio.modules.bistro.localservices;

import org.mellavio.modules.bistro.services.AbstractBioService;

/**
 *
 * Interface for Local bioservices
 */
public abstract class LocalService extends AbstractBioService {
    @Override
    public String getIconBase() {
        return "org/mellavio/modules/bistro/resources/local2.png";
    }
}
