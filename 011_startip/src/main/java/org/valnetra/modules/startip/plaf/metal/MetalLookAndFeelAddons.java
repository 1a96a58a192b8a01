/*
 * Takes all behavior from BasicLookAndFeelAddons unchanged, overriding nothing.
 */
package org.valnetra.modules.startip.plaf.metal;

import org.valnetra.modules.startip.plaf.basic.BasicLookAndFeelAddons;

public class MetalLookAndFeelAddons extends BasicLookAndFeelAddons {
    public MetalLookAndFeelAddons() {}
}
