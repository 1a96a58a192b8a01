/*
 * Supplies the nucleotide GenBank settings for the shared folder import in
 * ImportNCBIFolderAbstractAction: the registry ID of the service to run, the extension for saved
 * files, and the resource-bundle labels.
 */
package org.taldavik.modules.seqcore.actions.imports;

import java.util.logging.Logger;

import org.openide.util.HelpCtx;
import org.openide.util.NbBundle;

public class ImportGenBankFolderAction extends ImportNCBIFolderAbstractAction {    
        
    private static final Logger logger = Logger.getLogger(ImportGenBankFolderAction.class.getName());
    
    @Override
    String getTaskName() {
        return "bistro:online:ncbi:nucleotidegenbank";
    }

    @Override
    String getFileExtension() {
        return "gb";
    }

    @Override
    String getDialogLabel() {
        return NbBundle.getBundle(ImportGenBankFolderAction.class).getString("LBL_fetchgenbank");
    }
    
    public String getName() {
        return NbBundle.getMessage(ImportGenBankFolderAction.class, "LBL_importNCBInucseq");
    }
    
    public HelpCtx getHelpCtx() {
        return HelpCtx.DEFAULT_HELP;
    }
    
    
}
