/*
 * Adds nothing to the basic addon and inherits all of its behaviour.
 */
package org.valnetra.modules.startip.plaf.aqua;

import org.valnetra.modules.startip.plaf.basic.BasicLookAndFeelAddons;

public class AquaLookAndFeelAddons extends BasicLookAndFeelAddons {
    public AquaLookAndFeelAddons() {}
}
