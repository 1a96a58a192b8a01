/*
 * Abstract base UI delegate for button bars.
 */
package org.valnetra.modules.startip.plaf;

import javax.swing.AbstractButton;
import javax.swing.plaf.ComponentUI;

/**
 * pluggable ui.
 */
public abstract class ButtonBarUI extends ComponentUI {
    /**
     * Does nothing by default; subclasses may override it to set up a button.
     */
    public void installButtonBarUI(AbstractButton button) {}
}
