/*
 * Keeps the selection handling of ListAllSitesAction but replaces the per-sequence work. One
 * output tab is fetched, titled from the node name or the first sequence's name. Each supported
 * sequence is mapped for all sites, and each mapping's listener reaches the tab by the same title
 * and prints an ASCII map into it.
 */
package org.taldavik.modules.seqcore.actions.restriction;

import java.io.PrintWriter;

import org.mellavio.modules.biocore.sequences.RichIdentifier;
import org.biojava.bio.seq.Sequence;
import org.biojava.bio.seq.impl.SimpleSequence;
import org.taldavik.ibe.taldavik.output.IOProviderex;
import org.taldavik.modules.seqcore.printing.SeqPrinterFactory;
import org.taldavik.modules.seqcore.printing.SeqPrinterInterruptException;
import org.taldavik.modules.seqcore.re.REMapper;
import org.openide.ErrorManager;
import org.openide.nodes.Node;
import org.openide.util.NbBundle;
import org.openide.windows.InputOutput;

/**
 * Draws an ASCII restriction map of the selected enzymes for each supported DNA sequence of the
 * selection, in one output tab.
 */
public class MapAllSitesAction extends ListAllSitesAction {
    public String getName() {
        return NbBundle.getMessage(MapAllSitesAction.class, "LBL_mapallsites");
    }

    protected String iconResource() {
        return "org/taldavik/modules/seqcore/resources/mapallsites.gif";
    }

    /**
     * Unlike the parent, no header is printed and no writer is held here; the tab is only fetched
     * and selected, and all printing happens in MapListener once each mapping is done. When
     * isInSequenceSource is true, sequences must hold at least one element, because its first name
     * gives the title.
     */
    protected void performSeqAction(final Node node, final Sequence[] sequences, final boolean isInSequenceSource) {
        String tabColl = windowTitle(!isInSequenceSource ? node.getName() : sequences[0].getName());
        String seqname = tabColl + " (" + getName() + ")";
        InputOutput io = IOProviderex.getDefault().getIO(seqname, false);
        io.select();
        io.setFocusTaken(false);
        for (int i = 0; i < sequences.length; i++) {
            if (isSupported(sequences[i])) {
                String name = RichIdentifier.create(sequences[i]).getDisplayName();
                // The sequence is wrapped under its display name, so the map shows that name.
                SimpleSequence tmp = new SimpleSequence(sequences[i], name, name, null);
                REMapper rem = new REMapper(tmp, new MapListener(seqname));
                rem.mapAllSites();
            }
        }
    }

    /**
     * Prints the map of each mapped sequence to the output tab of the given title.
     */
    final class MapListener implements REMapper.MapperListener {
        /**
         * The same title that performSeqAction builds, so the listener and the action reach the
         * tab of the same name.
         */
        private String title;

        MapListener(String title) {
            this.title = title;
        }

        public final void mappingDone(final REMapper.MappingEvent event) {
            InputOutput io = IOProviderex.getDefault().getIO(title, false);
            io.select();
            io.setFocusTaken(false);
            // A writer is taken and closed for each finished mapping, so every sequence's map is
            // written through its own writer.
            PrintWriter outputWriter = io.getOut();
            try {
                SeqPrinterFactory.MakeSimpleREMapPrinter(outputWriter).print(event.getMappedSequence());
            } catch (SeqPrinterInterruptException e) {
                ErrorManager.getDefault().notify(ErrorManager.INFORMATIONAL, e);
            } finally {
                outputWriter.close();
            }
        }
    }
}
