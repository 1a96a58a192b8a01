/*
 * Holds the feature sites shown on one view line that begins at a sequence position. It maps a
 * text offset back to the site drawn there, feeds that site's location to tooltips, and on
 * invalidation asks its container to rebuild.
 */
package org.taldavik.modules.seqviewer.features;

import java.util.List;

import org.biojavax.bio.seq.RichLocation;
import org.taldavik.ibe.seqviewer.lines.LineContainer;
import org.taldavik.ibe.seqviewer.lines.LineSelectable;
import org.taldavik.ibe.seqviewer.lines.SequenceTipLocationProvider;
import org.taldavik.modules.seqviewer.lines.BasicLineContainer;
import org.taldavik.modules.seqviewer.lines.BasicViewLine;
import org.taldavik.modules.seqviewer.lines.ViewLine;
import org.taldavik.modules.seqviewer.sequences.FeatureSite;
import org.taldavik.modules.seqviewer.sequences.FeatureSiteHolder;

/**
 * View line holding a list of feature sites.
 */
public class SiteLine extends BasicViewLine implements LineSelectable, SequenceTipLocationProvider,
      FeatureSiteHolder 
{
   /**
    * Null until setSites runs; the offset lookup iterates it directly.
    */
   private List<FeatureSite> sites;

   public SiteLine(String name, ViewLine parent, LineContainer cont,
         int startsAt)
   {
      super(name, parent, cont, true);
      setPosition(startsAt);
   }
   
   @Override
   public void setSites(List<FeatureSite> sites) {
      this.sites = sites;
   }
   
   @Override
   public List<FeatureSite> getSites() {
      return sites;
   }
   
   @Override
   public FeatureSite getFeatureSiteAtOffset(int offset) {
      int start = getStartOffset();
      int loc = getSequenceStart();
      for (FeatureSite site : sites) {
         int thisStart;
         // A site's text starts at the line's start offset plus its distance from the sequence
         // start: start offset 100, sequence start 61, position 65 and a five-character
         // representation give offsets 104 to 108, and the first match in list order wins.
         int thisEnd = (thisStart = (start + site.getPosition() - loc)) 
               + site.getRepresentation().length();
         if (offset >= thisStart && offset < thisEnd) {
            return site;
         }
      }
      return null;
   }
   
   @Override
   public void invalidate() {
      super.invalidate();
      ((BasicLineContainer)getParent().getContainer()).markForUpdate(true);
   }


   @Override
   public RichLocation getTipLocation(int offset) {
      FeatureSite fs;
      if ((fs = getFeatureSiteAtOffset(offset)) != null) {
         return (RichLocation) fs.getFeature().getLocation();
      }
      return null;
   }
 
}
