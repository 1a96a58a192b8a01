/*
 * Exercises the dataflow plumbing: an output port that fans data out to pipes, and an activity
 * that joins named inputs per task. The first test shows that delivery runs synchronously on the
 * caller's thread and stops for a removed pipe. The second shows that a cancelled task's inputs
 * never trigger execution, while a live task's complete inputs trigger it exactly once.
 */
package org.mellavio.modules.bistro.dataflow;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.mellavio.modules.bistro.activity.SimpleOutputPort;
import org.mellavio.modules.bistro.activity.rest.RESTActivity;
import org.mellavio.modules.bistro.activity.rest.RESTActivityConfigurationBean;
import org.mellavio.modules.bistro.data.DataContainer;
import org.mellavio.modules.bistro.data.factory.DataContainerFactory;
import org.mellavio.modules.bistro.task.ActivityEvent;
import org.mellavio.modules.bistro.task.ActivityTask;
import org.mellavio.modules.bistro.task.ActivityTaskListener;

public class DataflowTest {

    @Test
    public void outputPortHandsOnThroughEveryPipeOnTheCallingThread() {
        SimpleOutputPort port = new SimpleOutputPort("id", "text/plain", 0, null);
        final List<Thread> seen = new ArrayList<Thread>();
        // Kept outside the loop so the last pipe added can be removed below.
        DataPipe pipe = null;
        for (int i = 0; i < 2; i++) {
            pipe = new SimpleDataPipe();
            port.addPipe(pipe);
            pipe.setSink(new DataListener() {
                public void data(ActivityEvent de) {
                    // Records the delivering thread, so the asserts can show there is no handoff
                    // to another thread.
                    seen.add(Thread.currentThread());
                }
            });
        }
        port.outputData(new ActivityEvent(new ActivityTask(), "id", DataContainerFactory.create("X")));
        assertEquals(2, seen.size());
        assertSame(Thread.currentThread(), seen.get(0));
        assertSame(Thread.currentThread(), seen.get(1));

        // removePipe reports true for an attached pipe; only the first sink then receives Y, so
        // seen grows from 2 to 3.
        assertTrue(port.removePipe(pipe));
        port.outputData(new ActivityEvent(new ActivityTask(), "id", DataContainerFactory.create("Y")));
        assertEquals(3, seen.size());
    }

    @Test
    public void activityRunsOnceEveryInputHasDataAndDropsCancelledTasks() throws Exception {
        final BlockingQueue<String> runs = new ArrayBlockingQueue<String>(4);
        RESTActivity joined = new RESTActivity() {
            @Override
            protected Map<String, DataContainer> execute(Map<String, DataContainer> inputs) {
                // Each run adds "db/id" from the two named inputs; the queue lets the test wait
                // for runs made on another thread.
                runs.add(inputs.get("db").getData() + "/" + inputs.get("id").getData());
                return new HashMap<String, DataContainer>();
            }
        };
        RESTActivityConfigurationBean bean = RESTActivityConfigurationBean.getDefaultInstance();
        // The placeholders {db} and {id} match the input names the events below carry.
        bean.setUrlSignature("http://127.0.0.1:1/{db}/{id}.txt");
        joined.configure(bean);

        ActivityTask.Termination progress = new ActivityTask.Termination();
        ActivityTask cancelled = new ActivityTask();
        cancelled.setTermination(progress);
        final List<ActivityTask> finished = new ArrayList<ActivityTask>();
        cancelled.addTaskListener(new ActivityTaskListener() {
            public void activityUpdate(ActivityEvent event) {
            }

            public void taskFinished(ActivityTask task) {
                finished.add(task);
            }
        });
        // Cancelling through the termination marks the task cancelled and fires taskFinished once,
        // before any data is sent.
        progress.cancel();
        assertTrue(cancelled.isCancelled());
        assertEquals(1, finished.size());

        ActivityTask live = new ActivityTask();
        // Both tasks get id and then db, so only when the second event arrives are all inputs
        // present for that task.
        for (ActivityTask task : new ActivityTask[]{cancelled, live}) {
            joined.notifyActivity(new ActivityEvent(task, "id", DataContainerFactory.create("P1")));
            joined.notifyActivity(new ActivityEvent(task, "db", DataContainerFactory.create(task == live ? "live" : "gone")));
        }
        // Waits up to ten seconds because the run may happen on another thread; live is the only
        // task whose run is expected.
        assertEquals("live/P1", runs.poll(10, TimeUnit.SECONDS));
        // No second entry within 200 ms: the cancelled task's complete inputs produced no run.
        assertEquals(null, runs.poll(200, TimeUnit.MILLISECONDS));
    }
}
