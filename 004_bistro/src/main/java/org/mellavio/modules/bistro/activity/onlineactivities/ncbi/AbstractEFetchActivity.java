package org.mellavio.modules.bistro.activity.onlineactivities.ncbi;

import java.net.MalformedURLException;
import java.util.Map;

import org.mellavio.modules.bistro.activity.AbstractActivity;
import org.mellavio.modules.bistro.activity.ActivityConfigurationException;
import org.mellavio.modules.bistro.activity.SimpleOutputPort;
import org.mellavio.modules.bistro.data.DataContainer;
import org.mellavio.modules.bistro.io.SimpleStreamTransmitter;
import org.mellavio.modules.bistro.io.StreamTransmitter;
import org.mellavio.modules.bistro.io.StringStreamProcessor;
import org.mellavio.modules.bistro.io.TransmitterException;

/**
 * Base of the EFetch activities: holds the request settings of the configuration bean, declares
 * the "outputText" and "id" output ports and sends the request. Subclasses add their input ports.
 */
public abstract class AbstractEFetchActivity<C extends EFetchActivityConfigurationBean> extends AbstractActivity<C> {

    protected String url;
    protected String db;
    protected String rettype;
    protected String retmode;
    protected String id;

    /**
     * All ports are removed and the two outputs declared again, so configuring twice gives no
     * duplicates. Subclasses must add their input ports after this call.
     */
    protected void configureEFetchActivity(EFetchActivityConfigurationBean b) throws ActivityConfigurationException {
        url = b.getURL();
        db = b.getDatabase();
        rettype = b.getRettype();
        retmode = b.getRetmode();
        removeInputPorts();
        removeOutputPorts();
        addOutputPort(new SimpleOutputPort("outputText", "text/plain", 0, this));
        addOutputPort(new SimpleOutputPort("id", "text/plain", 0, this));
    }

    /**
     * Returns the answer's text under "outputText".
     */
    protected Map<String, DataContainer> transmit(Map<String, String> params) throws MalformedURLException, TransmitterException {
        // A new transmitter on each call, sent to the URL of the last configuration.
        StreamTransmitter t = new SimpleStreamTransmitter();
        t.setURL(url);
        return t.transmit(params, new StringStreamProcessor("outputText"));
    }
}
