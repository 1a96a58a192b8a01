/*
 * Connects the options dialog to the ORF settings panel. Every callback except cancel and
 * getHelpCtx delegates to a single ORFCustomizer created on first use. As a result, the shown
 * component, its validity, its change state and its listeners all belong to the same instance.
 */
package org.taldavik.modules.seqcore.sequences.orfs;

import java.beans.PropertyChangeListener;

import javax.swing.JComponent;

import org.netbeans.spi.options.OptionsPanelController;
import org.openide.util.HelpCtx;
import org.openide.util.Lookup;

/**
*   Options panel controller for the ORF settings
**/
public class ORFsOptionsController extends OptionsPanelController 
{
    private ORFCustomizer customizer;

    public void update() 
    {
        getCustomizer().update();
    }

    public void applyChanges() 
    {
        getCustomizer().applyChanges();
    }

    /**
     * Does nothing here; only applyChanges passes edits to the customizer.
     */
    public void cancel() 
    {
        // need not do anything special, if no changes have been persisted yet
    }

    public boolean isValid() 
    {
        return getCustomizer().isDataValid();
    }

    public boolean isChanged() 
    {
        return getCustomizer().isChanged();
    }

    public JComponent getComponent(Lookup masterLookup) 
    {
        return getCustomizer();
    }

    public HelpCtx getHelpCtx() 
    {
        return new HelpCtx("");
    }

    public void addPropertyChangeListener(PropertyChangeListener l) 
    {
        getCustomizer().addPropertyChangeListener(l);
    }

    public void removePropertyChangeListener(PropertyChangeListener l) 
    {
        getCustomizer().removePropertyChangeListener(l);
    }

    /**
     * Not synchronized; the first caller creates the customizer and each later call reuses it.
     */
    private ORFCustomizer getCustomizer() 
    {
        if (customizer == null) {
            customizer = new ORFCustomizer();
        }
        return customizer;
    }

}
