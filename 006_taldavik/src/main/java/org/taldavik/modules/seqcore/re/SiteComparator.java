/*
 * Comparators that order restriction sites either by distance or by enzyme name, each using the
 * other key to break ties.
 */
package org.taldavik.modules.seqcore.re;

import java.util.Comparator;

import org.biojava.bio.molbio.RestrictionSite;

public class SiteComparator {

    public static class byDistance implements Comparator<RestrictionSite> {

        public int compare(RestrictionSite o1, RestrictionSite o2) {
            // The distance is the site position minus the enzyme's first downstream cut value; for
            // example, position 100 with cut 4 gives 96.
            int d1 = o1.getPosition() - o1.getEnzyme().getDownstreamCut()[0];
            int d2 = o2.getPosition() - o2.getEnzyme().getDownstreamCut()[0];
            if (d1 == d2) {
                return o1.getEnzyme().getName().compareTo(o2.getEnzyme().getName());
            } else if (d1 < d2) {
                return -1;
            } else {
                return 1;
            }
        }

        public boolean equals(Object obj) {
            return true;
        }
    }

    public static class byName implements Comparator<RestrictionSite> {

        public int compare(RestrictionSite t1, RestrictionSite t2) {
            final String s_t1 = t1.getEnzyme().getName();
            final String s_t2 = t2.getEnzyme().getName();
            // Sites of the same enzyme are ordered by the same distance as in byDistance;
            // different enzymes are ordered by name alone.
            if (s_t1.equals(s_t2)) {
                final int d1 = t1.getPosition() - t1.getEnzyme().getDownstreamCut()[0];
                final int d2 = t2.getPosition() - t2.getEnzyme().getDownstreamCut()[0];
                if (d1 < d2) {
                    return -1;
                } else if (d1 == d2) {
                    return 0;
                } else {
                    return 1;
                }
            } else {
                return s_t1.compareTo(s_t2);
            }
        }

        public boolean equals(Object obj) {
            return true;
        }
    }
}
