/*
 * Opens the cutter dialog and applies the SeqModifier.Transformer it returns to every element of
 * each selected FASTA file, through each element's own SeqModifier cookie.
 */
package org.taldavik.modules.seqbeans.actions;

import java.util.logging.Logger;

import org.mellavio.modules.seqformat.source.Element;
import org.mellavio.modules.seqformat.source.SrcElement;
import org.taldavik.ibe.seqcore.sequences.SeqModifier;
import org.taldavik.modules.seqbeans.fasta.CutterPanel;
import org.openide.util.HelpCtx;
import org.openide.util.NbBundle;

public class FastaCutterAction extends FastaCustomizerAction {

    static final Logger logger = Logger.getLogger(FastaCutterAction.class.getName());

    public FastaCutterAction() {
    }

    @Override
    public String getName() {
        return NbBundle.getMessage(FastaCutterAction.class, "LBL_fastacutter");
    }

    @Override
    public HelpCtx getHelpCtx() {
        return null;
    }

    @Override
    protected SeqModifier.Transformer getCustomizer() {
        // A null result from the dialog makes performAction stop before any background work.
        return CutterPanel.showCutterCustomizer();
    }

    @Override
    protected void performActionAtomic(SrcElement sourceElement, Object customizer) {
        // Unlike the inherited ElementModifier path, this override declares no SrcException, so
        // only unchecked exceptions can leave it; each element's SeqModifier cookie carries out
        // the change.
        SeqModifier.Transformer strpr = (SeqModifier.Transformer) customizer;
        Element[] elements = sourceElement.getAllElements();
        for (Element element : elements) {
            SeqModifier mod;

            mod = (SeqModifier) element.getCookie(SeqModifier.class);
            mod.ModifySequences(strpr);
        }
    }
}
