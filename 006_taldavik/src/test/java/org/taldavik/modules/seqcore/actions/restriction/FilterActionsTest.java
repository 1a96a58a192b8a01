/*
 * Checks that each filter action turns its own flag on in the restriction manager and turns off
 * the others of its group. One group is the palindrome and no-palindrome pair; the other is the
 * three end filters. Both tests first set all six filters with RETestSupport.filters, then run the
 * shared action instance from SystemAction.get and read the flags back from the manager.
 */
package org.taldavik.modules.seqcore.actions.restriction;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.openide.util.actions.SystemAction;
import org.taldavik.modules.seqcore.re.DefaultRestrictionManager;
import org.taldavik.modules.seqcore.re.RETestSupport;

public class FilterActionsTest {

    private static Object flag(String key) throws Exception {
        return RETestSupport.ready().getREProperty(key);
    }

    @Test
    public void palindromeTogglesExcludeEachOther() throws Exception {
        RETestSupport.filters(false, false, false, true, false, true);
        SystemAction.get(FilterPalindromesAction.class).actionPerformed(null);
        assertEquals(Boolean.TRUE, flag(DefaultRestrictionManager.FILTER_PALINDROME));
        assertEquals(Boolean.FALSE, flag(DefaultRestrictionManager.FILTER_NOPALINDROME));
        SystemAction.get(FilterNoPalindromesAction.class).actionPerformed(null);
        assertEquals(Boolean.FALSE, flag(DefaultRestrictionManager.FILTER_PALINDROME));
        assertEquals(Boolean.TRUE, flag(DefaultRestrictionManager.FILTER_NOPALINDROME));
    }

    @Test
    public void switchingOnOneEndFilterClearsTheOthers() throws Exception {
        // Blunt and 5' protruding start switched on, so turning 3' protruding on has to switch
        // both of them off.
        RETestSupport.filters(true, true, false, true, false, false);
        SystemAction.get(Filter3ProtrudingEndsAction.class).actionPerformed(null);
        assertEquals(Boolean.TRUE, flag(DefaultRestrictionManager.FILTER_3PROTRUDING));
        assertEquals(Boolean.FALSE, flag(DefaultRestrictionManager.FILTER_BLUNT));
        assertEquals(Boolean.FALSE, flag(DefaultRestrictionManager.FILTER_5PROTRUDING));
    }
}
