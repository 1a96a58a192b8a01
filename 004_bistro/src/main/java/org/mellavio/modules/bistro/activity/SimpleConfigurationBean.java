package org.mellavio.modules.bistro.activity;

/**
 * A configuration bean that only carries its name; subclasses add their properties, which show in
 * the service's property sheet.
 */
public class SimpleConfigurationBean implements ConfigurationBean
{

   private String name;

   /**
    * The name is not checked; null is accepted here and by setName.
    */
   public SimpleConfigurationBean(String name)
   {
      this.name = name;
   }

   @Override
   public String getName()
   {
      return name;
   }

   @Override
   public void setName(String name)
   {
      this.name = name;
   }

}
