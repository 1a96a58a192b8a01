/*
 * Places a dropdown button on the toolbar. Its main part runs the single-frame translation, and
 * its menu lists seven translation and untranslation actions. Every Action method delegates to the
 * TranslateFrameAction instance, so enabled state, values and listeners are shared with that
 * action. getToolbarPresenter builds the popup menu once and keeps it, but creates a new button
 * around that same menu on each call.
 */
package org.taldavik.modules.seqviewer.actions;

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

public class TranslationDropdownAction implements Action, Presenter.Toolbar {

    /**
     * Obtained through SystemAction.get, which returns the shared instance of the action, so
     * setEnabled or putValue here changes that action wherever else it is used.
     */
    private Action frameAction = SystemAction.get(TranslateFrameAction.class);

    /**
     * Null until the first getToolbarPresenter call builds it.
     */
    private JPopupMenu dropdownMenu;

    public void setEnabled(boolean enabled) {
        frameAction.setEnabled(enabled);
    }

    public boolean isEnabled() {
        return frameAction.isEnabled();
    }

    public Object getValue(String key) {
        return frameAction.getValue(key);
    }

    public void putValue(String key, Object value) {
        frameAction.putValue(key, value);
    }

    public void addPropertyChangeListener(PropertyChangeListener listener) {
        frameAction.addPropertyChangeListener(listener);
    }

    public void removePropertyChangeListener(PropertyChangeListener listener) {
        frameAction.removePropertyChangeListener(listener);
    }

    public void actionPerformed(ActionEvent e) {
        frameAction.actionPerformed(e);
    }

    public java.awt.Component getToolbarPresenter() {
        // The menu is built only on the first call; later buttons reuse this same popup.
        if (dropdownMenu == null) {
            SystemAction translate3framesAction = SystemAction.get(
                    Translate3FramesAction.class);
            SystemAction translate6FramesAction = SystemAction.get(
                    Translate6FramesAction.class);
            SystemAction translateRCFrameAction = SystemAction.get(
                    TranslateRCFrameAction.class);

            SystemAction untranslateFrameAction = SystemAction.get(
                    UntranslateFrameAction.class);
            SystemAction untranslateAllFramesAction = SystemAction.get(
                    UntranslateAllFramesAction.class);
            SystemAction clearTranslationAction = SystemAction.get(
                    ClearTranslationsAction.class);

            // The order in which items are created and added below is the order shown in the menu.
            JMenuItem dropdownItem1 = createMenuItem(frameAction);
            JMenuItem dropdownItem2 = createMenuItem(translate3framesAction);
            JMenuItem dropdownItem3 = createMenuItem(translate6FramesAction);
            JMenuItem dropdownItem4 = createMenuItem(translateRCFrameAction);
            JMenuItem dropdownItem5 = createMenuItem(untranslateFrameAction);
            JMenuItem dropdownItem6 = createMenuItem(untranslateAllFramesAction);
            JMenuItem dropdownItem7 = createMenuItem(clearTranslationAction);

            dropdownMenu = new JPopupMenu() {

                /* Sync the menu items' enabled state with their actions
                 * before showing the menu.
                 */
                public void setVisible(boolean visible) {
                    // The items are plain JMenuItems that are not bound to their actions, so their
                    // enabled state is refreshed here on every show or hide call, before the menu
                    // appears.
                    dropdownItem1.setEnabled(frameAction.isEnabled());
                    dropdownItem2.setEnabled(translate3framesAction.isEnabled());
                    dropdownItem3.setEnabled(translate6FramesAction.isEnabled());
                    dropdownItem4.setEnabled(translateRCFrameAction.isEnabled());
                    dropdownItem5.setEnabled(untranslateFrameAction.isEnabled());
                    dropdownItem6.setEnabled(untranslateAllFramesAction.isEnabled());
                    dropdownItem7.setEnabled(clearTranslationAction.isEnabled());
                    super.setVisible(visible);
                }
            };

            dropdownMenu.add(dropdownItem1);
            dropdownMenu.add(dropdownItem2);
            dropdownMenu.add(dropdownItem3);
            dropdownMenu.add(dropdownItem4);
            dropdownMenu.add(dropdownItem5);
            dropdownMenu.add(dropdownItem6);
            dropdownMenu.add(dropdownItem7);
        }

        // The icon is loaded anew on each call, unlike the cached menu.
        Icon translateIcon = ImageUtilities.image2Icon(ImageUtilities.loadImage(
                "org/taldavik/modules/seqviewer/resources/translate.gif"));

        JButton toolbarItem = DropDownButtonFactory.createDropDownButton(
                translateIcon, dropdownMenu);
        // Connects the button to frameAction, so clicking its main part runs that action and the
        // button follows the action's enabled state.
        Actions.connect(toolbarItem, frameAction);

        return toolbarItem;
    }

    private static JMenuItem createMenuItem(final Action action) {
        // The label comes from the action's NAME value, with cutAmpersand removing the mnemonic
        // marker.
        JMenuItem item = new JMenuItem(
                Actions.cutAmpersand((String) action.getValue(NAME)));
        // Forwards the menu event to the action; because the item is not connected to the action,
        // the enabled state is handled only in setVisible above.
        item.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent ae) {
                action.actionPerformed(ae);
            }
        });

        return item;
    }
}
