/*
 * Keeps one switch per RichSequence, looked up by object identity. Each switch listens for
 * features being added to or removed from that sequence and for type changes on its features. It
 * forwards each event to the piper registered under the feature's type string. addPiper creates
 * the switch on first use and registers the piper, while invalidatePipers drops the switch and
 * detaches its listeners. Event dispatch runs under the per-instance lock object, registration and
 * invalidation lock the instance itself, and the static registry methods lock the class.
 */
package org.taldavik.modules.seqviewer.features;

import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.biojava.bio.seq.Feature;
import org.biojava.bio.seq.FeatureHolder;
import org.biojava.utils.ChangeEvent;
import org.biojava.utils.ChangeListener;
import org.biojava.utils.ChangeType;
import org.biojava.utils.ChangeVetoException;
import org.biojavax.bio.seq.RichFeature;
import org.biojavax.bio.seq.RichSequence;

/**
 * Listens to feature additions and removals on a RichSequence and to
 * feature type changes, and routes them to the registered pipers by
 * feature type. One switch exists per sequence.
 */

public class FeatureLineSwitch implements ChangeListener {

    private static final Logger logger = 
            Logger.getLogger(FeatureLineSwitch.class.getName());

    /**
     * The sequence-level change type the switch subscribes to and filters on in postChange; it is
     * read through getChangeType so a subclass can use another type.
     */
    private static ChangeType changeType = FeatureHolder.FEATURES;

    private static Map<RichSequence, FeatureLineSwitch> switchesBySequence;
    static {
        // An IdentityHashMap gives two distinct sequence objects separate switches even when they
        // are equals(), so each switch belongs to the exact object it listens on.
        switchesBySequence = new IdentityHashMap<RichSequence, FeatureLineSwitch>();
    }
    /**
     * Being synchronized on the class, two concurrent callers cannot each create a switch for the
     * same sequence.
     */
    public static synchronized void addPiper(final FeatureEventPiper piper) {
        RichSequence seq = piper.getSequence();
        FeatureLineSwitch fls;
        if (! switchesBySequence.containsKey(seq)) {
            fls = new FeatureLineSwitch(seq);
            switchesBySequence.put(seq, fls);
        }
        else {
            fls = switchesBySequence.get(seq);
        }
        fls.addSeqPiper(piper);
    }

    /**
     * A null or unregistered sequence is ignored; after removal, a later addPiper for the same
     * sequence builds a fresh switch.
     */
    public static synchronized void invalidatePipers(RichSequence seq) {
        if (seq != null && switchesBySequence.containsKey(seq)) {
            FeatureLineSwitch fls = switchesBySequence.remove(seq);
            if (fls != null) {
                fls.invalidate();
            }
        }
    }

    /**
     * Guards event dispatch in postChange and in the type listener, separately from the instance
     * monitor used by addSeqPiper and invalidate.
     */
    private final Object lock = new Object();

    /**
     * Pipers are keyed by getKey(), and that key is matched against feature.getType() when events
     * are routed.
     */
    private Map<String, FeatureEventPiper> pipersByKey;
    private RichSequence sequence;
    private TypeChangeListener featureListener;

    protected
        FeatureLineSwitch(final RichSequence seq) {
        sequence = seq;
        // Existing features get the type listener in the loop below; features added later get it
        // in postChange.
        sequence.addChangeListener(this, getChangeType());
        featureListener = new TypeChangeListener(this);
        Iterator iter = ((FeatureHolder)(sequence)).features();
        while (iter.hasNext()) {
            RichFeature feature = (RichFeature) iter.next();
            feature.addChangeListener(featureListener,
                                      RichFeature.TYPETERM);
        }
        pipersByKey = new HashMap<String, FeatureEventPiper>();
    }

    protected ChangeType getChangeType() {
        return changeType;
    }

    /**
     * Only one piper per key is kept; on a duplicate key the first piper stays and only the
     * assertion fires, if assertions are enabled.
     */
    protected synchronized
        void addSeqPiper(final FeatureEventPiper piper) {
        String key = piper.getKey();
        if (! pipersByKey.containsKey(key)) {
            pipersByKey.put(key, piper);
        }
        else {
            assert false : "This switch already contains such a piper";
        }
    }

