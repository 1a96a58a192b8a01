package org.mellavio.modules.seqformat.model;

import java.beans.PropertyChangeEvent;

import org.mellavio.modules.seqformat.source.Element;

/**
 * The owner of a member collection, as the collection sees it.
 */
public interface ElementEvents {

    Element getElement();

    /** True while the owner is still being created. */
    boolean isCreated();

    /**
     * ObjectCollection fires its member changes through this as the owner's own event.
     */
    void fireOwnPropertyChange(PropertyChangeEvent evt);
}
