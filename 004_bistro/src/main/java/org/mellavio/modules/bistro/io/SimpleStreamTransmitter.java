/*
 * Builds an HTTP GET from a base URL and a URL-encoded query, sends it with the stored headers,
 * and passes the response body to a StreamProcessor, whose map of containers becomes the result.
 * The setters fill fields that every later transmit call reads. The base is either a full URL
 * given to setURL, or host, port, context and service name joined together. A response other than
 * OK, or any I/O failure, surfaces as a TransmitterException.
 */
package org.mellavio.modules.bistro.io;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;

import org.mellavio.modules.bistro.data.DataContainer;

/**
 * Sends the parameters as the query of an HTTP GET; parameters with a null value are left out.
 */
public class SimpleStreamTransmitter implements StreamTransmitter {

    /**
     * When set, this URL replaces host, port, context and serviceName entirely.
     */
    private URL url;
    private String host = "localhost";
    private int port = 80;
    private String context = "";
    private String serviceName = "";
    private final Map<String, String> headers = new HashMap<String, String>();

    @Override
    public Map<String, DataContainer> transmit(Map<String, String> parameters, StreamProcessor processor) throws TransmitterException {
        StringBuilder query = new StringBuilder();
        for (Map.Entry<String, String> e : parameters.entrySet()) {
            if (e.getValue() == null) {
                continue;
            }
            // The first kept parameter opens the query with a question mark and the rest join with
            // ampersands; e.g. {id=TV000002, db=null} gives ?id=TV000002, and the order follows
            // the given map's iteration.
            query.append(query.length() == 0 ? "?" : "&")
                    .append(URLEncoder.encode(e.getKey(), StandardCharsets.UTF_8)).append('=')
                    .append(URLEncoder.encode(e.getValue(), StandardCharsets.UTF_8));
        }
        try {
            // E.g. host localhost, port 80, context "ws" and service "seq" give the path /ws/seq
            // on localhost:80; the query is then appended as plain text.
            URL base = url != null ? url : new URL("http://" + host + ":" + port + "/" + context + "/" + serviceName);
            HttpURLConnection conn = (HttpURLConnection) new URL(base + query.toString()).openConnection();
            for (Map.Entry<String, String> h : headers.entrySet()) {
                conn.setRequestProperty(h.getKey(), h.getValue());
            }
            int code = conn.getResponseCode();
            // Any status other than 200, even another 2xx code, fails the call with the code and
            // the server's message, e.g. "HTTP error 404 Not Found".
            if (code != HttpURLConnection.HTTP_OK) {
                throw new TransmitterException("HTTP error " + code + " " + conn.getResponseMessage());
            }
            // The stream is closed whether the processor returns or throws, and an IOException
            // from the processor is wrapped just like a connection failure.
            try (InputStream in = conn.getInputStream()) {
                return processor.processStream(in);
            }
        } catch (IOException ex) {
            throw new TransmitterException(ex);
        }
    }

    @Override
    public void setServiceName(String wsname) {
        this.serviceName = wsname;
    }

    @Override
    public void setHost(String host) {
        this.host = host;
    }

    @Override
    public void setPort(int port) {
        this.port = port;
    }

    @Override
    public void setContext(String context) {
        this.context = context;
    }

    @Override
    public void setAuthentication(String login, String password) {
        // Stored as a Basic Authorization header that replaces any earlier one and goes with every
        // later request.
        String token = Base64.getEncoder().encodeToString((login + ":" + password).getBytes(StandardCharsets.UTF_8));
        headers.put("Authorization", "Basic " + token);
    }

    @Override
    public void setMimeHeader(String name, String value) {
        headers.put(name, value);
    }

    @Override
    public void setURL(String url) throws MalformedURLException {
        this.url = new URL(url);
    }
}
