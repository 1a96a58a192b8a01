/*
 * A nucleic-acid transformation action that replaces each input sequence with its reverse
 * complement, built by SequenceFactory. The transformer is created lazily and kept in a static
 * field, so every instance of the action shares it. Transform holds the inherited modifierLock for
 * its whole run, which serializes it with other code that locks the same object.
 */
package org.taldavik.modules.seqcore.actions.transformation;

import org.biojava.bio.BioException;
import org.biojava.bio.seq.Sequence;
import org.taldavik.ibe.seqcore.sequences.SeqModifier;
import org.taldavik.modules.seqcore.sequences.SequenceFactory;
import org.openide.util.HelpCtx;
import org.openide.util.NbBundle;

public class RevCompTransformerAction extends SeqNucleicTransformerAction {

    /**
     * Static, so it is shared by all instances of this action and created on the first
     * getTransformer call.
     */
    private static SeqModifier.Transformer transformer;

    public HelpCtx getHelpCtx() {
        return HelpCtx.DEFAULT_HELP;
    }

    @Override
    public String getName() {
        return NbBundle.getMessage(RevCompTransformerAction.class, "LBL_SeqRevComp");
    }

    protected int mode() {
        return 7;
    }

    protected String iconResource() {
        return "org/taldavik/modules/seqcore/resources/dnaRC.gif";
    }

    @Override
    protected SeqModifier.Transformer getTransformer() {
        if (transformer == null)
            transformer = new RevCompTransformer();
        return transformer;
    }

    final class RevCompTransformer implements SeqModifier.Transformer {
        public final Sequence[] Transform(Sequence[] sequences) throws BioException {
            // Holding modifierLock keeps this transformation from running at the same time as any
            // other code that locks it.
            synchronized (modifierLock) {
                final Sequence[] data;
                // A null or empty input yields a new empty array, never null.
                if (sequences == null || (data = sequences).length == 0)
                    return new Sequence[0];
                Sequence[] RichSequences = new Sequence[data.length];
                for (int i = 0; i < data.length; i++) {
                    // Output index i always holds the reverse complement of input index i, so
                    // order and count match the input.
                    RichSequences[i] = SequenceFactory.getReverseComplementSequence(data[i]);
                }
                return RichSequences;
            }
        }
    }
}