    /**
     * The null check makes a second call do nothing, since the first call clears sequence.
     */
    protected synchronized void invalidate() {
        if (sequence != null) {
            sequence.removeChangeListener(this, getChangeType());
            for (Feature feature : (Set<Feature>) (Set) sequence.getFeatureSet()) {
                RichFeature richFeature = (RichFeature) feature;
                richFeature.removeChangeListener(featureListener, 
                                                 RichFeature.TYPETERM);
            }
            sequence = null;
            pipersByKey = null;
        }
    }

    public void preChange(ChangeEvent ce) throws ChangeVetoException {

    }

    /**
     * A non-null change with a null previous is an addition: it attaches the type listener and
     * calls addFeature on the piper for that type. The reverse is a removal: it detaches the
     * listener and calls removeFeature. Features whose type has no piper are still watched for
     * type changes.
     */
    public void postChange(ChangeEvent ce) {
        synchronized (lock) {
            ChangeEvent event = ce;
            ChangeType type = event.getType();
            // ChangeType values are compared by reference, so only the exact constant returned by
            // getChangeType passes.
            if (getChangeType() == type) {
                RichFeature change = (RichFeature) event.getChange();
                RichFeature previous = (RichFeature) event.getPrevious();
                if (change != null && previous == null) {
                    final RichFeature feature = change;
                    final FeatureLineSwitch self = this;
                    // The lock is already held here, and Java monitors are reentrant, so this
                    // block adds no extra exclusion.
                    synchronized (lock) {
                        // add feature change listener
                        feature.addChangeListener(self.featureListener,
                                                  RichFeature.TYPETERM);
                        // check if piper is assigned to this feature
                        String featureType = feature.getType();
                        if (self.pipersByKey.containsKey(featureType)) {
                            FeatureEventPiper piper =
                            self.pipersByKey.get(featureType);
                            // pipe the event to the piper
                            piper.addFeature(feature);
                        }
                    }
                }
                else if (change == null && previous != null) {
                    final RichFeature feature = previous;
                    final FeatureLineSwitch self = this;
                    synchronized (lock) {
                        feature.removeChangeListener(self.featureListener,
                                                     RichFeature.TYPETERM);
                        // check if piper is assigned to this feature
                        String featureType = feature.getType();
                        if (self.pipersByKey.containsKey(featureType)) {
                            FeatureEventPiper piper =
                            self.pipersByKey.get(featureType);
                            // pipe the event to the piper
                            piper.removeFeature(feature);
                        }
                    }
                }
                else {
                    // neither a plain addition nor a plain removal,
                    // only logged
                    logger.log(Level.INFO,
                               "Unkwown feature change in switch: Previous={0} " +
                               "Change={1}", new Object[] {previous == null ? "null" : 
                                    previous.toString(),
                                        change == null ? "null" : change.toString()});
                }
            }                    
        }
    }

    /**
     * Attached to each tracked feature, it routes type-change events to the piper keyed by the
     * feature's type, passing false to changeFeature.
     */
    private final class TypeChangeListener implements ChangeListener {

        private FeatureLineSwitch owner;
        
        private TypeChangeListener(final FeatureLineSwitch fls) {
            owner = fls;
        }
        
        public final void preChange(ChangeEvent ce) throws ChangeVetoException {

        }

        public final void postChange(ChangeEvent ce) {
            synchronized (owner.lock) {
                ChangeEvent event = ce;
                ChangeType type = event.getType();
                if (RichFeature.TYPETERM == type) {
                    logger.info("FeatureLineSwitch: Feature type change");
                    RichFeature feature = (RichFeature) event.getSource();
                    synchronized (owner.lock) {
                        // The type is read after the change, so the piper for the new type is
                        // notified and the piper for the old type is not.
                        String featureType = feature.getType();
                        // check if piper is assigned to this feature
                        if (owner.pipersByKey.containsKey(featureType)) {
                            FeatureEventPiper piper =
                            owner.pipersByKey.get(featureType);
                            // pipe the event to the piper
                            piper.changeFeature(feature, ce, false);
                        }
                    }
                }
            }
        }
    }
}
