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
import org.biojava.bio.seq.impl.SimpleSequence;
import org.taldavik.ibe.taldavik.output.IOProviderex;
import org.taldavik.modules.seqcore.printing.RestrictionSitePrinter;
import org.taldavik.modules.seqcore.re.REMapper;
import org.taldavik.modules.seqcore.sequences.features.RestrictionSiteNode;
import org.openide.awt.StatusDisplayer;
import org.openide.nodes.Node;
import org.openide.util.HelpCtx;
import org.openide.util.NbBundle;
import org.openide.windows.InputOutput;

/**
 * Lists every restriction site of the selected enzymes, grouped by number of cuts, for each
 * supported DNA sequence of the selection, in one output tab.
 */
public class ListAllSitesAction extends SeqDNAAction {
    public HelpCtx getHelpCtx() {
        return HelpCtx.DEFAULT_HELP;
    }

    public String getName() {
        return NbBundle.getMessage(ListAllSitesAction.class, "LBL_listallsites");
    }

    protected int getMinLength() {
        return 1;
    }

    protected int mode() {
        return 7;
    }

    protected String iconResource() {
        return "org/taldavik/modules/seqcore/resources/listallsites.gif";
    }

    /**
     * Selections holding any restriction-site feature node are refused with a status message.
     */
    protected void performAction(Node[] nodes) {
        for (int i = 0; i < nodes.length; i++) {
            if (nodes[i] instanceof RestrictionSiteNode) {
                // The message key is read from the DigestionReportAction bundle.
                StatusDisplayer.getDefault().setStatusText(NbBundle.getMessage(DigestionReportAction.class, "ERR_restriction"));
                return;
            }
        }
        super.performAction(nodes);
    }

    protected void performSeqAction(final Node node, final Sequence[] sequences, final boolean isInSequenceSource) {
        // Inside a sequence source the title comes from the first sequence, so sequences must not
        // be empty there.
        String tabColl = windowTitle(!isInSequenceSource ? node.getName() : sequences[0].getName());
        String seqname = tabColl + " (" + getName() + ")";
        // SitesListener asks for the tab by this same title, so its reports go to the tab that
        // received the header.
        InputOutput io = IOProviderex.getDefault().getIO(seqname, false);
        io.select();
        io.setFocusTaken(false);
        PrintWriter outputWriter = io.getOut();
        try {
            // The header is printed once for all sequences, before any mapping starts.
            new RestrictionSitePrinter(outputWriter).printHeader();
            for (int i = 0; i < sequences.length; i++) {
                // Sequences that isSupported rejects are skipped without any output.
                if (isSupported(sequences[i])) {
                    String name = RichIdentifier.create(sequences[i]).getDisplayName();
                    // The sequence is wrapped under its display name, so the report shows that name.
                    SimpleSequence tmp = new SimpleSequence(sequences[i], name, name, null);
                    REMapper rem = new REMapper(tmp, new SitesListener(seqname));
                    map(rem);
                }
            }
        } finally {
            outputWriter.close();
        }
    }

    /** Starts the mapping of the sites that this action lists. */
    protected void map(REMapper rem) {
        rem.mapAllSites();
    }

    /** The REMapper mode of the sites that this action lists. */
    protected int printMode() {
        return REMapper.ALL_SITES;
    }

    /**
     * Appends the sites of each mapped sequence to the output tab of the given title.
     */
    final class SitesListener implements REMapper.MapperListener {
        /**
         * This is the tab title that performSeqAction used for the header.
         */
        private String title;

        SitesListener(String title) {
            this.title = title;
        }

        public final void mappingDone(final REMapper.MappingEvent event) {
            List<RestrictionSite> vals = new LinkedList<RestrictionSite>();
            // Only RestrictionSite features of the mapped sequence are collected for the listing.
            FeatureHolder fsites = event.getMappedSequence().filter(new FeatureFilter.ByClass(RestrictionSite.class));
            for (Iterator sites = fsites.features(); sites.hasNext();) {
                vals.add((RestrictionSite) sites.next());
            }
            RestrictionEnzyme[] reSites = event.getsearchedSites();
            InputOutput io = IOProviderex.getDefault().getIO(title, false);
            io.select();
            io.setFocusTaken(false);
            PrintWriter outputWriter = io.getOut();
            try {
                // printMode() of the enclosing action is used, so each subclass changes what is
                // listed.
                new RestrictionSitePrinter(outputWriter).Print((Sequence) event.getSource(), reSites, vals, printMode());
            } finally {
                outputWriter.close();
            }
        }
    }
}
