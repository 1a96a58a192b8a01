/*
 * Maps an int index to a BioJava RichLocation for a tip.
 */
package org.taldavik.ibe.seqviewer.lines;

import org.biojavax.bio.seq.RichLocation;

public interface SequenceTipLocationProvider {
    RichLocation getTipLocation(int index);
}
