/*
 * Defines a processing step that exposes named input and output ports, receives data through
 * notifyActivity, and rejects a bad configuration with ActivityConfigurationException.
 */
package org.mellavio.modules.bistro.activity;

import java.util.Set;

import org.mellavio.modules.bistro.task.ActivityEvent;

public interface Activity<ConfigurationType> extends Configurable<ConfigurationType>
{

   Set<Port> getInputPorts();

   Port getInputPort(String name);


   Set<Port> getOutputPorts();

   Port getOutputPort(String name);

   void notifyActivity(ActivityEvent de);

   @Override
   void configure(ConfigurationType configuration)
         throws ActivityConfigurationException;

}
