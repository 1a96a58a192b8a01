/*
 * Wraps a serializable value in a private container class whose getData returns that value
 * unchanged, so callers only ever see the DataContainer interface.
 */
package org.mellavio.modules.bistro.data.factory;

import java.io.Serializable;

import org.mellavio.modules.bistro.data.DataContainer;

/**
 * Wraps values in containers.
 */
public final class DataContainerFactory {

    private DataContainerFactory() {
    }

    /**
     * A null value is stored as it is, so getData then returns null.
     */
    public static DataContainer create(Serializable data) {
        return new SimpleDataContainer(data);
    }

    private static final class SimpleDataContainer implements DataContainer {

        private static final long serialVersionUID = 1L;
        private final Serializable data;

        private SimpleDataContainer(Serializable data) {
            this.data = data;
        }

        @Override
        public Object getData() {
            return data;
        }
    }
}
