/*
 * Pairs a sequence feature with the line container it is shown on and renders it as its name with
 * a strand arrow; subclasses replace getRepresentation with their own drawings. getPosition gives
 * the feature's lowest coordinate, and level is a plain number for callers to set and read, zero
 * until set.
 */
package org.taldavik.modules.seqviewer.sequences;

import org.biojavax.bio.seq.RichFeature;
import org.biojavax.bio.seq.RichLocation;
import org.taldavik.ibe.seqviewer.lines.LineContainer;
import org.taldavik.modules.seqcore.sequences.features.RichFeatureCookie;

public class FeatureSite implements RichFeatureCookie
{
  private LineContainer container;
  private final RichFeature feature;
  private int level;

  public FeatureSite(LineContainer container, RichFeature feature)
  {
    this.container = container;
    this.feature = feature;
  }

  public LineContainer getContainer()
  {
    return container;
  }

  public String getName()
  {
    return feature.getName();
  }

  public String getRepresentation()
  {
    String repr;
    RichLocation location = RichLocation.Tools.enrich(feature.getLocation());

    // Positive strand appends the arrow and negative strand prefixes it, so a feature named "lacZ"
    // gives "lacZ>" or "<lacZ"; any other strand value gives the bare name.
    if (location.getStrand().equals(RichLocation.Strand.POSITIVE_STRAND))
    {
      repr = feature.getName() + ">";
    }
    else if (location.getStrand().equals(RichLocation.Strand.NEGATIVE_STRAND))
    {
      repr = "<" + feature.getName();
    }
    else
    {
      repr = feature.getName();
    }

    return repr;
  }

  @Override
  public String toString()
  {
    return "Site:" + feature.getName() + "@" + getPosition() + " on " +
            container.toString();
  }

  @Override
  public RichFeature getFeature()
  {
    return feature;
  }

  public int getPosition()
  {
    return feature.getLocation().getMin();
  }

  public void setLevel(int level)
  {
    this.level = level;
  }

  public int getLevel()
  {
    return level;
  }
}
