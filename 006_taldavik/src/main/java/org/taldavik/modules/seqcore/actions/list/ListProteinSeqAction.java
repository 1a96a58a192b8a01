/*
 * Lists the selected sequences unchanged, under a different sequence format code from the nucleic
 * acid listing action.
 */
package org.taldavik.modules.seqcore.actions.list;

import org.openide.util.HelpCtx;

public class ListProteinSeqAction extends ListSeqAction{

    protected int getSequenceFormat(){
        return 524288;
    }

    public HelpCtx getHelpCtx() {
        return HelpCtx.DEFAULT_HELP;
    }

    protected int getOperation(){
        return SENS;
    }

}
