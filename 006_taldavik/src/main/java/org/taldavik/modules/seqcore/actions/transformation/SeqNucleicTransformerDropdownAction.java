/*
 * Exposes the reverse-complement action as a toolbar drop-down button whose menu also offers the
 * complement and reverse actions. Every Action method forwards to the reverse-complement
 * SystemAction, so enabled state, values, listeners and plain invocation all behave like that
 * action. The toolbar component is built on first request and cached. Its popup re-reads the
 * enabled state of all three actions whenever its visibility changes. Each menu item runs its own
 * action when chosen.
 */
package org.taldavik.modules.seqcore.actions.transformation;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.PropertyChangeListener;

import javax.swing.Action;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;

import org.openide.awt.Actions;
import org.openide.awt.DropDownButtonFactory;
import org.openide.util.ImageUtilities;
import org.openide.util.actions.Presenter;
import org.openide.util.actions.SystemAction;

public class SeqNucleicTransformerDropdownAction implements Action, Presenter.Toolbar {

    /**
     * The delegate for every Action method and the target the button runs on a direct click.
     */
    private Action action;

    /**
     * Null until the first getToolbarPresenter call, after which the same button is returned every
     * time.
     */
    private Component toolbarPresenter;

    public SeqNucleicTransformerDropdownAction() {
        action = SystemAction.get(RevCompTransformerAction.class);
    }

    public void setEnabled(boolean enabled) {
        action.setEnabled(enabled);
    }

    public boolean isEnabled() {
        return action.isEnabled();
    }

    public Object getValue(String key) {
        return action.getValue(key);
    }

    public void putValue(String key, Object value) {
        action.putValue(key, value);
    }

    public void addPropertyChangeListener(PropertyChangeListener listener) {
        action.addPropertyChangeListener(listener);
    }

    public void removePropertyChangeListener(PropertyChangeListener listener) {
        action.removePropertyChangeListener(listener);
    }

    public void actionPerformed(ActionEvent e) {
        action.actionPerformed(e);
    }

    public Component getToolbarPresenter() {
        if (toolbarPresenter == null) {
            SystemAction compAction = SystemAction.get(ComplementTransformerAction.class);
            SystemAction reverseAction = SystemAction.get(ReverseTransformerAction.class);

            final JMenuItem dropdownItem1 = createMenuItem(action);
            final JMenuItem dropdownItem2 = createMenuItem(compAction);
            final JMenuItem dropdownItem3 = createMenuItem(reverseAction);

            JPopupMenu popup = new JPopupMenu() {

                // The enabled flags are refreshed on each show or hide rather than once, so the
                // menu follows the actions' current state.
                public void setVisible(boolean b) {
                    dropdownItem1.setEnabled(action.isEnabled());
                    dropdownItem2.setEnabled(compAction.isEnabled());
                    dropdownItem3.setEnabled(reverseAction.isEnabled());
                    super.setVisible(b);
                }
            };

            popup.add(dropdownItem1);
            popup.add(dropdownItem2);
            popup.add(dropdownItem3);

            Icon icon = ImageUtilities.image2Icon(ImageUtilities.loadImage("org/taldavik/modules/seqcore/resources/dnaRC.gif"));
            JButton button = DropDownButtonFactory.createDropDownButton(icon, popup);

            // Connecting the button to the delegate makes a click on the main button part run the
            // reverse complement action.
            Actions.connect(button, action);
            toolbarPresenter = button;
        }

        return toolbarPresenter;
    }

    private static JMenuItem createMenuItem(final Action action) {
        // The label is the action's "Name" value with its mnemonic ampersand removed; the value
        // must be a String or this cast fails.
        JMenuItem item = new JMenuItem(Actions.cutAmpersand((String) action.getValue("Name")));
        item.addActionListener(new ActionListener() {

            public final void actionPerformed(final ActionEvent e) {
                action.actionPerformed(e);
            }
        });

        return item;
    }
}
