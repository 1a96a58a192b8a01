/*
 * Adapts ExportCustomizer to the NetBeans OptionsPanelController contract: the framework's calls
 * to update, apply, validate, check for changes and manage listeners all go to one lazily built
 * panel.
 */
package org.taldavik.modules.seqcore.sequences.export;

import java.beans.PropertyChangeListener;

import javax.swing.JComponent;

import org.netbeans.spi.options.OptionsPanelController;
import org.openide.util.HelpCtx;
import org.openide.util.Lookup;

public class ExportOptionsController extends OptionsPanelController {
    private ExportCustomizer customizer;

    public void update() {
        getCustomizer().update();
    }

    public void applyChanges() {
        getCustomizer().applyChanges();
    }

    public void cancel() {
    }

    public boolean isValid() {
        return getCustomizer().isDataValid();
    }

    public boolean isChanged() {
        return getCustomizer().isChanged();
    }

    public JComponent getComponent(Lookup masterLookup) {
        return getCustomizer();
    }

    public HelpCtx getHelpCtx() {
        return new HelpCtx("");
    }

    public void addPropertyChangeListener(PropertyChangeListener l) {
        getCustomizer().addPropertyChangeListener(l);
    }

    public void removePropertyChangeListener(PropertyChangeListener l) {
        getCustomizer().removePropertyChangeListener(l);
    }
    
    //////////////////////////////////
    // Private utility methods Etc. //
    //////////////////////////////////
    private ExportCustomizer getCustomizer() {
        // Built on first use by any method, so update() and getComponent() work on the same panel
        // whichever runs first.
        if (customizer == null)
            customizer = new ExportCustomizer();
        return customizer;
    }
}
