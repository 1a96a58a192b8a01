package org.taldavik.modules.seqformat;

import java.util.Iterator;
import java.util.Set;
import java.util.TreeSet;

import org.biojavax.bio.seq.RichLocation;
import org.biojavax.bio.seq.SimpleRichLocation;

public class Util {

    /**
     * Returns the argument itself when it is already a TreeSet, so changes to the result show in
     * the caller's set; otherwise a sorted copy.
     */
    public static <E> TreeSet<E> getTreeSetFromSet(Set<E> set) {
        if (set == null) {
            return null;
        } else if (set instanceof TreeSet<?>) {
            return (TreeSet<E>) set;
        } else {
            return new TreeSet<E>(set);
        }
    }

    /** Utility method for cast to return type. */
    public static <T> Set<T> castSet(Set set, Class<T> check) {
        // Unchecked: the class argument is never used and no element is tested.
        return set;
    }

    /**
     * Get status of Location: is it source location ('entire sequence')
     * or calculated.
     * @param loc the location to check
     * @return true is source location
     */
    public static boolean isLocaleSource(RichLocation loc) {
        // single
        if (loc.getCrossRef() != null) {
            return false;
        }
        if (loc instanceof SimpleRichLocation) {
            return true;
        }

        // compound: all parts must match the first one
        RichLocation parent = null;
        Iterator it = loc.blockIterator();
        while (it.hasNext()) {
            RichLocation l = (RichLocation) it.next();
            if (parent == null) {
                parent = l;
            }
            // Every block is compared with the first one; the first compares with itself, so a
            // single block passes these tests.
            if (parent.getCircularLength() != l.getCircularLength()) {
                return false;
            }
            if (l.getCrossRef() != null) {
                return false;
            }
            // Strands must both be null or be equal; the null tests run first so equals is never
            // called on a null strand.
            if ((parent.getStrand() == null && l.getStrand() != null)
                    || (parent.getStrand() != null && l.getStrand() == null)
                    || !(parent.getStrand() == l.getStrand()
                    || parent.getStrand().equals(l.getStrand()))) {
                return false;
            }
        }

        return true;
    }
}
