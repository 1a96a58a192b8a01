/*
 * Registers a BioToolbar page under Advanced options and passes every call to one
 * BioToolbarCustomizer, created on first use. That same instance is the panel shown, decides
 * validity and changed state, and holds the property change listeners. So what is shown, checked
 * and applied all comes from one object.
 */
package org.mellavio.modules.biotoolbar;

import java.beans.PropertyChangeListener;

import javax.swing.JComponent;

import org.netbeans.spi.options.OptionsPanelController;
import org.openide.util.HelpCtx;
import org.openide.util.Lookup;

/**
 * The options controller for the default center and search of the BioToolbar.
 */
@OptionsPanelController.SubRegistration(location = "Advanced", id = "BioToolbar",
        displayName = "#AdvancedOption_DisplayName_BioToolbar",
        keywords = "#AdvancedOption_Keywords_BioToolbar", keywordsCategory = "Advanced/BioToolbar")
public class BioToolbarOptionsController extends OptionsPanelController {

    private BioToolbarCustomizer customizer;

    @Override
    public void update() {
        getCustomizer().update();
    }

    @Override
    public void applyChanges() {
        getCustomizer().applyChanges();
    }

    @Override
    public void cancel() {
    }

    @Override
    public boolean isValid() {
        return getCustomizer().isDataValid();
    }

    @Override
    public boolean isChanged() {
        return getCustomizer().isChanged();
    }

    @Override
    public JComponent getComponent(Lookup masterLookup) {
        return getCustomizer();
    }

    @Override
    public HelpCtx getHelpCtx() {
        // An empty help ID is used instead of a page-specific one.
        return new HelpCtx("");
    }

    @Override
    public void addPropertyChangeListener(PropertyChangeListener l) {
        getCustomizer().addPropertyChangeListener(l);
    }

    @Override
    public void removePropertyChangeListener(PropertyChangeListener l) {
        getCustomizer().removePropertyChangeListener(l);
    }

    /**
     * The customizer is created by whichever method is called first and kept for the life of the
     * controller. There is no synchronisation around this check.
     */
    private BioToolbarCustomizer getCustomizer() {
        if (customizer == null) {
            customizer = new BioToolbarCustomizer();
        }
        return customizer;
    }
}
