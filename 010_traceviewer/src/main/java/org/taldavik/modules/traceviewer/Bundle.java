/*
 * Fetches the localized MimeResolverABI message from this package's resource bundle through
 * NbBundle.
 */
package org.taldavik.modules.traceviewer;

import org.openide.util.NbBundle;

class Bundle {
    static String MimeResolverABI() {
        return NbBundle.getMessage(Bundle.class, "MimeResolverABI");
    }

    private Bundle() {}
}
