package org.mellavio.modules.bistro.data;

import java.io.Serializable;

/**
 * Holds the data that travels on one port.
 */
public interface DataContainer extends Serializable {

    /**
     * This may return null, and DataContainerAdapter.getString treats that like a missing key.
     */
    Object getData();
}
