/*
 * Returns the localized name of the tip action, read by key from this package's message bundle.
 */
package org.valnetra.modules.startip.actions;

import org.openide.util.NbBundle;

@SuppressWarnings("Generics")
class Bundle {
    static String CTL_TipoftheDayAction() {
        return NbBundle.getMessage(Bundle.class, "CTL_TipoftheDayAction");
    }
    private Bundle() {}
}
