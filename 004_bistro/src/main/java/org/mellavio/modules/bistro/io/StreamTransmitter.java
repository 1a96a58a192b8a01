package org.mellavio.modules.bistro.io;

import java.net.MalformedURLException;
import java.util.Map;

import org.mellavio.modules.bistro.data.DataContainer;

/**
 * Sends requests to a service whose location and credentials are set through the setters below.
 */
public interface StreamTransmitter {

    /**
     * Sends a request built from the parameters; the processor turns the reply into the returned
     * map of containers. Any failure is reported as TransmitterException.
     */
    public Map<String,DataContainer> transmit(Map<String, String> parameters, StreamProcessor processor) throws TransmitterException;

    /**
     * Sets the name of the service that this transmitter sends
     * requests to.
     */
    public void setServiceName(String wsname);

    /**
     * Sets the host of the service.
     */
    public void setHost(String host);

    /**
     * Sets the port of the service.
     */
    public void setPort(int port);

    /**
     * Sets the context of the service.
     */
    public void setContext(String context);

    /**
     * Sets the login and password needed by the protected service.
     */
    public void setAuthentication(String login, String password);


    /**
     * Sets the mime header of the service.
     */
    public void setMimeHeader(String name, String value);

    /**
     *
     * Sets the URL of the service
     *
     */
    public void setURL(String url) throws MalformedURLException;


}
