/*
 * Panel UI delegate whose createAction wraps a Swing Action in a plain JButton.
 */
package org.valnetra.modules.startip.plaf;

import java.awt.Component;

import javax.swing.Action;
import javax.swing.JButton;
import javax.swing.plaf.PanelUI;

public class TaskPaneGroupUI extends PanelUI {
    public Component createAction(Action action) {
        return new JButton(action);
    }
}
