/*
 * Finds the restriction enzymes that cut any of the chosen sequences and adds them to the chooser
 * window. performSeqAction builds a RestrictionSiteCollector over the manager's enzyme list with
 * isoschizomers left out, scans every sequence in one collectSites call, and passes the result to
 * the chooser instance that findDefault returns.
 */
package org.taldavik.modules.seqcore.sequences.features.actions;

import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;

import org.mellavio.modules.biocore.actions.SeqDNAAction;
import org.biojava.bio.molbio.RestrictionEnzyme;
import org.biojava.bio.seq.Sequence;
import org.taldavik.modules.seqcore.re.DefaultRestrictionManager;
import org.taldavik.modules.seqcore.re.REChooserTopComponent;
import org.taldavik.modules.seqcore.re.RestrictionSiteCollector;
import org.openide.nodes.Node;
import org.openide.util.HelpCtx;
import org.openide.util.NbBundle;

/**
 * Adds the enzymes that cut the sequences of the selection to the enzymes selected in the
 * restriction enzyme chooser; one enzyme per group of isoschizomers is tested.
 */
public class SelectRestrictionEnzymesAction extends SeqDNAAction {

    public HelpCtx getHelpCtx() {
        return HelpCtx.DEFAULT_HELP;
    }

    public String getName() {
        return NbBundle.getMessage(SelectRestrictionEnzymesAction.class, "LBL_selectrestrictionenzymes");
    }

    protected int getMinLength() {
        return 1;
    }

    protected int mode() {
        return MODE_ANY;
    }

    /**
     * All of seqs are scanned together as one list, so an enzyme is kept if it cuts at least one
     * of them.
     */
    protected void performSeqAction(Node node, Sequence[] seqs, boolean elementLevel) {
        Collection<RestrictionEnzyme> enzymes = new RestrictionSiteCollector(
                DefaultRestrictionManager.getDefault().getAllRestrictionEnzymesWithoutIsoschizomers()).
                collectSites(Arrays.asList(seqs));
        // The HashSet keeps each enzyme once, even if the returned collection repeats it, before
        // the chooser adds them.
        REChooserTopComponent.findDefault().addRestrictionEnzyme(new HashSet<RestrictionEnzyme>(enzymes));
    }
}
