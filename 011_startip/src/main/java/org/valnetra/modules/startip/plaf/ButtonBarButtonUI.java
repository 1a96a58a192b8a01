package org.valnetra.modules.startip.plaf;

/**
 * ButtonBarButtonUI which is used for buttons in a JButtonBar.
 */
public interface ButtonBarButtonUI {
}
