/*
 * Lists each selected sequence reversed through the INV operation, which the inherited
 * performSeqAction computes as the complement of the reverse complement; this class supplies only
 * the name, icon and format code.
 */
package org.taldavik.modules.seqcore.actions.list;

import org.openide.util.HelpCtx;
import org.openide.util.NbBundle;

public class ListNucleicInverseAction extends ListSeqAction{

    protected int getSequenceFormat(){
        return 393216;
    }

    public HelpCtx getHelpCtx() {
        return HelpCtx.DEFAULT_HELP;
    }

    public String getName(){
        return NbBundle.getMessage(ListNucleicInverseAction.class, "LBL_SeqInverse");
    }

    protected int mode() {
        return 7;
    }

    protected String iconResource() {
        return "org/taldavik/modules/seqcore/resources/seqinverse.gif";   // NOI18N
    }

    protected int getOperation(){
        return INV;
    }
}
