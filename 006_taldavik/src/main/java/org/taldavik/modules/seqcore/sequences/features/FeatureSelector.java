package org.taldavik.modules.seqcore.sequences.features;

import org.biojava.utils.ChangeType;
import org.biojavax.bio.seq.RichFeature;

/** Defines a class that supports selection of features.
 */
public interface FeatureSelector {

  /**
   * Implementation that does nothing; it exists so SELECTION can take a class from
   * support.getClass(). Its getter returns null.
   */
  static final Object support = new FeatureSelector() {
    public final void setSelectedFeature(RichFeature[] features) {}
    public final RichFeature[] getSelectedFeature() { return null; }
  };

  /** The feature selection of a sequence was changed. */
  static final ChangeType SELECTION =
    new ChangeType("The feature selection of this sequence has changed",
      support.getClass(), "SELECTION");

  /** Set the selected features. */
  public void setSelectedFeature(RichFeature[] features);

  /** Get the selected features. */
  public RichFeature[] getSelectedFeature();
}
