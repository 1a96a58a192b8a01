/*
 * Supplies the GenPept settings for the shared folder import action. These are the registry
 * service id, the "gp" extension for written files, and the localized dialog label and menu name,
 * with different bundle keys from the GenBank variant.
 */
package org.mellavio.modules.bistro.actions.imports;

import java.util.ResourceBundle;
import java.util.logging.Logger;

import org.openide.util.HelpCtx;
import org.openide.util.NbBundle;

public class ImportGenPeptFolderAcion extends ImportNCBIFolderAbstractAction
{
   private static final Logger LOGGER = Logger.
         getLogger(ImportGenPeptFolderAcion.class.getName());


   @Override
   String getTaskName()
   {
      return "bistro:online:ncbi:proteingenpept";
   }


   @Override
   String getFileExtension()
   {
      // Used both to pick a free file name and as the suffix of the created file.
      return "gp";
   }


   @Override
   String getDialogLabel()
   {
      ResourceBundle bundle = NbBundle.getBundle(ImportGenPeptFolderAcion.class);
      return bundle.getString("LBL_fetchgenpept");
   }


   @Override
   public String getName()
   {
      return NbBundle.getMessage(ImportGenPeptFolderAcion.class,
            "LBL_importNCBIproteinseq");
   }


   @Override
   public HelpCtx getHelpCtx()
   {
      return HelpCtx.DEFAULT_HELP;
   }
}
