package org.mellavio.modules.bistro.task;

import java.util.EventObject;

import org.mellavio.modules.bistro.data.DataContainer;

/**
 * Event that indicates the progress of the task
 */
public class ActivityEvent extends EventObject {

    private ActivityTask task;
    /**
     * Data is final while the owning task is not, though neither is ever reassigned here.
     */
    private final DataContainer data;

    /**
     * Constructor
     * @param task Task owning this event
     * @param id ID of the activity
     * @param data Attached data
     */
    public ActivityEvent(ActivityTask task, String id, DataContainer data) {
        // The activity ID is stored as the EventObject source, so it must not be null; getId casts
        // the source back to a String.
        super(id);
        this.data = data;
        this.task = task;
    }

    /**
     * Returns the task owning this event
     * @return task
     */
    public ActivityTask getTask() {
        return task;
    }

    /**
     * Returns ID of the activity
     * @return activity ID
     */
    public String getId() {
        return (String) source;
    }

    /**
     * Returns data attached to the event
     * @return data
     */
    public DataContainer getData() {
        return data;
    }
}
