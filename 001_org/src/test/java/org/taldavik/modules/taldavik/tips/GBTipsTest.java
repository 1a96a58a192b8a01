/*
 * Checks that GBTips reads its bundle's four numbered tips in order, and that WelcomeTip still
 * holds exactly one tip after two getTip calls.
 */
package org.taldavik.modules.taldavik.tips;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.valnetra.modules.startip.TipModel;

public class GBTipsTest {

    @Test
    public void readsEveryNumberedTipOfItsBundle() {
        TipModel model = GBTips.getDefault().getTip();
        assertEquals(4, model.getTipCount());
        assertEquals("Sequence files", model.getTipAt(0).getTipName());
        assertEquals("Your folder", model.getTipAt(3).getTipName());
    }

    @Test
    public void welcomeTipIsGivenOnceHoweverOftenTheTipsAreShown() {
        WelcomeTip welcome = WelcomeTip.getDefault();
        welcome.getTip();
        assertEquals(1, welcome.getTip().getTipCount());
    }
}
