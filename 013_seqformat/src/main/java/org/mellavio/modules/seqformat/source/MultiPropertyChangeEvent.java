package org.mellavio.modules.seqformat.source;

import java.beans.PropertyChangeEvent;
import java.util.Collection;

/**
 * A change of a member list: the elements added or removed and their indexes.
 */
public class MultiPropertyChangeEvent extends PropertyChangeEvent {

    private static final long serialVersionUID = 1L;

    public static final int TYPE_ADD = 1;
    public static final int TYPE_REMOVE = 2;

    private final int type;
    /**
     * Transient, so this is null after the event is deserialized.
     */
    private final transient Collection<? extends Element> affected;
    /**
     * Holds one index per affected item, in the same order. ContainerSupport.changeMembers reads
     * the two in step.
     */
    private final int[] indices;

    /** Indexes are in the new array for ADD, in the old one for REMOVE. */
    public MultiPropertyChangeEvent(Object source, String prop, Object oldValue, Object newValue,
            int type, Collection<? extends Element> affected, int[] indices) {
        super(source, prop, oldValue, newValue);
        this.type = type;
        this.affected = affected;
        this.indices = indices;
    }

    public int getEventType() {
        return type;
    }

    public Collection<? extends Element> getAffectedItems() {
        return affected;
    }

    public int[] getIndices() {
        return indices;
    }
}
