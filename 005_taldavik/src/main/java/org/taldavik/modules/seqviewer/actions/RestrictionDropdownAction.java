/*
 * Offers the restrict action as a toolbar drop-down. Every Action method forwards to the shared
 * RestrictAction, while the toolbar presenter builds a split button: its main part runs that
 * action, and its arrow opens a popup with restrict, remove-restriction and clear-restriction
 * items. The popup is built once and shared by every button returned later. It refreshes each
 * item's enabled flag whenever its visibility changes.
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

public class RestrictionDropdownAction implements Action, Presenter.Toolbar {
    /**
     * Shared instance obtained from SystemAction. Because all Action methods delegate here, the
     * name, enabled state, values and listeners are those of RestrictAction, not of this object.
     */
    private Action restrictAction = SystemAction.get(RestrictAction.class);
    /**
     * Null until the first getToolbarPresenter call, then reused, so later buttons share one popup
     * and its items.
     */
    private JPopupMenu dropdownMenu;

   
    @Override
    public void setEnabled(boolean newValue) {
    	restrictAction.setEnabled(newValue);
    }
    
    @Override
    public boolean isEnabled() {
    	return restrictAction.isEnabled();
    }
    
    @Override
    public Object getValue(String key) {
        return restrictAction.getValue(key);
    }
    
    @Override
    public void putValue(String key, Object value) {
    	restrictAction.putValue(key, value);
    }
    
    @Override
    public void addPropertyChangeListener(PropertyChangeListener listener) {
    	restrictAction.addPropertyChangeListener(listener);
    }
    
    @Override
    public void removePropertyChangeListener(PropertyChangeListener listener) {
    	restrictAction.removePropertyChangeListener(listener);
    }
    
    @Override
    public void actionPerformed(ActionEvent event) {
    	restrictAction.actionPerformed(event);
    }
    
    /** Required to be presenter.Toolbar */
    @Override
    public Component getToolbarPresenter() {
        if (dropdownMenu == null) {
            final SystemAction removerestrictionAction = 
                SystemAction.get(RemoveRestrictionAction.class);
            final SystemAction clearrestrictionAction = 
                SystemAction.get(ClearRestrictionAction.class);
            JMenuItem dropdownItem1 = createMenuItem(restrictAction);
            JMenuItem dropdownItem2 = createMenuItem(removerestrictionAction);
            JMenuItem dropdownItem3 = createMenuItem(clearrestrictionAction);
            // Enabled flags are copied from the actions each time setVisible runs, because the
            // items only forward clicks and do not track their actions' state themselves.
            dropdownMenu = new JPopupMenu() {
                @Override
                public void setVisible(boolean flag) {
                    dropdownItem1.setEnabled(restrictAction.isEnabled());            
                    dropdownItem2.setEnabled(removerestrictionAction.isEnabled());
                    dropdownItem3.setEnabled(clearrestrictionAction.isEnabled());
                     super.setVisible(flag);
                }
            };
            dropdownMenu.add(dropdownItem1);
            dropdownMenu.add(dropdownItem2);
            dropdownMenu.add(dropdownItem3);
        }
        Icon icon = 
            ImageUtilities.image2Icon(ImageUtilities.loadImage("org/taldavik/modules/seqviewer/resources/restrict.gif"));
        JButton result = DropDownButtonFactory.createDropDownButton(icon, 
            dropdownMenu);
         // Binding the button to restrictAction makes a click on its main part run that action and
         // keeps the button's enabled state in step with it.
         Actions.connect(result, restrictAction);
         return result;
    }
    
    /**
     * Builds a plain item labelled with the action's NAME after cutAmpersand strips the mnemonic
     * ampersand; its listener hands the event straight to the action.
     */
    private static JMenuItem createMenuItem(final Action action) {
        JMenuItem result = 
            new JMenuItem(Actions.cutAmpersand((String) action.getValue(Action.NAME)));
        result.addActionListener(new ActionListener() {
            @Override
            public final void actionPerformed(ActionEvent event) {
                action.actionPerformed(event);
            }
        });

        return result;
    }
    
}
