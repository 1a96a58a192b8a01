package org.mellavio.modules.bistro.dataflow;

import org.mellavio.modules.bistro.activity.OutputPort;
import org.mellavio.modules.bistro.task.ActivityEvent;

/**
 * Hands the data on to its sink on the calling thread; an input port sink moves it to another
 * thread itself.
 */
public class SimpleDataPipe implements DataPipe {

    private OutputPort source;
    private DataListener sink;

    public SimpleDataPipe() {
    }

    @Override
    public void setSink(DataListener sink) {
        this.sink = sink;
    }

    @Override
    public void setSource(OutputPort source) {
        this.source = source;
    }

    @Override
    public void data(ActivityEvent de) {
        // With no sink set, the data is dropped without error.
        if (sink != null) {
            // Runs synchronously; DataflowTest checks that the sink sees the caller's thread.
            sink.data(de);
        }
    }
}
