package org.taldavik.modules.seqviewer.sequences;

import java.util.List;

/**
 * An object is implementing this class indicates it
 * will hold site infos (FeatureSite).
 *
 */
public interface FeatureSiteHolder
{
  /**
   * Set the FeatureSite list.
   * @param sites the given site list
   */
  public void setSites(List<FeatureSite> sites);

  /**
   * Get the FeatureSite list.
   * @return the site list
   */
  public List<FeatureSite> getSites();

  /**
   * Get a FeatureSite which covers this offset
   * @param offset the offset to look up
   * @return found site or null
   */
  public FeatureSite getFeatureSiteAtOffset(int offset);


}
