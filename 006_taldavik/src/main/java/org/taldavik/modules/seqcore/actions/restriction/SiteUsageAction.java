/*
 * Provides a menu action that reports restriction-site usage for the selected DNA sequences in an
 * output tab. The action opens a tab whose title combines the node or first sequence name with a
 * localized label, and prints a header there. Each supported sequence is copied under its display
 * name and handed to an REMapper with a SiteUsageListener. When the mapper reports a finished
 * mapping, the listener collects the RestrictionSite features and prints them to the tab with that
 * same title. Selections that contain a restriction-site node are refused with a status-bar
 * message.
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

public class SiteUsageAction extends SeqDNAAction {
    public HelpCtx getHelpCtx() {
        return HelpCtx.DEFAULT_HELP;
    }

    public String getName() {
        return NbBundle.getMessage(SiteUsageAction.class, "LBL_siteusage");
    }

    protected int getMinLength() {
        return 1;
    }

    protected int mode() {
        return 7;
    }

    protected String iconResource() {
        return "org/taldavik/modules/seqcore/resources/siteusage.gif";
    }

    /**
     * Scans the whole selection first, so one RestrictionSiteNode anywhere makes the action show
     * the error text instead of delegating to the superclass.
     */
    protected void performAction(Node[] nodes) {
        boolean containFeatures = false;
        for (int i = 0; i < nodes.length; i++) {
            if (nodes[i] instanceof RestrictionSiteNode) {
                containFeatures = true;
                break;
            }
        }
        if (containFeatures)
            StatusDisplayer.getDefault().setStatusText(NbBundle.getMessage(DigestionReportAction.class, "ERR_restriction"));
        else
            super.performAction(nodes);
    }

    protected void performSeqAction(final Node node, final Sequence[] sequences, final boolean isInSequenceSource) {
        // When isInSequenceSource is true, the title comes from sequences[0], so the array must
        // then be non-empty; otherwise the node's name is used.
        String tabColl = windowTitle(!isInSequenceSource ? node.getName() : sequences[0].getName());
        String seqname = tabColl + " (" + NbBundle.getMessage(ListUniqueSitesAction.class, "LBL_siteusage") + ")";
        InputOutput io = IOProviderex.getDefault().getIO(seqname, false);
        io.select();
        io.setFocusTaken(false);
        PrintWriter outputWriter = io.getOut();
        try {
            RestrictionSitePrinter printer =
                    new RestrictionSitePrinter(outputWriter);
            // The header is written once for the whole run; the per-sequence rows are written
            // later by the listener.
            printer.printHeader();
            for (int i = 0; i < sequences.length; i++) {
                // Unsupported sequences are skipped without any message.
                if (isSupported(sequences[i])) {

                    RichIdentifier rid = RichIdentifier.create(sequences[i]);
                    String name = rid.getDisplayName();

                    SimpleSequence tmp;

                    String seqName = name;
                    // The copy carries the display name as both its URN and its name, so the
                    // report identifies the sequence by that name.
                    tmp = new SimpleSequence(sequences[i], seqName, seqName, null);
                    // The listener gets the same tab title, so its output lands in the tab
                    // selected above.
                    SiteUsageListener l = new SiteUsageListener(seqname);
                    REMapper rem = new REMapper(tmp, l);
                    rem.requestSiteUsage();
                }
            }
        } finally {
            // Closing in finally releases this writer even if mapping throws; the listener opens
            // its own writer.
            outputWriter.close();
        }
    }

    /**
     * Receives mapper results and writes one sequence's site listing per mapping event.
     */
    final class SiteUsageListener implements REMapper.MapperListener {
        private String title;

        SiteUsageListener(String title) {
            this.title = title;
        }

        public final void mappingDone(final REMapper.MappingEvent event) {
            Sequence seq = event.getMappedSequence();
            FeatureHolder fsites;
            RestrictionEnzyme reSites[] = event.getsearchedSites();
            List vals = new LinkedList();
            // Only features whose class is RestrictionSite pass the filter, so other feature types
            // on the mapped sequence never reach the printer.
            FeatureFilter dnaSite = new FeatureFilter.ByClass(RestrictionSite.class);
            fsites = seq.filter(dnaSite);

            Iterator sites = fsites.features();
            while (sites.hasNext()) {
                RestrictionSite rs = (RestrictionSite) sites.next();
                vals.add(rs);
            }
            InputOutput io = IOProviderex.getDefault().getIO(title, false);
            io.select();
            io.setFocusTaken(false);
            PrintWriter outputWriter = io.getOut();
            try {
                RestrictionSitePrinter printer =
                    new RestrictionSitePrinter(outputWriter);
                // The event source must be a Sequence or this cast fails; the searched enzymes and
                // the collected sites are printed together.
                printer.Print((Sequence) event.getSource(), reSites, vals, 5);
            } finally {
                outputWriter.close();
            }
        }
    }
}
