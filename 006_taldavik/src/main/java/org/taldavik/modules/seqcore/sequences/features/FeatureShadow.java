package org.taldavik.modules.seqcore.sequences.features;

import org.biojavax.bio.seq.RichFeature;

/** Defines a class that knows how to shadow a single feature.
 */
public interface FeatureShadow {

  /** Gets the shadow feature. */
  public RichFeature getShadow();
}
