/*
 * Supplies the protein GenPept settings for the shared folder import in
 * ImportNCBIFolderAbstractAction: the registry ID of the service to run, the extension for saved
 * files, and the resource-bundle labels.
 */
package org.taldavik.modules.seqcore.actions.imports;

import java.util.logging.Logger;

import org.openide.util.HelpCtx;
import org.openide.util.NbBundle;

public class ImportGenPeptFolderAcion extends ImportNCBIFolderAbstractAction {

    private static final Logger logger = Logger.getLogger(ImportGenPeptFolderAcion.class.getName());
    
    @Override
    String getTaskName() {
        return "bistro:online:ncbi:proteingenpept";
    }
    
    @Override
    String getFileExtension() {
        return "gp";
    }

    @Override
    String getDialogLabel() {
        return NbBundle.getBundle(ImportGenPeptFolderAcion.class).getString("LBL_fetchgenpept");        
    }
    
    public String getName() {
        return NbBundle.getMessage(ImportGenPeptFolderAcion.class, "LBL_importNCBIproteinseq");
    }
    
    public HelpCtx getHelpCtx() {
        return HelpCtx.DEFAULT_HELP;
    }
}
