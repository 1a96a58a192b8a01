package org.taldavik.modules.seqcore.sequences.features;

import java.awt.Toolkit;
import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.biojava.utils.ChangeVetoException;
import org.biojavax.Note;
import org.biojavax.bio.seq.RichSequence;
import org.taldavik.modules.seqformat.source.SeqEditSupport;

/**
 * Writes a new codon start in one atomic edit of the sequence and recomputes the translation of the feature.
 */
final class RichFeatureNodeClosure7 implements Runnable
{
    private static final Logger LOG = Logger.getLogger(RichFeatureNodeClosure7.class.getName());

    private final RichFeatureNode.CodonStartProperty property;
    private final Note note;
    private final int value;
    private final RichSequence sequence;

    RichFeatureNodeClosure7(RichFeatureNode.CodonStartProperty property, Note note, int value, RichSequence sequence)
    {
        this.property = property;
        this.note = note;
        this.value = value;
        this.sequence = sequence;
    }

    @Override
    public void run()
    {
        try
        {
            SeqEditSupport.invokeAtomicOnSequence(sequence, new SeqEditSupport.BioExceptionalRunnable()
            {
                @Override
                public void run() throws ChangeVetoException
                {
                    note.setValue(String.valueOf(value));
                    FeatureUtilities.setTranslation(property.outerNode().getFeature());
                }
            });
        }
        catch (IOException ex)
        {
            LOG.log(Level.INFO, sequence.getName(), ex);
            Toolkit.getDefaultToolkit().beep();
        }
    }
}
