/*
 * Extracts motifs from FASTA sequences. The action enables only for FASTA files whose data object
 * is a SequenceCookie reporting format 131072. It opens the motif dialog and hands the returned
 * transformer to each element's SeqModifier cookie.
 */
package org.taldavik.modules.seqbeans.actions;

import java.util.logging.Logger;

import org.mellavio.modules.biocore.sequences.SequenceCookie;
import org.mellavio.modules.seqformat.source.Element;
import org.mellavio.modules.seqformat.source.SrcElement;
import org.taldavik.ibe.seqcore.sequences.SeqModifier;
import org.taldavik.modules.seqbeans.fasta.MotifExtractorPanel;
import org.openide.filesystems.FileObject;
import org.openide.loaders.DataObject;
import org.openide.nodes.Node;
import org.openide.util.HelpCtx;
import org.openide.util.Lookup;
import org.openide.util.NbBundle;

/** Action that extracts motifs from FASTA sequences using the motif customizer.
 *
 */
public class FastaExtractAction extends FastaCustomizerAction {

    static final Logger logger = Logger.getLogger(FastaExtractAction.class.getName());

    public FastaExtractAction() {
    }

    @Override
    public String getName() {
        return NbBundle.getMessage(FastaExtractAction.class, "LBL_fastaextractor");
    }

    @Override
    public HelpCtx getHelpCtx() {
        return null;
    }

    /**
     * Uses the same MIME test as the base count, with two further conditions: the DataObject must
     * itself implement SequenceCookie, and its getSequenceFormat() must equal 131072. A FASTA node
     * that fails either condition is not counted, but because mode() gives MODE_ANY, the action
     * still enables if another selected node passes.
     */
    @Override
    protected int resolveSupported(Node[] nodes) {
        int supported = 0;
        for (Node node : nodes) {
            DataObject dobj;
            Lookup l = node.getLookup();
            if (((l != null) &&
                    ((dobj = l.lookup(DataObject.class)) != null))) {
                FileObject f = dobj.getPrimaryFile();
                if ((f != null) && ("text/biology-seq-fasta".equals(f.getMIMEType()))) {

                    if (dobj instanceof SequenceCookie) {
                        if (((SequenceCookie) dobj).getSequenceFormat() == 131072) {
                            supported++;
                        }
                    }
                }
            }
        }
        return supported;
    }

    @Override
    protected SeqModifier.Transformer getCustomizer() {
        // A null result from the dialog cancels the action in performAction.
        return MotifExtractorPanel.showMotifCustomizer();
    }

    @Override
    protected void performActionAtomic(SrcElement sourceElement, Object customizer) {
        // Every element from getAllElements is passed through its own SeqModifier cookie with the
        // same transformer, in the order the elements are returned.
        SeqModifier.Transformer strpr = (SeqModifier.Transformer) customizer;
        Element[] elements = sourceElement.getAllElements();
        for (Element element : elements) {
            SeqModifier mod;

            mod = (SeqModifier) element.getCookie(SeqModifier.class);
            mod.ModifySequences(strpr);
        }
    }
}
