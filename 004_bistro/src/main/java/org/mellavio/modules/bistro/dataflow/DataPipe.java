package org.mellavio.modules.bistro.dataflow;

import org.mellavio.modules.bistro.activity.OutputPort;

/**
 * Links an output port (the source) to the listener (the sink) that gets its data.
 */
public interface DataPipe extends DataListener {

    /**
     * Called with the listener that receives every event passed to data.
     */
    void setSink(DataListener sink);

    void setSource(OutputPort source);
}
