/*
 * Sequence action that collects the chosen sequences and asks the shared chooser component to
 * extract the enzymes that cut them. The request is posted to the AWT event thread, so it runs
 * after performSeqAction has returned.
 */
package org.taldavik.modules.seqcore.re;

import java.awt.EventQueue;
import java.util.Collection;
import java.util.Vector;

import org.mellavio.modules.biocore.actions.SeqDNAAction;
import org.biojava.bio.seq.Sequence;
import org.openide.nodes.Node;
import org.openide.util.HelpCtx;
import org.openide.util.NbBundle;

public class ExtractCuttersAction extends SeqDNAAction {
    
    
    public HelpCtx getHelpCtx() {
        return HelpCtx.DEFAULT_HELP;
    }
    
    
    public String getName() {
        return NbBundle.getMessage(ExtractCuttersAction.class, "LBL_extractcutter");
    }
    
    
    protected int mode() {
        return 7;
    }
    
    
    protected String iconResource() {
        return "org/taldavik/modules/seqcore/resources/re_plus.gif";
    }
    
    
    protected void performSeqAction(final Node node, final Sequence[] sequences, final boolean onCaretPosition) {
        // The sequences are copied into a Vector so the posted task works on its own collection
        // instead of the caller's array.
        final Collection list = new Vector();
        for (int i = 0; i < sequences.length; i++) {
            list.add(sequences[i]);
        }
        
        EventQueue.invokeLater(new Runnable() {
            
            public final void run() {
                final REChooserTopComponent tc = REChooserTopComponent.findDefault();
                tc.triggerExtractCuttersAction(list);
            }
            
        });
        
    }
    
    
}
