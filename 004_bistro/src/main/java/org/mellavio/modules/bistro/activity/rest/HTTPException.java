package org.mellavio.modules.bistro.activity.rest;

import org.mellavio.modules.bistro.task.TaskExecutionException;

/**
 * The server answered a REST request with a status other than 200.
 */
public class HTTPException extends TaskExecutionException
{

   private final int statusCode;

   /**
    * The code is kept apart from the message so callers can test it; it is not checked.
    */
   public HTTPException(int statusCode, String message)
   {
      super(message);
      this.statusCode = statusCode;
   }

   public int getStatusCode()
   {
      return statusCode;
   }

}
