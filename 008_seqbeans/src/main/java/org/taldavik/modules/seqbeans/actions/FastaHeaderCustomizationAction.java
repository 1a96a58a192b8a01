/*
 * Opens the header customizer dialog and returns its ElementModifier, relying on the inherited
 * performActionAtomic to cast it and call Transform on every element; a null result cancels the
 * action.
 */
package org.taldavik.modules.seqbeans.actions;

import java.util.logging.Logger;

import org.taldavik.modules.seqbeans.fasta.HeaderCustomizerPanel;
import org.taldavik.modules.seqbeans.sequences.ElementModifier;
import org.openide.util.HelpCtx;
import org.openide.util.NbBundle;

public class FastaHeaderCustomizationAction extends FastaCustomizerAction {

    static final Logger logger = Logger.getLogger(FastaHeaderCustomizationAction.class.getName());

    public FastaHeaderCustomizationAction() {
    }

    @Override
    public String getName() {
        return NbBundle.getMessage(FastaCutterAction.class, "LBL_fastaheadercustomization");
    }

    @Override
    public HelpCtx getHelpCtx() {
        return null;
    }

    @Override
    protected ElementModifier getCustomizer() {
        return HeaderCustomizerPanel.showHeaderCustomizer();
    }
}
