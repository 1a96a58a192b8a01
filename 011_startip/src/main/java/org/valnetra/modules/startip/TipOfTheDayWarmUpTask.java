/*
 * Runs at startup: when the show-on-startup preference is set, asks TipManager for the scheduled,
 * non-forced tip dialog.
 */
package org.valnetra.modules.startip;

public class TipOfTheDayWarmUpTask implements Runnable {
    @Override
    public void run() {
        try {
            if (TipManager.getShowingOnStartupPref()) {
                TipManager.showTipoftheDay(false);
            }
        } catch (Exception ex) {
            // Any failure turns off future startup tips.
            TipManager.setShowingOnStartupPref(false);
        }
    }
}
