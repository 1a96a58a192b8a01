/*
 * Inherits BasicLookAndFeelAddons unchanged, adding only a public no-argument constructor.
 */
package org.valnetra.modules.startip.plaf.windows;

import org.valnetra.modules.startip.plaf.basic.BasicLookAndFeelAddons;

public class WindowsLookAndFeelAddons extends BasicLookAndFeelAddons {
    public WindowsLookAndFeelAddons() {}
}
