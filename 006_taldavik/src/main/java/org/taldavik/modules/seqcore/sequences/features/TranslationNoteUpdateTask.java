/*
 * Background task that writes an integer into a translation-related note and then recomputes the
 * feature's translation, both within one atomic edit of the sequence. It can be built from a
 * translation table property or straight from a node, and an I/O failure of the edit is logged and
 * signalled with a beep.
 */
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
 * Writes a new translation table or codon start in one atomic edit of the sequence and recomputes the translation
 * of the feature.
 */
final class TranslationNoteUpdateTask implements Runnable
{
    private static final Logger LOG = Logger.getLogger(TranslationNoteUpdateTask.class.getName());

    private final RichFeatureNode node;
    private final Note note;
    private final int table;
    private final RichSequence sequence;

    TranslationNoteUpdateTask(RichFeatureNode.TranslTableProperty property, Note note, int table, RichSequence sequence)
    {
        // Uses the property's outer node, so both constructors end with the same state.
        this(property.outerNode(), note, table, sequence);
    }

    TranslationNoteUpdateTask(RichFeatureNode node, Note note, int value, RichSequence sequence)
    {
        this.node = node;
        this.note = note;
        // The value is stored as "table" whichever note it is meant for, for example a codon
        // start.
        this.table = value;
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
                    // The note is written before the translation is recomputed, so the
                    // recomputation runs after the new value is in place. Both steps form one edit
                    // of the sequence.
                    note.setValue(String.valueOf(table));
                    FeatureUtilities.setTranslation(node.getFeature());
                }
            });
        }
        catch (IOException ex)
        {
            // The sequence name serves as the log message, and the beep is the only feedback.
            LOG.log(Level.INFO, sequence.getName(), ex);
            Toolkit.getDefaultToolkit().beep();
        }
    }
}
