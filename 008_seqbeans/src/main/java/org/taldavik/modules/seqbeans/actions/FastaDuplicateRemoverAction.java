/*
 * Removes sequences whose identifier name repeats one seen earlier in the same file, keeping the
 * first of each; no dialog is shown.
 */
package org.taldavik.modules.seqbeans.actions;

import java.util.HashSet;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.mellavio.modules.seqformat.source.SeqElement;
import org.mellavio.modules.seqformat.source.SrcElement;
import org.mellavio.modules.seqformat.source.SrcException;
import org.openide.util.HelpCtx;
import org.openide.util.NbBundle;

/**
 * FASTA Sequence Name Deduplication: pop-up action
 * 
 */
public class FastaDuplicateRemoverAction extends FastaCustomizerAction {

    private static final Logger logger = Logger.getLogger(FastaDuplicateRemoverAction.class.getName());

    @Override
    public String getName() {
        return NbBundle.getMessage(FastaRemoverAction.class, "LBL_fastaduplicateremover");
    }

    @Override
    public HelpCtx getHelpCtx() {
        return null;
    }

    @Override
    protected Object getCustomizer() {
        // Any non-null value lets performAction continue; performActionAtomic never reads it.
        return new Object();
    }

    @Override
    protected void performActionAtomic(SrcElement sourceElement, Object customizer) {
        // The scan follows file order, so the first element with a given name is kept and later
        // ones are removed. For example, names A, B, A, C, B keep the first A, B and C and drop
        // the third and fifth elements. A failed removal is logged and the scan continues.
        final SeqElement[] seqElems = sourceElement.getAllSeqElements();
        final Set<String> uniqueIds = new HashSet<String>();
        for (final SeqElement elem : seqElems) {
            final String id = elem.getIdentifier().getName();
            if (uniqueIds.contains(id)) {
                try {
                    sourceElement.removeSeqElement(elem);
                } catch (SrcException ex) {
                    logger.log(Level.INFO, "", ex);
                }
            } else {
                uniqueIds.add(id);
            }
        }
    }
}
