package org.mellavio.modules.bistro.services;

import org.openide.util.lookup.AbstractLookup;
import org.openide.util.lookup.InstanceContent;

/**
 * The lookup of the registered services; only the registry changes its content.
 */
class ServiceLookup extends AbstractLookup {

    private final InstanceContent content;

    ServiceLookup() {
        this(new InstanceContent());
    }

    /**
     * The same InstanceContent backs the lookup and the field, so register and unregister change
     * what the lookup returns.
     */
    private ServiceLookup(InstanceContent content) {
        super(content);
        this.content = content;
    }

    void register(BioService s) {
        // Adding the same service twice is left to InstanceContent.
        content.add(s);
    }

    void unregister(BioService s) {
        content.remove(s);
    }
}
