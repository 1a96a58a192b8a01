package org.mellavio.modules.bistro.task;

import java.util.EventListener;
import java.util.HashSet;
import java.util.Iterator;

import org.openide.util.Cancellable;

/**
 * Class that can be used in threading/processing using a RequestProcessor.
 */
public class ActivityTask implements Cancellable {

    private boolean finished;
    private boolean cancelled;
    private Termination tm;

    private HashSet<ActivityTaskListener> list;

    /**
     * Default constructor
     */
    public ActivityTask() {
    }

    /**
     * Adds a {@link ActivityTaskListener} to this task
     *
     * @param l listener
     */
    public void addTaskListener(ActivityTaskListener l) {
        synchronized (this) {
            if (list == null) {
                list = new HashSet<ActivityTaskListener>();
            }
            list.add(l);
        }
    }

    /**
     * Removes a {@link ActivityTaskListener} from this task
     *
     * @param l listener to remove
     */
    public synchronized void removeTaskListener(ActivityTaskListener l) {
        if (list == null) {
            return;
        }
        list.remove(l);
    }

    /**
     * Notifies an activity to this task.
     *
     * @param event to report
     */
    public void notifyActivity(ActivityEvent event) {
        Iterator<ActivityTaskListener> it;
        synchronized (this) {
            if (list == null) {
                return;
            }
            // Listeners are copied under the lock and called outside it, so a listener may add or
            // remove listeners during notification without a ConcurrentModificationException.
            it = ((HashSet<ActivityTaskListener>) list.clone()).iterator();
        }
        while (it.hasNext()) {
            ActivityTaskListener l = it.next();
            l.activityUpdate(event);
        }
    }

    /**
     * Indicates whether this task is finished.
     *
     * @return true if finished
     */
    public final boolean isFinished() {
        synchronized (this) {
            return finished;
        }
    }

    /**
     * Notifies the finish of this task. All listeners are notified.
     */
    public final void notifyFinished() {
        Iterator<ActivityTaskListener> it;

        synchronized (this) {
            // The finished flag is set before the empty-listener check, so a task with no
            // listeners still reports finished.
            finished = true;
            if (list == null) {
                return;
            }
            it = ((HashSet<ActivityTaskListener>) list.clone()).iterator();
        }
        while (it.hasNext()) {
            ActivityTaskListener l = it.next();
            l.taskFinished(this);
        }
    }

    /**
     * Returns true if the task was cancelled.
     * @return true if cancelled
     */
    public final boolean isCancelled() {
        synchronized (this) {
            return cancelled;
        }
    }

    /**
     * Cancel request received from the NetBeans UI. All registered listener are
     * notified.
     *
     * @return true
     */
    @Override
    public boolean cancel() {
        // Listeners run while this lock is held, so a listener that blocks waiting on another
        // thread that needs this task can deadlock.
        synchronized (this) {
            cancelled = true;
            // Cancelling always marks the task finished as well and notifies taskFinished; each
            // call notifies again, so listeners may see several finish calls.
            notifyFinished();
        }
        return true;
    }

    /**
     * Registers a termination object in charge of notifying this task of a
     * request for termination (i.e. cancelation).
     *
     * @param tm Termination object
     */
    public void setTermination(Termination tm) {
        this.tm = tm;
        // Each call registers a further listener on the given Termination; the field keeps only
        // the last one, and tm must not be null.
        tm.addTerminationListener(new TerminationListener() {

            @Override
            public void terminateTask() {
                cancel();
            }
        });
    }

    /**
     * Cancelling a Termination cancels every task registered through setTermination; with none
     * registered it simply returns true.
     */
    public static class Termination implements Cancellable {

        private HashSet<TerminationListener> list;

        private void addTerminationListener(TerminationListener l) {
            synchronized (this) {
                if (list == null) {
                    list = new HashSet<TerminationListener>();
                }
                list.add(l);
            }
        }

        @Override
        public boolean cancel() {
            Iterator<TerminationListener> it;
            synchronized (this) {
                if (list == null) {
                    return true;
                }
                it = ((HashSet<TerminationListener>) list.clone()).iterator();
            }
            while (it.hasNext()) {
                TerminationListener l = it.next();
                l.terminateTask();
            }
            return true;
        }
    }

    /**
     * Private, so only setTermination can supply listeners; the base method does nothing.
     */
    private static class TerminationListener implements EventListener {

        public void terminateTask() {
        }
    }
}
