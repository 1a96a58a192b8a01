/*
 * Base for the viewer's nucleotide actions. It loosens SeqNucleicAction's enablement depending on
 * the SeqProvider objects found in the global action context.
 */
package org.taldavik.modules.seqviewer.actions;

import java.util.ArrayList;
import java.util.Collection;

import org.mellavio.modules.biocore.actions.SeqNucleicAction;
import org.mellavio.modules.biocore.sequences.SeqProvider;
import org.openide.nodes.Node;
import org.openide.util.Lookup;
import org.openide.util.Utilities;

abstract public class ViewerDNAAction extends SeqNucleicAction {

    @Override
    protected boolean enable(Node[] nodes) {

        Lookup context = Utilities.actionsGlobalContext();

        Collection<SeqProvider> allLookups = (Collection<SeqProvider>) context.lookupAll(SeqProvider.class);
        Collection<SeqProvider> selLookups = new ArrayList<SeqProvider>();
        // Only providers whose getSeqPosition equals 200 are kept.
        for (SeqProvider prov : allLookups) {
            if (prov.getSeqPosition() == 200) {
                selLookups.add(prov);
            }
        }
        // With no such provider the action is enabled outright; otherwise SeqNucleicAction's own
        // check on the nodes decides.
        if (selLookups.isEmpty()) {
            return true;
        }
        return super.enable(nodes);
    }

}
