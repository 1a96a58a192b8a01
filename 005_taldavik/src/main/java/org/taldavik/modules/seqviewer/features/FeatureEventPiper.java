package org.taldavik.modules.seqviewer.features;

import org.biojava.utils.ChangeEvent;
import org.biojavax.bio.seq.RichFeature;
import org.biojavax.bio.seq.RichSequence;

/** Converts BioJava domain model events into GeneBeans Viewer events.
 */
public interface FeatureEventPiper {

    /** Return Rich sequence for this piper.
     *
     * @return Rich sequence
     */
    public RichSequence getSequence();

    /** Returns key that identifies type of this piper.
     *
     * @return String that represents key.
     */
    public String getKey() ;

    /** Add feature to the piper.
     *
     * @param rf Rich feature to add
     */
    public void addFeature(RichFeature rf);

    /** Remove feature from the piper.
     *
     * @param rf Rich feature to remove
     */
    public void removeFeature(RichFeature rf);

    /**
     * Passes a feature change to the piper; the flag says whether the change should be fired on to
     * listeners.
     */
    public void changeFeature(RichFeature rf, ChangeEvent ce,
            boolean fireOnChangeFlag);

}
