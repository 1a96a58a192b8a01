/*
 * Filters an enzyme set down to the enzymes with at least one recognition site in any of the given
 * sequences. Each enzyme's regex patterns from RestrictionEnzymeManager are matched against each
 * sequence, wrapped as a CharSequence. The first hit adds the enzyme and moves on to the next
 * enzyme.
 */
package org.taldavik.modules.seqcore.re;

import java.util.Collection;
import java.util.Iterator;
import java.util.Set;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.biojava.bio.BioRuntimeException;
import org.biojava.bio.molbio.RestrictionEnzyme;
import org.biojava.bio.molbio.RestrictionEnzymeManager;
import org.biojava.bio.seq.Sequence;
import org.biojava.bio.seq.io.SymbolListCharSequence;
import org.taldavik.ibe.seqcore.sequences.RestrictionEnzymeProvider;
import org.openide.util.Lookup;

/**
 * Collects the enzymes of a given set that have at least one restriction site
 * in the given sequences.<br/>
 *
 */
public class RestrictionSiteCollector {

    private Set<RestrictionEnzyme> enzymes;

    public RestrictionSiteCollector(Set<RestrictionEnzyme> enzymes) {
        this.enzymes = enzymes;
        Lookup.getDefault().lookup(RestrictionEnzymeProvider.class);
    }

    /**
     * Synchronized, so concurrent calls on one collector run one at a time. An empty sequence
     * collection yields an empty result.
     */
    public synchronized Collection<RestrictionEnzyme> collectSites(Collection<Sequence> seqs) {

        Collection<RestrictionEnzyme> hits = new Vector<RestrictionEnzyme>();
        for (Iterator<RestrictionEnzyme> it = this.enzymes.iterator(); it.hasNext();) {
            RestrictionEnzyme enz = it.next();
            for (Iterator<Sequence> is = seqs.iterator(); is.hasNext();) {
                // The wrapper lets java.util.regex match directly on the biological symbol list.
                SymbolListCharSequence seq = new SymbolListCharSequence(is.next());
                try {

                    // The first pattern is tried for every enzyme; the second (reverse-strand)
                    // pattern only for non-palindromic enzymes. Example: if an enzyme matches only
                    // in the second of two sequences, the first sequence fails both tests, the
                    // second matches, and the enzyme is added once.
                    Pattern[] p = RestrictionEnzymeManager.getPatterns(enz);
                    Matcher m = p[0].matcher(seq);
                    if (m.find()) {
                        hits.add(enz);
                        // break skips the remaining sequences, so each enzyme appears at most once
                        // in hits.
                        break;
                    } else if (!enz.isPalindromic()) {

                        Matcher n = p[1].matcher(seq);
                        if (n.find()) {
                            hits.add(enz);
                            break;
                        }
                    }
                } catch (Exception ex) {
                    // Any exception is rethrown unchecked, which ends the whole collection with no
                    // partial result returned.
                    throw new BioRuntimeException(ex);
                }
            }
        }

        return hits;
    }
}
