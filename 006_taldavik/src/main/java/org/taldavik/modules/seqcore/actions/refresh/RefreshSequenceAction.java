/*
 * Reorders the features of the sequences the user picked, as a sequence action that accepts any
 * selection. The inherited sequence action resolves the selection into a sequence array and calls
 * performSeqAction, which posts a background task. That task edits each atomic-modifiable sequence
 * in one atomic step: it orders the features when the sequence is orderable, marks it modified and
 * clears its corrupted flag. Failed edits are logged and answered by a single beep once all
 * sequences are done.
 */
package org.taldavik.modules.seqcore.actions.refresh;

import java.awt.Toolkit;
import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.mellavio.modules.biocore.actions.SeqALLAction;
import org.biojava.bio.seq.Sequence;
import org.biojavax.bio.seq.RichSequence;
import org.taldavik.ibe.seqcore.sequences.AtomicModifiable;
import org.taldavik.ibe.seqcore.sequences.Orderable;
import org.taldavik.modules.seqformat.source.SeqEditSupport;
import org.openide.nodes.Node;
import org.openide.util.HelpCtx;
import org.openide.util.NbBundle;
import org.openide.util.RequestProcessor;
import org.openide.util.actions.CookieAction;

public class RefreshSequenceAction extends SeqALLAction
{
    final static Logger LOG = Logger.getLogger(RefreshSequenceAction.class.getName());
    
    public String getName()
    {
        return NbBundle.getMessage(RefreshSequenceAction.class, "LBL_RefreshSequencesAction");
    }

    @Override
    protected int mode()
    {
        // MODE_ANY: the action is enabled when at least one selected node has a matching cookie.
        return CookieAction.MODE_ANY;
    }

    public HelpCtx getHelpCtx()
    {
        return HelpCtx.DEFAULT_HELP;
    }
        
    protected String iconResource ()
    {
        return "org/taldavik/modules/seqcore/resources/refresh.gif";
    }
    
    @Override
    protected boolean isSupported(Sequence seq)
    {
        // Delegates unchanged to the inherited check of which sequences this action accepts.
        return super.isSupported(seq);
    }
    
    protected void performSeqAction(Node node, final Sequence[] sequences, boolean treeSelected)
    {
        // Runs on the shared request processor; only the sequence array is used, and node and
        // treeSelected are ignored.
        RequestProcessor.getDefault().post(
            new Runnable()
            {
                public void run()
                {
                    boolean beep = false;
                    for(int i=0; i<sequences.length; i++)
                    {
                        final RichSequence sequence = (RichSequence)sequences[i];
                        // Sequences that are not atomic-modifiable are skipped without a signal.
                        if(sequence instanceof AtomicModifiable)
                        {
                            SeqEditSupport.BioExceptionalRunnable runnable = 
                                new SeqEditSupport.BioExceptionalRunnable()
                                {
                                    public void run()
                                    {
                                        if(sequence instanceof Orderable)
                                            ((Orderable) sequence).orderFeatures();
                                        
                                        ((AtomicModifiable)sequence).setModified(true);
                                        ((AtomicModifiable)sequence).setCorrupted(false);
                                    }
                                };
                            
                            try
                            {
                                SeqEditSupport.invokeAtomicOnSequence(sequence, runnable);
                            }
                            catch(IOException ioEx)
                            {
                                // Logged at INFO with the sequence name as the message; the
                                // remaining sequences are still processed, and one beep follows at
                                // the end.
                                LOG.log(Level.INFO, sequence.getName(), ioEx);
                                beep = true;
                            }
                        }
                    }
                    if(beep)
                    {
                        Toolkit.getDefaultToolkit().beep();
                    }
                }
            });
    }
}
