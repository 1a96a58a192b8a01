package org.taldavik.modules.taldavik;

import javax.swing.ActionMap;
import org.openide.util.Lookup;
import org.openide.util.lookup.Lookups;
import org.openide.util.lookup.ProxyLookup;

/**
 * A component's lookup: its action map, plus the lookup of the element it currently shows.
 */
public class ComponentLookup extends ProxyLookup {

    private final ActionMap map;

    public ComponentLookup(ActionMap map) {
        // Until an element lookup is set, only the action map is found.
        super(Lookups.singleton(map));
        this.map = map;
    }

    /**
     * Replaces the element lookup shown beside the action map.
     */
    public void setElementLookup(Lookup l) {
        // The map is passed again because setLookups replaces the whole list, not only the element
        // part.
        setLookups(Lookups.singleton(map), l);
    }
}
