package org.mellavio.modules.bistro.activity.rest;

import org.mellavio.modules.bistro.activity.SimpleConfigurationBean;

/**
 * Holds the URL signature of a REST request; each {name} in it is an input of the activity.
 */
public class RESTActivityConfigurationBean extends SimpleConfigurationBean
{

   /**
    * Empty by default, so a fresh bean gives an activity with no input ports and only
    * "responseBody".
    */
   private String urlSignature = "";

   public RESTActivityConfigurationBean(String name)
   {
      super(name);
   }

   /**
    * The name of this instance is always "REST".
    */
   public static RESTActivityConfigurationBean getDefaultInstance()
   {
      return new RESTActivityConfigurationBean("REST");
   }

   public String getUrlSignature()
   {
      return urlSignature;
   }

   public void setUrlSignature(String urlSignature)
   {
      this.urlSignature = urlSignature;
   }

}
