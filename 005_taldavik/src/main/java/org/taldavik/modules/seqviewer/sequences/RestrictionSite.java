/*
 * Renders a feature found for a restriction enzyme under the enzyme's name instead of the
 * feature's, and toString leaves out the container.
 */
package org.taldavik.modules.seqviewer.sequences;

import org.biojava.bio.molbio.RestrictionEnzyme;
import org.biojava.bio.symbol.Location;
import org.biojavax.bio.seq.RichFeature;
import org.biojavax.bio.seq.RichLocation;
import org.taldavik.ibe.seqviewer.lines.LineContainer;
import org.taldavik.modules.seqviewer.LineUtilities;

public class RestrictionSite extends FeatureSite
{
  private final RestrictionEnzyme enzyme;
  
  public RestrictionSite(LineContainer container, RichFeature feature, RestrictionEnzyme enzyme)
  {
    super(container, feature);
    
    // The enzyme must be present, since getRepresentation and toString both dereference it.
    LineUtilities.catchAssert(enzyme != null);
    
    this.enzyme = enzyme;
  }
  
  @Override
  public String getRepresentation()
  {
    String repr;

    // Only non-palindromic enzymes get a direction, and the arrow always precedes the name,
    // ">name" or "<name", unlike FeatureSite, which appends the forward arrow.
    if (!enzyme.isPalindromic())
    {
      RichLocation location = RichLocation.Tools.enrich(getFeature().getLocation());

      if (location.getStrand().equals(RichLocation.Strand.POSITIVE_STRAND))
      {
        repr = ">" + enzyme.getName();
      }
      else if (location.getStrand().equals(RichLocation.Strand.NEGATIVE_STRAND))
      {
        repr = "<" + enzyme.getName();
      }
      else
      {
        repr = enzyme.getName();
      }
    }
    else
    {
      repr = enzyme.getName();
    }

    Location loc = getFeature().getLocation();
    // A split location whose lowest coordinate is 1 is wrapped in brackets, so "name" becomes
    // "[name]"; a contiguous one is left unchanged.
    if (loc.getMin() == 1 && !loc.isContiguous())
    {
      repr = "[" + repr + "]";
    }

    return repr;
  }
  
  public RestrictionEnzyme getEnzyme()
  {
    return enzyme;
  }
  
  @Override
  public String toString()
  {
     return "Site:" + enzyme.getName() + "@" + getPosition();
  }
}
