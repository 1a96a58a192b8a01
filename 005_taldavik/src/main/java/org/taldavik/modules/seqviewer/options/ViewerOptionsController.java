/*
 * Adapts one lazily built ViewerCustomizer panel to the platform's options-panel contract. The
 * dialog's update, apply, validity, change-state and listener calls are each forwarded to that
 * panel, and cancel does nothing.
 */
package org.taldavik.modules.seqviewer.options;

import java.beans.PropertyChangeListener;

import javax.swing.JComponent;

import org.netbeans.spi.options.OptionsPanelController;
import org.openide.util.HelpCtx;
import org.openide.util.Lookup;

public class ViewerOptionsController extends OptionsPanelController {

    private ViewerCustomizer customizer;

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

    /**
     * Creates the panel on first use and then returns that same instance, so listeners, validity
     * checks and the displayed component all act on one object.
     */
    private ViewerCustomizer getCustomizer() {
        if (customizer == null) {
            customizer = new ViewerCustomizer();
        }
        return customizer;
    }
    
}
