/*
 * Prints a restriction digestion report for the selected DNA sequences into an output tab.
 * performAction refuses any selection that contains a restriction site node, then hands over to
 * the inherited DNA sequence action, which calls performSeqAction with the resolved sequences.
 * That method names a tab after the sequence, prints a header, and runs a restriction mapping on a
 * fresh copy of each supported sequence. When a mapping is reported done, the listener collects
 * the restriction site features of the mapped sequence and prints them into the tab with the same
 * name.
 */
package org.taldavik.modules.seqcore.actions.restriction;

import java.io.PrintWriter;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import org.mellavio.modules.biocore.actions.SeqDNAAction;
import org.mellavio.modules.biocore.sequences.RichIdentifier;
import org.biojava.bio.molbio.RestrictionEnzyme;
import org.biojava.bio.molbio.RestrictionSite;
import org.biojava.bio.seq.FeatureFilter;
import org.biojava.bio.seq.FeatureHolder;
import org.biojava.bio.seq.Sequence;
import org.biojavax.bio.seq.RichSequence;
import org.biojavax.bio.seq.SimpleRichSequence;
import org.taldavik.ibe.taldavik.output.IOProviderex;
import org.taldavik.modules.seqcore.printing.RestrictionSitePrinter;
import org.taldavik.modules.seqcore.re.REMapper;
import org.taldavik.modules.seqcore.sequences.features.RestrictionSiteNode;
import org.openide.awt.StatusDisplayer;
import org.openide.nodes.Node;
import org.openide.util.HelpCtx;
import org.openide.util.NbBundle;
import org.openide.util.actions.CookieAction;
import org.openide.windows.InputOutput;

public class DigestionReportAction extends SeqDNAAction
{

    public HelpCtx getHelpCtx()
    {
        return HelpCtx.DEFAULT_HELP;
    }

    public String getName()
    {
        return NbBundle.getMessage(DigestionReportAction.class, "LBL_digestionreport");
    }
    
    @Override
    protected int getMinLength()
    {
        return 1;
    }

    @Override
    protected int mode()
    {
        return CookieAction.MODE_ANY;
    }
    
    protected String iconResource()
    {
        return "org/taldavik/modules/seqcore/resources/redigestion.gif";
    }

    @Override
    protected void performAction(Node[] nodes)
    {
        for(int counter=0; counter<nodes.length; counter++)
        {
            // One restriction site node anywhere in the selection cancels the whole report and
            // shows an error in the status bar instead.
            if(nodes[counter] instanceof RestrictionSiteNode)
            {
                StatusDisplayer.getDefault().setStatusText(NbBundle.getMessage(
                        DigestionReportAction.class, "ERR_digestion"));
                return;
            }
        }
        
        super.performAction(nodes);
    }

    
    
    @Override
    protected void performSeqAction(Node node, Sequence[] sequences, boolean treeSelected)
    {
        // When the selection does not come from the tree, the node name is used; otherwise the
        // first sequence's name is used, so the array must then hold at least one sequence.
        String sequenceName = (!treeSelected ? node.getName() : sequences[0].getName());
        
        // The listener reopens the tab by this exact name. For example, a sequence named seq1
        // gives the window title for seq1 followed by the localized report label in parentheses.
        String ioName = windowTitle(sequenceName) + " (" + 
            NbBundle.getMessage(DigestionReportAction.class, "LBL_digestionreport") + ")";
        
        
        InputOutput inOut = IOProviderex.getDefault().getIO(ioName, false);
        // The tab is brought to the front without taking keyboard focus.
        inOut.select();
        inOut.setFocusTaken(false);
        // This writer carries only the header and is closed in the finally block even if mapping
        // throws; the listener gets its own writer.
        PrintWriter out = inOut.getOut();
        try
        {
            RestrictionSitePrinter sitePrinter = new RestrictionSitePrinter(out);
            
            sitePrinter.printHeader();
            
            for(int i=0; i<sequences.length; i++)
            {
                // Sequences the action does not support are skipped without a message.
                if(!isSupported(sequences[i]))
                    continue;

                RichIdentifier id = RichIdentifier.create(sequences[i]);
                // Work on a new copy of the sequence with the same identifiers.
                RichSequence rs = new SimpleRichSequence(id.getNamespace(),
                        id.getName(), id.getAccession(), id.getVersion(), 
                        sequences[i], new Double( 0.0 ) );
                rs.setDescription( id.getDescription());
                rs.setIdentifier( id.getIdentifier());
                
                // The circular flag is carried over explicitly, and only a rich sequence can
                // report being circular.
                if(sequences[i] instanceof RichSequence && 
                        ((RichSequence) sequences[i]).getCircular())
                {
                    rs.setCircular(true);
                }
                
                
                ReportMapperListener mapper = 
                    new ReportMapperListener(ioName);

                // Each sequence gets its own listener and mapper, and the listener prints when the
                // mapper reports that it is done.
                REMapper remapper = new REMapper(rs, mapper);
                remapper.mapDigestion();
            }
        }
        finally
        {
            out.close();
        }
    }    
    
    /**
     * Prints the result of one mapping into the report tab whose name it was given at
     * construction.
     */
    final class ReportMapperListener implements REMapper.MapperListener
    {
        private String ioName;
        
        ReportMapperListener(String ioName)
        {
            this.ioName = ioName;
        }
        
        public final void mappingDone(REMapper.MappingEvent mprEv)
        {
            Sequence sequence = mprEv.getMappedSequence();
            RestrictionEnzyme[] enzymes = mprEv.getsearchedSites();
            
            List siteList = new LinkedList();
            
            // Only features of class RestrictionSite on the mapped sequence are collected, in the
            // order the holder iterates them.
            FeatureHolder fh = 
                sequence.filter(new FeatureFilter.ByClass(RestrictionSite.class));
            for(Iterator iter=fh.features(); iter.hasNext(); )
            {
                siteList.add((RestrictionSite) iter.next());
            }
            
            InputOutput inOut = IOProviderex.getDefault().getIO(ioName, false);
            inOut.select();
            inOut.setFocusTaken(false);
            PrintWriter out = inOut.getOut();
            try
            {
                // The event source, cast to a sequence, is passed together with the searched
                // enzymes and the sites collected from the mapped sequence.
                new RestrictionSitePrinter(out).Print((Sequence)mprEv.getSource(), 
                    enzymes, siteList, 6);
            }
            finally
            {
                // The writer is closed after each print, so every mapping fetches a fresh writer
                // for the same tab.
                out.close();
            }
        }
    }
}
