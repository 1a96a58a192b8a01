/*
 * Supplies the GenBank settings for the shared folder import action. These are the service id that
 * the base class looks up in the registry, the "gb" extension given to written files, and the
 * localized dialog label and menu name.
 */
package org.mellavio.modules.bistro.actions.imports;

import java.util.ResourceBundle;
import java.util.logging.Logger;

import org.openide.util.HelpCtx;
import org.openide.util.NbBundle;

public class ImportGenBankFolderAction extends ImportNCBIFolderAbstractAction
{

   private static final Logger LOGGER = Logger.
         getLogger(ImportGenBankFolderAction.class.getName());

   @Override
   String getTaskName()
   {
      // Must match an id known to BioServiceRegistry, because the base class passes it straight to
      // findServicebyID.
      return "bistro:online:ncbi:nucleotidegenbank";
   }


   @Override
   String getFileExtension()
   {
      return "gb";
   }


   @Override
   String getDialogLabel()
   {
      ResourceBundle bundle = NbBundle.getBundle(ImportGenBankFolderAction.class);
      return bundle.getString("LBL_fetchgenbank");
   }


   @Override
   public String getName()
   {
      return NbBundle.getMessage(ImportGenBankFolderAction.class,
            "LBL_importNCBInucseq");
   }


   @Override
   public HelpCtx getHelpCtx()
   {
      return HelpCtx.DEFAULT_HELP;
   }

}
