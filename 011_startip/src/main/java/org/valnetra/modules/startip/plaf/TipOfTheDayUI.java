/*
 * Abstract UI delegate whose subclasses build the tip-of-the-day dialog for a parent component and
 * a show-on-startup choice.
 */
package org.valnetra.modules.startip.plaf;

import java.awt.Component;

import javax.swing.JDialog;
import javax.swing.plaf.ComponentUI;

import org.valnetra.modules.startip.JTipOfTheDay;

/**
 * Pluggable ui.
 */
public abstract class TipOfTheDayUI extends ComponentUI {
    abstract public JDialog createDialog(final Component parent, final JTipOfTheDay.ShowOnStartupChoice startupChoice);
}
