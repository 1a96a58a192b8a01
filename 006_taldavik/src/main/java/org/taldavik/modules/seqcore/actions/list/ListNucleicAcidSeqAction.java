/*
 * Lists the selected sequences unchanged, supplying its own sequence format code to the shared
 * listing action.
 */
package org.taldavik.modules.seqcore.actions.list;

import org.openide.util.HelpCtx;

public class ListNucleicAcidSeqAction extends ListSeqAction{

    public HelpCtx getHelpCtx() {
        return HelpCtx.DEFAULT_HELP;
    }

    protected int getSequenceFormat(){
        return 393216;
    }

    protected int getOperation(){
        return SENS;
    }
    
}
