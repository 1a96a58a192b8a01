/*
 * Looks up a restriction enzyme by name and returns all enzymes or only the selected ones as sets.
 */
package org.taldavik.ibe.seqcore.sequences;

import java.util.Set;

import org.biojava.bio.molbio.RestrictionEnzyme;

public interface RestrictionEnzymeProvider {
    RestrictionEnzyme getEnzyme(String enzymeName);
    
    Set getAllRestrictionEnzymes();
    
    Set<RestrictionEnzyme> getSelectedRestrictionEnzymes();
}
