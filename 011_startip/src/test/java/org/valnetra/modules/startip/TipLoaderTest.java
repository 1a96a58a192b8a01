/*
 * Checks that TipLoader reads numbered tip properties upward from 1 and stops at the first number
 * with no description, so later tips are dropped.
 */
package org.valnetra.modules.startip;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.Properties;

import org.junit.Test;

public class TipLoaderTest {

    @Test
    public void loadStopsAtFirstMissingDescription() {
        Properties props = new Properties();
        props.setProperty("tip.1.name", "first");
        props.setProperty("tip.1.description", "one");
        // Tip 2 has no name, yet it still counts as a tip; its model entry keeps a null name.
        props.setProperty("tip.2.description", "two");
        // tip.3 is missing, so tip.4 must not be read.
        props.setProperty("tip.4.name", "fourth");
        props.setProperty("tip.4.description", "four");

        TipModel model = new TipLoader().load(props);

        // Only tips 1 and 2 are loaded: the gap at 3 ends the scan before tip 4.
        assertEquals(2, model.getTipCount());
        assertEquals("first", model.getTipAt(0).getTipName());
        assertEquals("one", model.getTipAt(0).getTip());
        assertNull(model.getTipAt(1).getTipName());
        assertEquals("two", model.getTipAt(1).getTip());
    }
}
