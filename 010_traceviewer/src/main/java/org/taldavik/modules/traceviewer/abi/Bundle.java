/*
 * Static accessors for the toolbar labels; each passes its key to NbBundle.getMessage with this
 * class, so the text comes from this package's Bundle.properties.
 */
package org.taldavik.modules.traceviewer.abi;

import org.openide.util.NbBundle;

/**
 * Wrapper for the bundle keys of the trace toolbar, found in this package's Bundle.properties.
 */
class Bundle {

    static String CTL_LeftCutoffAction() {
        return NbBundle.getMessage(Bundle.class, "CTL_LeftCutoffAction");
    }

    static String CTL_ClearAllCutoffAction() {
        return NbBundle.getMessage(Bundle.class, "CTL_ClearAllCutoffAction");
    }

    static String CTL_RigthCutoffAction() {
        return NbBundle.getMessage(Bundle.class, "CTL_RigthCutoffAction");
    }

    static String CTL_PrevNAction() {
        return NbBundle.getMessage(Bundle.class, "CTL_PrevNAction");
    }

    static String CTL_NextNAction() {
        return NbBundle.getMessage(Bundle.class, "CTL_NextNAction");
    }

    /**
     * No instances; only the static accessors are used.
     */
    private Bundle() {}
}
