/*
 * Background task that sets a new location on the feature of a location property's node. It runs
 * inside one atomic edit of the feature's parent sequence, and an I/O failure of the edit is
 * logged and signalled with a beep.
 */
package org.taldavik.modules.seqcore.sequences.features;

import java.awt.Toolkit;
import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.biojava.bio.seq.FeatureHolder;
import org.biojava.utils.ChangeVetoException;
import org.biojavax.bio.seq.RichLocation;
import org.biojavax.bio.seq.RichSequence;
import org.taldavik.modules.seqformat.source.SeqEditSupport;

/**
 * Moves the feature of a location property to its new location in one atomic edit of the sequence.
 */
final class LocationUpdateTask implements Runnable
{
    private static final Logger LOG = Logger.getLogger(LocationUpdateTask.class.getName());

    private final RichFeatureNode.LocationProperty property;
    private final RichLocation location;
    private final RichSequence sequence;

    LocationUpdateTask(RichFeatureNode.LocationProperty property, RichLocation location, FeatureHolder parent)
    {
        this.property = property;
        this.location = location;
        // The parent must be a RichSequence; any other FeatureHolder fails here with a
        // ClassCastException when the task is created.
        this.sequence = (RichSequence) parent;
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
                    // The feature is read through the property's outer node when the edit runs, so
                    // the location goes to whatever feature that node holds at that moment.
                    property.outerNode().getFeature().setLocation(location);
                }
            });
        }
        catch (IOException ex)
        {
            // The failure is logged at INFO with the sequence name as the message, and the user
            // hears only a beep.
            LOG.log(Level.INFO, sequence.getName(), ex);
            Toolkit.getDefaultToolkit().beep();
        }
    }
}
