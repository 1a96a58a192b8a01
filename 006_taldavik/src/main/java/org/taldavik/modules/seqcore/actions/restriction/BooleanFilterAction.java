/*
 * Base class for toolbar toggle actions, each of which flips one boolean property of the default
 * restriction manager. A subclass supplies the property key and two icon paths. The action toggles
 * the property under a lock shared by all subclasses and swaps its icon whenever the manager
 * reports a change to that key. The toolbar presenter is a toggle button whose model mirrors the
 * same property through a weak listener, and the button shows its selected state by painting its
 * content area and border.
 */
package org.taldavik.modules.seqcore.actions.restriction;

import java.awt.Component;
import java.awt.Image;
import java.awt.event.ActionEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.Action;
import javax.swing.ButtonModel;
import javax.swing.ImageIcon;
import javax.swing.JToggleButton;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import org.taldavik.modules.seqcore.re.DefaultRestrictionManager;
import org.openide.util.HelpCtx;
import org.openide.util.ImageUtilities;
import org.openide.util.WeakListeners;
import org.openide.util.actions.Presenter;
import org.openide.util.actions.SystemAction;

public abstract class BooleanFilterAction extends SystemAction implements
        PropertyChangeListener, Presenter.Toolbar
{
    protected abstract String imageStringSelected();

    protected abstract String imageStringNonSelected();

    protected abstract String actionProperty();

    /**
     * One lock for all filter actions, so a subclass can read, toggle and re-read its property, or
     * reset related properties, without another filter toggle running in between.
     */
    protected static final Object actionLock = new Object();
    
    /**
     * The starting icon comes from the current property value, which is unboxed, so the manager
     * must already hold a boolean for the key when the action is built.
     */
    public BooleanFilterAction()
    {
        DefaultRestrictionManager.getDefault().addPropertyChangeListener(this);
        setIcon((Boolean) DefaultRestrictionManager.getDefault().getREProperty(
                actionProperty()));
        putValue(Action.NAME, getName());
        putValue(Action.SHORT_DESCRIPTION, getName());
    }

    protected void setIcon(boolean sel)
    {
        if(sel)
        {
            Image image = ImageUtilities.loadImage(imageStringSelected());
            putValue(Action.SMALL_ICON, new ImageIcon(image));
        }
        else
        {
            Image image = ImageUtilities.loadImage(imageStringNonSelected());
            putValue(Action.SMALL_ICON, new ImageIcon(image));
        }
    }

    public HelpCtx getHelpCtx()
    {
        return HelpCtx.DEFAULT_HELP;
    }  
    
    public Component getToolbarPresenter()
    {
        actionButton button = new actionButton();
        // The model is installed before the action, so the selected look follows the manager
        // property.
        button.setModel(new actionButtonModel(actionProperty()));

        // We don't need text next to tool bar icon
        button.putClientProperty("hideActionText", Boolean.TRUE); // NOI18N
        button.setAction(this);
        return button;
    }

    @Override
    public void actionPerformed(ActionEvent ev)
    {
        synchronized(actionLock)
        {
            Boolean prop = (Boolean) DefaultRestrictionManager.getDefault().getREProperty(
                    actionProperty());
            Boolean newProp;
            // A null or false value becomes TRUE and only TRUE becomes FALSE, so the first click
            // switches an unset property on.
            if(prop != null && prop)
            {
                newProp = Boolean.FALSE;
            }
            else
            {
                newProp = Boolean.TRUE;
            }
            DefaultRestrictionManager.getDefault()
                .setREProperty(actionProperty(), newProp);
        }
    }

    public void propertyChange(PropertyChangeEvent evt)
    {
        if(this.actionProperty().equals(evt.getPropertyName()))
        {
            // Only events for this action's key change the icon; changes to the other filter
            // properties are ignored.
            setIcon((Boolean) evt.getNewValue());
        }
    }

    
    /**
     * Button model whose selected state is kept equal to the manager property named by prop.
     */
    static final class actionButtonModel extends JToggleButton.ToggleButtonModel 
        implements PropertyChangeListener
    {
        String prop;
    
        public actionButtonModel(String prop)
        {
            this.prop = prop;              
            // register weak listener 
            DefaultRestrictionManager rm = DefaultRestrictionManager.getDefault();
            // The weak registration lets the model and its button be collected while the manager
            // stays alive.
            rm.addPropertyChangeListener(
                WeakListeners.propertyChange(this, rm));
            // Initial sync: a null event is treated as a change to every property.
            propertyChange(null);
        }  

        public void propertyChange(PropertyChangeEvent ev)
        {
            // A null property name also counts as a match, because it is the usual signal that
            // several properties changed at once.
            if(ev == null || ev.getPropertyName() == null || 
                    ev.getPropertyName().equals(prop))
            {
                Boolean b = 
                    (Boolean) DefaultRestrictionManager.getDefault().getREProperty(prop);
                // An unset property shows as not selected.
                setSelected(b == null ? false : b.booleanValue());
            }
        }
    }
    
    static final class actionButton extends JToggleButton implements ChangeListener
    {
        public actionButton()
        {
            super();
        }

        @Override
        public final void setModel(ButtonModel newModel)
        {
            ButtonModel oldModel = getModel();

            // getModel() is null on the first call made during construction, so there is no old
            // model to detach then.
            if(oldModel != null)
            {
                oldModel.removeChangeListener(this);
            }

            super.setModel(newModel);

            // Reads back the model that was actually installed, because that is the one the
            // listener must be attached to.
            newModel = getModel();

            if(newModel != null)
            {
                newModel.addChangeListener(this);
            }

            // Update the rendering according to new model
            stateChanged(null);
        }

        public final void stateChanged(ChangeEvent ev)
        {
            boolean sel = isSelected();

            // Setting both of these to the state of the selection, results in
            // the button looking selected/deselected.
            super.setContentAreaFilled(sel);
            // These calls go straight to super because the overrides below ignore changes while
            // the button is selected.
            super.setBorderPainted(sel);
        }

        public final void setBorderPainted(boolean b)
        {
            // While the button is selected, outside requests for the border are dropped so the
            // selected look stays; when it is not selected they pass through.
            if(!isSelected())
            {
                super.setBorderPainted(b);
            }
        }

        public final void setContentAreaFilled(boolean b)
        {
            // The content fill follows the same rule: requests are ignored while selected and
            // applied otherwise.
            if(!isSelected())
            {
                super.setContentAreaFilled(b);
            }
        }
    }
    
};
