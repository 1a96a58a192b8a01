package org.mellavio.modules.bistro.data;

import java.io.Serializable;
import java.util.Map;

import org.mellavio.modules.bistro.data.factory.DataContainerFactory;

/**
 * Reads and writes plain values in a map of containers; writes go into the map it was given.
 */
public class DataContainerAdapter {

    /**
     * Held, not copied, so putSerializable changes the caller's map.
     */
    private final Map<String, DataContainer> map;

    public DataContainerAdapter(Map<String, DataContainer> map) {
        this.map = map;
    }

    /**
     * Returns null when the key is absent or holds no data.
     */
    public String getString(String key) {
        DataContainer dc = map.get(key);
        // A missing key and a container holding null give the same result.
        if (dc == null || dc.getData() == null) {
            return null;
        }
        // Any non-null object is turned into text with toString.
        return dc.getData().toString();
    }

    public void putSerializable(String key, Serializable value) {
        // An existing entry under the key is replaced.
        map.put(key, DataContainerFactory.create(value));
    }
}
