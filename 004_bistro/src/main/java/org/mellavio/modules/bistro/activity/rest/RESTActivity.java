/*
 * configure reads the URL signature to make one text input port for each {name} placeholder, plus
 * a "responseBody" output port. execute reads the signature again and fills each placeholder from
 * the input of that name. It then sends a GET and returns the body. configure must run first,
 * because execute uses the bean it stores.
 */
package org.mellavio.modules.bistro.activity.rest;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.mellavio.modules.bistro.activity.AbstractActivity;
import org.mellavio.modules.bistro.activity.ActivityConfigurationException;
import org.mellavio.modules.bistro.activity.SimpleInputPort;
import org.mellavio.modules.bistro.activity.SimpleOutputPort;
import org.mellavio.modules.bistro.data.DataContainer;
import org.mellavio.modules.bistro.data.DataContainerAdapter;
import org.mellavio.modules.bistro.io.StringStreamProcessor;
import org.mellavio.modules.bistro.task.TaskExecutionException;

/**
 * Sends an HTTP GET to the URL signature with each {name} replaced by the data on the input port
 * of that name, and puts the answer on the "responseBody" port.
 */
public class RESTActivity extends AbstractActivity<RESTActivityConfigurationBean>
{

   /**
    * Group 1 is the text between the braces. "{}" does not match, since at least one character
    * other than a closing brace is needed.
    */
   private static final Pattern PLACEHOLDER = Pattern.compile("\\{([^}]+)\\}");

   private RESTActivityConfigurationBean configBean;

   @Override
   public RESTActivityConfigurationBean getConfiguration()
   {
      return configBean;
   }

   @Override
   public void configure(RESTActivityConfigurationBean configBean)
         throws ActivityConfigurationException
   {
      this.configBean = configBean;
      removeInputPorts();
      removeOutputPorts();
      Matcher m = PLACEHOLDER.matcher(configBean.getUrlSignature());
      while (m.find())
      {
         addInputPort(new SimpleInputPort(m.group(1), "text/plain", 0, this));
      }
      addOutputPort(new SimpleOutputPort("responseBody", "text/plain", 0, this));
   }

   @Override
   protected Map<String, DataContainer> execute(Map<String, DataContainer> inputs)
         throws TaskExecutionException
   {
      DataContainerAdapter inAdapter = new DataContainerAdapter(inputs);
      Matcher m = PLACEHOLDER.matcher(configBean.getUrlSignature());
      StringBuffer address = new StringBuffer();
      while (m.find())
      {
         // Each value is URL-encoded as UTF-8, so "a b" becomes "a+b". quoteReplacement keeps the
         // encoded text literal inside appendReplacement.
         String value = URLEncoder.encode(inAdapter.getString(m.group(1)), StandardCharsets.UTF_8);
         m.appendReplacement(address, Matcher.quoteReplacement(value));
      }
      m.appendTail(address);
      try
      {
         HttpURLConnection conn = (HttpURLConnection) new URL(address.toString()).openConnection();
         // getResponseCode sends the request. Any status other than 200, including other 2xx
         // codes, throws HTTPException carrying the code and message.
         int code = conn.getResponseCode();
         if (code != HttpURLConnection.HTTP_OK)
         {
            throw new HTTPException(code, conn.getResponseMessage());
         }
         // The body stream is closed by try-with-resources after it is read under "responseBody".
         try (InputStream in = conn.getInputStream())
         {
            return new StringStreamProcessor("responseBody").processStream(in);
         }
      }
      catch (IOException ex)
      {
         // A malformed address or a connection failure becomes a TaskExecutionException.
         // HTTPException is not an IOException, so it passes through unwrapped.
         throw new TaskExecutionException(ex);
      }
   }

}
