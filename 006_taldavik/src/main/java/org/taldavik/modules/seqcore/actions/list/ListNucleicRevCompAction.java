/*
 * Lists the reverse complement of each selected sequence by returning REVCOMP from getOperation,
 * so the inherited performSeqAction applies the DNA or RNA reverse complement; the name, icon and
 * format code come from here.
 */
package org.taldavik.modules.seqcore.actions.list;

import org.openide.util.HelpCtx;
import org.openide.util.NbBundle;

public class ListNucleicRevCompAction extends ListSeqAction{

    protected int getSequenceFormat(){
        return 393216;
    }

    public HelpCtx getHelpCtx() {
        return HelpCtx.DEFAULT_HELP;
    }

    public String getName(){
        return NbBundle.getMessage(ListNucleicRevCompAction.class, "LBL_SeqRevComp");
    }

    protected int mode() {
        return 7;
    }

    protected String iconResource() {
        return "org/taldavik/modules/seqcore/resources/seqrevcomp.gif";   // NOI18N
    }

    protected int getOperation(){
        return REVCOMP;
    }

}
