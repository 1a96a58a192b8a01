/*
 * Background task that writes a new value into the note held by a note property. The write is
 * wrapped in one atomic edit of the sequence, so listeners see a single change; an I/O failure of
 * the edit is logged and signalled with a beep.
 */
package org.taldavik.modules.seqcore.sequences.features;

import java.awt.Toolkit;
import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.biojava.utils.ChangeVetoException;
import org.biojavax.bio.seq.RichSequence;
import org.taldavik.modules.seqformat.source.SeqEditSupport;

/**
 * Writes the new value of a note property in one atomic edit of the sequence.
 */
final class NoteUpdateTask implements Runnable
{
    private static final Logger LOG = Logger.getLogger(NoteUpdateTask.class.getName());

    private final RichFeatureNode.NoteProperty property;
    private final String value;
    private final RichSequence sequence;

    NoteUpdateTask(RichFeatureNode.NoteProperty property, String value, RichSequence sequence)
    {
        this.property = property;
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
                    // The property's note object is changed in place, so every holder of that note
                    // sees the new value.
                    property.note.setValue(value);
                }
            });
        }
        catch (IOException ex)
        {
            // The sequence name serves as the log message, and the beep is the only notice the
            // user gets.
            LOG.log(Level.INFO, sequence.getName(), ex);
            Toolkit.getDefaultToolkit().beep();
        }
    }
}
