package org.taldavik.modules.seqcore.re;

import org.openide.util.NbBundle;

/**
 * Static holder for the localized texts of the chooser window.
 */
class REChooserBundle {

    /**
     * Returns the localized title of <code>REChooserTopComponent</code>.
     */
    static String getTitle() {
        return NbBundle.getMessage(REChooserBundle.class, "CTL_REChooserTopComponent");
    }

    /**
     * Returns the localized hint of <code>REChooserTopComponent</code>.
     */
    static String getHint() {
        return NbBundle.getMessage(REChooserBundle.class, "HINT_REChooserTopComponent");
    }

    /**
     * Not instantiable
     */
    private REChooserBundle() {
    }
}
