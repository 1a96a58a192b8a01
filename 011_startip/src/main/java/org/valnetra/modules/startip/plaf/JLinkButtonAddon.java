/*
 * Supplies the UI class name for the "LinkButtonUI" key to every look-and-feel addon.
 */
package org.valnetra.modules.startip.plaf;

import org.valnetra.modules.startip.plaf.windows.WindowsLookAndFeelAddons;

public class JLinkButtonAddon implements ComponentAddon {
    @Override
    public String getName() {
        return "JLinkButton";
    }

    @Override
    public void initialize(LookAndFeelAddons addon) {
        // The basic class is loaded first for every addon, so each one has a default.
        addon.loadDefaults(new Object[]{
            "LinkButtonUI", "org.valnetra.modules.startip.plaf.basic.BasicLinkButtonUI"
        });
        // Windows addons then get a second call that names the Windows-specific class for the same
        // key.
        if (addon instanceof WindowsLookAndFeelAddons) {
            addon.loadDefaults(new Object[]{
                "LinkButtonUI", "org.valnetra.modules.startip.plaf.windows.WindowsLinkButtonUI"
            });
        }
    }

    @Override
    public void uninitialize(LookAndFeelAddons laf) {}
}
