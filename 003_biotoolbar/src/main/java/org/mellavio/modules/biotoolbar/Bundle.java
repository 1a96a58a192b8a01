/*
 * Typed accessor for the CTL_biotoolbar message in the module bundle.
 */
package org.mellavio.modules.biotoolbar;

import org.openide.util.NbBundle;

class Bundle {
    static String CTL_biotoolbar() {
        return NbBundle.getMessage(Bundle.class, "CTL_biotoolbar");
    }
    private Bundle() {}
}
