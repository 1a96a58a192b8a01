/*
 * Maps the TipOfTheDayUI key to BasicTipOfTheDayUI on whichever addon initializes it, so every
 * addon gets the same UI; uninitializing leaves that default in place.
 */
package org.valnetra.modules.startip.plaf;

public class TipOfTheDayAddon implements ComponentAddon {
    @Override
    public String getName() {
        return "TipOfTheDay";
    }

    @Override
    public void initialize(LookAndFeelAddons addon) {
        // One UI for every addon.
        addon.loadDefaults(new Object[]{
            "TipOfTheDayUI", "org.valnetra.modules.startip.plaf.basic.BasicTipOfTheDayUI"
        });
    }

    @Override
    public void uninitialize(LookAndFeelAddons addon) {}
}
