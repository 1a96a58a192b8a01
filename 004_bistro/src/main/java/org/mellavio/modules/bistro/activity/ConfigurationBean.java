/*
 * Declares a readable and settable name for configuration objects.
 */
package org.mellavio.modules.bistro.activity;

public interface ConfigurationBean
{

   String getName();


   void setName(String name);

}
