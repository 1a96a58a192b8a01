package org.mellavio.modules.bistro.dataflow;

import java.util.EventListener;

import org.mellavio.modules.bistro.task.ActivityEvent;

/**
 * Receives the data an output port or a pipe hands on.
 */
public interface DataListener extends EventListener {

    /**
     * Called once for each piece of data handed on.
     */
    void data(ActivityEvent de);
}
