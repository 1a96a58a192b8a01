/*
 * Lists the complement of each selected sequence; returning COMP from getOperation makes the
 * inherited performSeqAction complement DNA or RNA symbols, while this class supplies the action's
 * name, icon and format code.
 */
package org.taldavik.modules.seqcore.actions.list;

import org.openide.util.HelpCtx;
import org.openide.util.NbBundle;

public class ListNucleicCompAction extends ListSeqAction{
    
    protected int getSequenceFormat(){
        return 393216;
    }

    public HelpCtx getHelpCtx() {
        return HelpCtx.DEFAULT_HELP;
    }
    
    public String getName(){
        return NbBundle.getMessage(ListNucleicCompAction.class, "LBL_SeqComp");
    }
    
    protected int mode() {
        return 7;
    }
    
    protected String iconResource() {
        return "org/taldavik/modules/seqcore/resources/seqcomp.gif";   // NOI18N
    }
    
    protected int getOperation(){
        return COMP;
    }
}
