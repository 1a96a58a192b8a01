/*
 * Declares how an object records a color index for a location and feature, and how it refreshes
 * its colors for a given change type. The support instance has empty methods. It exists here only
 * to give the SEQUENCE and FEATURE change types their owning class, so that listeners can tell
 * sequence-level color changes from feature-level ones.
 */
package org.taldavik.ibe.seqcore.sequences;

import org.biojava.utils.ChangeType;
import org.biojavax.bio.seq.RichFeature;
import org.biojavax.bio.seq.RichLocation;

public interface Colorable {

    /**
     * Since both methods do nothing, this instance must not be used as a real Colorable.
     */
    Object support = new Colorable() {
        @Override public final void color(int colorindex, RichLocation loc, RichFeature feature) {}
        @Override public final void refreshColor(ChangeType changeType) {}
    };

    ChangeType SEQUENCE = new ChangeType(
            "The color of this sequence has changed",       // NOI18N
            support.getClass(),
            "SEQUENCE");                                    // NOI18N

    ChangeType FEATURE = new ChangeType(
            "The color of this feature has changed",        // NOI18N
            support.getClass(),
            "FEATURE");                                     // NOI18N
    
    /**
     * Plain key string shared by implementers; nothing in this interface reads it.
     */
    String KEY_COLOR = "color";                             // NOI18N

    /**
     * Sets color index of a sequence for a given location
     */
    public void color(int colorindex, RichLocation loc, RichFeature feature);

    /**
     * Refreshes colors in the sequence.
     */
    public void refreshColor(ChangeType changeType);
}
