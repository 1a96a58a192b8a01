package org.taldavik.modules.seqviewer.features;

import java.util.IdentityHashMap;
import java.util.Map;
import java.util.logging.Logger;

import org.biojava.utils.ChangeType;
import org.biojavax.bio.seq.RichSequence;
import org.taldavik.ibe.seqcore.sequences.ExtraFeatureHolder;

/** Class is the same, but only Extra features are rendered
 * out of original Features.
 */
public class ExtraFeatureLineSwitch extends FeatureLineSwitch {

    private static final Logger LOGGER = Logger.getLogger(ExtraFeatureLineSwitch.class.getName());
    /**
     * The extra-feature change type is what makes this switch listen for extra features instead of
     * ordinary ones.
     */
    private static ChangeType changeType = ExtraFeatureHolder.EXTRAFEATURES;
    /**
     * Keyed by identity, so two equal but distinct sequence objects get separate switches.
     */
    private static Map<RichSequence, ExtraFeatureLineSwitch> switchesBySequence = new IdentityHashMap<>();
    
    /** Adds {@code FeatureEventPiper} to the switch of its sequence, creating the switch if needed. */
    public static synchronized void addPiper(FeatureEventPiper piper) {
        RichSequence seq = piper.getSequence();
        ExtraFeatureLineSwitch ls;
        if (!switchesBySequence.containsKey(seq)) {
            ls = new ExtraFeatureLineSwitch(seq);
            switchesBySequence.put(seq, ls);
        } else {
            ls = switchesBySequence.get(seq);
        }
        ls.addSeqPiper(piper);
    }
    
    /** Removes and invalidates the switch if present for the sequence
     */
    public static synchronized void invalidatePipers(RichSequence seq) {
        ExtraFeatureLineSwitch ls = switchesBySequence.remove(seq);
        if (ls != null) {
            ls.invalidate();
        }
    }

    
    /**
     * Creates a new instance of {@code ExtraFeatureLineSwitch} for the given
     * sequence.
     */
    protected ExtraFeatureLineSwitch(RichSequence seq) {
        super(seq);
    }

    @Override
    protected ChangeType getChangeType() {
        return changeType;
    }

    
    
}
