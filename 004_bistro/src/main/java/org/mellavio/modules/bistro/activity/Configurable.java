package org.mellavio.modules.bistro.activity;

/**
 * Interface for all things configurable.
 *
 * @param <ConfigurationType> Type of the configuration object
 */
public interface Configurable<ConfigurationType>
{

   /**
    * Returns the configuration for this {@link Configurable}.
    * @return The configuration
    */
   public ConfigurationType getConfiguration();

   /**
    * Configures this {@link Configurable}, using the supplied configuration object.
    *
    * @param configuration New or changed configuration object
    * @throws ConfigurationException If the configuration object is invalid
    */
   public void configure(ConfigurationType configuration)
         throws ConfigurationException;

}
