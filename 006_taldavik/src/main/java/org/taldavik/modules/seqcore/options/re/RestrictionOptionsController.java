/*
 * Connects the options dialog to the restriction settings by passing each OptionsPanelController
 * call on to a single RestrictionCustomizer. That panel decides validity and change state and
 * writes the settings when changes are applied. The panel is built on the first call that needs it
 * and kept for the controller's lifetime, so every call, including getComponent, uses the same
 * instance.
 */
package org.taldavik.modules.seqcore.options.re;

import java.beans.PropertyChangeListener;

import javax.swing.JComponent;

import org.netbeans.spi.options.OptionsPanelController;
import org.openide.util.HelpCtx;
import org.openide.util.Lookup;

/**
 * The top level controller for restriction options.
 *
 */
public class RestrictionOptionsController extends OptionsPanelController
{
    /**
     * Stays null until getCustomizer first creates it; reusing it keeps the dirty flags intact
     * between dialog calls.
     */
    private RestrictionCustomizer customizer;

    public RestrictionOptionsController()
    {
    }

    @Override
    public void update()
    {
         // The panel's update is empty, so reopening the options does not reload stored settings.
         getCustomizer().update();
    }

    @Override
    public void applyChanges()
    {
        getCustomizer().applyChanges();
    }

    /**
     * Does nothing, so pending reorderings or checkbox changes remain in the panel after a cancel.
     */
    @Override
    public void cancel()
    {
    }

    @Override
    public boolean isValid()
    {
        return getCustomizer().isDataValid();
    }

    @Override
    public boolean isChanged()
    {
        return getCustomizer().isChanged();
    }

    @Override
    public JComponent getComponent(Lookup masterLookup)
    {
        return getCustomizer();
    }

    @Override
    public HelpCtx getHelpCtx()
    {
        // Returns a help context with an empty ID.
        return new HelpCtx("");
    }

    @Override
    public void addPropertyChangeListener(PropertyChangeListener l)
    {
        getCustomizer().addPropertyChangeListener(l);
    }

    @Override
    public void removePropertyChangeListener(PropertyChangeListener l)
    {
        getCustomizer().removePropertyChangeListener(l);
    }

    /**
     * Builds the panel on demand; its constructor reads the current supplier order and prototype
     * flag from SequenceSettings.
     */
    private RestrictionCustomizer getCustomizer()
    {
        if (customizer == null)
        {
            customizer = new RestrictionCustomizer();
        }
        return customizer;
    }
}
