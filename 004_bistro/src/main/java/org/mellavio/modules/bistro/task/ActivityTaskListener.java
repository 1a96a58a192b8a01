package org.mellavio.modules.bistro.task;

import java.util.EventListener;

/**
 * Listener of activity and task while running.
 */
public interface ActivityTaskListener extends EventListener {

    /**
     * Notifies an activity
     *
     * @param event activity event
     */
    public void activityUpdate(ActivityEvent event);

    /**
     * Notifies the finishing of the task
     *
     * @param task finished task
     */
    public void taskFinished(ActivityTask task);
}
