/*
 * Background task that deletes the features behind a set of cookies from one sequence, all inside
 * a single atomic edit. Each feature goes either through the sequence's regular feature removal or
 * through its extra-feature store, depending on where it is held. Failures inside the edit are
 * turned into vetoes. An I/O failure of the edit is only logged and signalled with a beep.
 */
package org.taldavik.modules.seqcore.sequences.features;

import java.awt.Toolkit;
import java.io.IOException;
import java.util.Collection;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.biojava.bio.BioException;
import org.biojava.utils.ChangeVetoException;
import org.biojavax.bio.seq.RichFeature;
import org.biojavax.bio.seq.RichSequence;
import org.taldavik.ibe.seqcore.sequences.ExtraFeatureHolder;
import org.taldavik.modules.seqformat.source.SeqEditSupport;

/**
 * Deletes the features of the cookies from their sequence in one atomic edit;
 * a feature that is not a regular feature of the sequence is removed from its
 * extra features.
 */
final class DeleteFeaturesTask implements Runnable
{
    private static final Logger LOG = Logger.getLogger(DeleteFeaturesTask.class.getName());

    private final Collection<? extends RichFeatureCookie> cookies;
    private final RichSequence sequence;

    DeleteFeaturesTask(RichFeatureNode.DeleteFeatureAction action,
            Collection<? extends RichFeatureCookie> cookies, RichSequence sequence)
    {
        this.cookies = cookies;
        this.sequence = sequence;
    }

    @Override
    public void run()
    {
        try
        {
            // Wrapping the loop in one atomic edit makes the whole batch a single change of the
            // sequence, not one change per feature.
            SeqEditSupport.invokeAtomicOnSequence(sequence, new SeqEditSupport.BioExceptionalRunnable()
            {
                @Override
                public void run() throws ChangeVetoException
                {
                    for (RichFeatureCookie cookie : cookies)
                    {
                        RichFeature feature = cookie.getFeature();
                        try
                        {
                            // A feature that is neither a regular feature nor held by an
                            // ExtraFeatureHolder sequence is skipped without notice.
                            if (sequence.containsFeature(feature))
                            {
                                sequence.removeFeature(feature);
                            }
                            else if (sequence instanceof ExtraFeatureHolder)
                            {
                                ((ExtraFeatureHolder) sequence).removeExtraFeature(feature);
                            }
                        }
                        catch (BioException ex)
                        {
                            // The edit body may only throw ChangeVetoException, so a BioException
                            // is wrapped with the sequence name. This ends the loop, and the
                            // remaining cookies are not processed.
                            throw new ChangeVetoException(ex, sequence.getName());
                        }
                    }
                }
            });
        }
        catch (IOException ex)
        {
            // The sequence name serves as the log message. The beep is the only feedback the user
            // gets.
            LOG.log(Level.INFO, sequence.getName(), ex);
            Toolkit.getDefaultToolkit().beep();
        }
    }
}
