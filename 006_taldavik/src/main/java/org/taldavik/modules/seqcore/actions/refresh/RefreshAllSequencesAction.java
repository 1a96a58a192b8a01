/*
 * Reorders the features of every sequence under the selected sequence data objects, as a
 * background task. For each node it gets the parsing support from the node's lookup, requires a
 * rich source whose parse status is OK or partial, and walks all of that source's rich sequence
 * elements. Each sequence that can be flagged is changed in one atomic edit: its features are
 * ordered when it is orderable, it is marked modified and its corrupted flag is cleared. Failed
 * edits are logged and answered with a single beep after the loop.
 */
package org.taldavik.modules.seqcore.actions.refresh;

import java.awt.Toolkit;
import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.mellavio.modules.seqformat.SeqDataObject;
import org.mellavio.modules.seqformat.parser.ParsingSupport;
import org.mellavio.modules.seqformat.source.SrcCookie;
import org.mellavio.modules.seqformat.source.SrcElement;
import org.biojavax.bio.seq.RichSequence;
import org.taldavik.ibe.seqcore.sequences.AtomicModifiable;
import org.taldavik.ibe.seqcore.sequences.Orderable;
import org.taldavik.modules.seqformat.source.RichSeqElement;
import org.taldavik.modules.seqformat.source.RichSrcElement;
import org.taldavik.modules.seqformat.source.SeqEditSupport;
import org.openide.nodes.Node;
import org.openide.util.HelpCtx;
import org.openide.util.NbBundle;
import org.openide.util.RequestProcessor;
import org.openide.util.actions.CookieAction;

/** This class is for reordering the features of all sequences in the selected data objects.
 */
public class RefreshAllSequencesAction extends CookieAction
{
    final static Logger LOG = Logger.getLogger(RefreshAllSequencesAction.class.getName());
    
    static final long serialVersionUID = 1L;

    /**
     * Looks up a localized string in this class's resource bundle; here it supplies the action
     * name.
     */
    static String getString(String key)
    {
        return NbBundle.getMessage(RefreshAllSequencesAction.class, key);
    }
    
    protected String iconResource ()
    {
        return "org/taldavik/modules/seqcore/resources/refresh.gif";
    }

    public String getName()
    {
        return getString("LBL_RefreshAllSequencesAction");
    }

    public HelpCtx getHelpCtx()
    {
      return null;
    }

    /**
     * Only nodes that carry a sequence data object can enable the action.
     */
    private static final Class[] COOKIE_CLASSES = { SeqDataObject.class };

    @Override
    protected Class[] cookieClasses()
    {
        return COOKIE_CLASSES;
    }

    @Override
    protected int mode()
    {
        // MODE_ALL: the action is enabled only when every selected node has a cookie of the
        // classes above.
        return CookieAction.MODE_ALL;
    }

    @Override
    protected void performAction(final Node[] nodes)
    {
        // The work is posted to the shared request processor, so the caller does not wait for the
        // loop; the node array is the selection captured when the action fired.
        RequestProcessor.getDefault().post(
            new Runnable()
            {
                public void run()
                {
                    boolean beep = false;
                    
                    for(int nodeCounter=0; nodeCounter<nodes.length; nodeCounter++)
                    {
                        Node node = nodes[nodeCounter];
                        
                        ParsingSupport supp = (ParsingSupport) node.getLookup().lookup(SrcCookie.class);
                        // Nodes without a rich source (FASTA files have their own) are skipped without
                        // any signal.
                        if(supp == null || !(supp.getSource() instanceof RichSrcElement))
                            continue;
                        
                        // only parsed or partly parsed sources can be refreshed
                        RichSrcElement re = (RichSrcElement)supp.getSource();
                        // A node whose source is neither OK nor partial beeps at once and ends the
                        // whole run, so later nodes are not refreshed and the deferred beep below
                        // is not reached.
                        if(re.getStatus() != SrcElement.STATUS_OK &&
                                re.getStatus() != SrcElement.STATUS_PARTIAL)
                        {
                            Toolkit.getDefaultToolkit().beep();
                            return;
                        }                 
                        
                        RichSeqElement[] allRSE = re.getAllRichSeqElements();
                        
                        for(int rseCounter=0; rseCounter<allRSE.length; rseCounter++)
                        {
                            final RichSeqElement elem = allRSE[rseCounter];
                            final RichSequence sequence = elem.getSequence();
                            
                            // Sequences that are not atomic-modifiable are left untouched and
                            // cause no beep.
                            if(sequence instanceof AtomicModifiable)
                            {
                                // Ordering comes first, so the modified flag set afterwards covers
                                // the reordered state; clearing the corrupted flag happens inside
                                // the same atomic edit.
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
                                    // The failure is logged at FINE with an empty message and
                                    // recorded, and the loop goes on with the remaining sequences.
                                    LOG.log(Level.FINE, "", ioEx);
                                    beep = true;
                                }
                            }
                        }
                    }
                    // One beep is sounded no matter how many sequences failed.
                    if(beep)
                    {
                        Toolkit.getDefaultToolkit().beep();
                    }
                }
            });
    }

    protected boolean asynchronous()
    {
        // Returning false makes performAction run synchronously on the calling thread; the posting
        // to the request processor above moves the work off that thread.
        return false;
    }
}
