/*
 * A site line for restriction enzyme cuts, made under a fixed line name at a given sequence start
 * and drawn with the restriction colour token.
 */
package org.taldavik.modules.seqviewer.features;

import java.util.List;

import org.taldavik.ibe.seqviewer.lines.LineContainer;
import org.taldavik.modules.seqviewer.lexer.ViewerTokenId;
import org.taldavik.modules.seqviewer.lines.ViewLine;
import org.taldavik.modules.seqviewer.sequences.FeatureSite;

/** Line holding restriction sites.
 * 
 */
public class RestrictionSiteLine extends SiteLine {

   public RestrictionSiteLine(ViewLine parent, LineContainer cont,
         int startsAt, List<FeatureSite> sites) 
   {
      super("RestrictionEnzymeView", parent, cont, startsAt);
      // The base class stores this list as given, without copying it.
      setSites(sites);
   }
   
   @Override
   public ViewerTokenId getColorId() {
      return ViewerTokenId.RESTRICTION;
   }
}
