/*
 * Drives TipManager.timetoShow through simulated startups against module preferences that are
 * cleared before each test. It records the stored recurrence counter at each start to check when
 * the tip appears and how a forced showing resets the schedule.
 */
package org.valnetra.modules.startip;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.openide.util.NbPreferences;

/**
 * Checks the startup schedule of TipManager.timetoShow; the preferences are kept in memory.
 */
public class TipManagerTest {

    @Before
    public void clearPrefs() throws Exception {
        NbPreferences.forModule(TipManager.class).clear();
    }

    @Test
    public void showsOnFirstStartThenAtCounters5_20_45_80() {
        List<Integer> shownAtCounter = new ArrayList<Integer>();
        for (int start = 0; start < 100; start++) {
            // The counter is read before the call, so each recorded value is the count at the
            // start that showed the tip.
            int counter = NbPreferences.forModule(TipManager.class).getInt("tipoftheday.recurrence", 0);
            if (TipManager.timetoShow(false)) {
                shownAtCounter.add(counter);
            }
        }
        // The gaps 5, 15, 25 and 35 grow by ten each time, so the next showing would come at 125
        // and is not reached within 100 starts.
        assertEquals(Arrays.asList(0, 5, 20, 45, 80), shownAtCounter);
    }

    @Test
    public void forceShowsAndRestartsCounter() {
        for (int i = 0; i < 3; i++) {
            TipManager.timetoShow(false);
        }
        assertTrue(TipManager.timetoShow(true));
        // A forced showing leaves the counter at 1, so the next ordinary start does not show the
        // tip.
        assertEquals(1, NbPreferences.forModule(TipManager.class).getInt("tipoftheday.recurrence", 0));
        assertFalse(TipManager.timetoShow(false));
    }
}
