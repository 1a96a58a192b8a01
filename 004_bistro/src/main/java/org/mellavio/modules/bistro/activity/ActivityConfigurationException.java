package org.mellavio.modules.bistro.activity;

/**
 * Signals that an {@link Activity} configuration property has an invalid format.
 * Specific checked exception for use in the bistro package.
 */
public class ActivityConfigurationException extends ConfigurationException
{

   /**
    * Thrown when configure() gets a configuration that is not valid; it narrows the
    * ConfigurationException that Configurable declares.
    */
   private static final long serialVersionUID = 1L;

   public ActivityConfigurationException(String msg)
   {
      super(msg);
   }

   public ActivityConfigurationException(Throwable cause)
   {
      super(cause);
   }

   public ActivityConfigurationException(String msg, Throwable cause)
   {
      super(msg, cause);
   }

}
