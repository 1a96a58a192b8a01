/*
 * Opens the remover dialog and returns its ElementModifier. The inherited performActionAtomic then
 * calls Transform on every element of each selected FASTA file, and a null result from the dialog
 * cancels the action.
 */
package org.taldavik.modules.seqbeans.actions;

import java.util.logging.Logger;

import org.taldavik.modules.seqbeans.fasta.RemoverPanel;
import org.taldavik.modules.seqbeans.sequences.ElementModifier;
import org.openide.util.HelpCtx;
import org.openide.util.NbBundle;

/**
 * Action that modifies FASTA sequences using the remover customizer.
 *
 */
public class FastaRemoverAction extends FastaCustomizerAction {

    static final Logger logger = Logger.getLogger(FastaRemoverAction.class.getName());

    public FastaRemoverAction() {
    }

    @Override
    public String getName() {
        return NbBundle.getMessage(FastaRemoverAction.class, "LBL_fastaremover");
    }

    @Override
    public HelpCtx getHelpCtx() {
        return null;
    }

    @Override
    protected ElementModifier getCustomizer() {
        return RemoverPanel.showRemoverCustomizer();
    }
}
