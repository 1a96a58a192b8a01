/*
 * Default addon, created by LookAndFeelAddons.getAddon when none is set.
 */
package org.valnetra.modules.startip.plaf.basic;

import org.valnetra.modules.startip.plaf.LookAndFeelAddons;

public class BasicLookAndFeelAddons extends LookAndFeelAddons {
    public BasicLookAndFeelAddons() {}
}
