/*
 * Checked exception for an invalid configuration object, made from a message, a cause, or both.
 */
package org.mellavio.modules.bistro.activity;

/**
 * Signals that a configuration object is not valid.
 */
public class ConfigurationException extends Exception
{

   private static final long serialVersionUID = 1L;

   public ConfigurationException(String msg)
   {
      super(msg);
   }

   public ConfigurationException(Throwable cause)
   {
      super(cause);
   }

   public ConfigurationException(String msg, Throwable cause)
   {
      super(msg, cause);
   }

}
