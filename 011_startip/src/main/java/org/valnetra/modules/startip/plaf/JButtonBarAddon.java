/*
 * Tells a look-and-feel addon which UI class to use for the "ButtonBarUI" key, picked by the
 * addon's type.
 */
package org.valnetra.modules.startip.plaf;

import org.valnetra.modules.startip.plaf.basic.BasicLookAndFeelAddons;
import org.valnetra.modules.startip.plaf.metal.MetalLookAndFeelAddons;
import org.valnetra.modules.startip.plaf.windows.WindowsLookAndFeelAddons;

public class JButtonBarAddon implements ComponentAddon {
    @Override
    public String getName() {
        return "JButtonBar";
    }

    @Override
    public void initialize(LookAndFeelAddons addon) {
        // These are separate ifs rather than else-ifs, so an addon that is an instance of several
        // of these types gets each matching loadDefaults call in order: Basic, then Metal, then
        // Windows.
        if (addon instanceof BasicLookAndFeelAddons) {
            addon.loadDefaults(new Object[]{
                "ButtonBarUI", "org.valnetra.modules.startip.plaf.basic.BasicButtonBarUI"
            });
        }
        // Metal and Windows addons both map to the same blue-styled class.
        if (addon instanceof MetalLookAndFeelAddons) {
            addon.loadDefaults(new Object[]{
                "ButtonBarUI", "org.valnetra.modules.startip.plaf.blue.BlueishButtonBarUI"
            });
        }
        if (addon instanceof WindowsLookAndFeelAddons) {
            addon.loadDefaults(new Object[]{
                "ButtonBarUI", "org.valnetra.modules.startip.plaf.blue.BlueishButtonBarUI"
            });
        }
    }

    /**
     * Nothing is undone when the addon is removed.
     */
    @Override
    public void uninitialize(LookAndFeelAddons addon) {}
}
