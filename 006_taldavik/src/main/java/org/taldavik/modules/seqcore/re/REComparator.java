package org.taldavik.modules.seqcore.re;

import java.util.Comparator;

/** Comparator sorting REContainers as follows:
 * lists before all other items, then forwards alphabetically.
 */
public class REComparator implements Comparator<REContainer>
{
    /**
     * Example: lists "B" and "A" come before item "EcoRI", and "A" comes before "B". Neither
     * argument may be null.
     */
    public int compare(REContainer a, REContainer b) {
        boolean aContainer = a instanceof REList;
        boolean bContainer = b instanceof REList;

        /** if both a and b are containers, sort by name.*/
        if (aContainer && bContainer) {
            return ((REList) a).getName().compareTo(((REList) b).getName());
        }

        /** if only one is container, it comes before the other. */
        if (bContainer) {
            return 1;
        }
        if (aContainer) {
            return -1;
        }

        /** otherwise compare enzyme names. */
        return ((REItem) a).getName().compareTo(((REItem) b).getName());
    }
}
