package org.taldavik.modules.seqfiles.views;

import org.openide.util.NbBundle;

/**
 * Wrapper for static methods we use with NbBundle in the module.  The keys/values used by these
 * methods are in package's or module's Bundle.properties  resources. 
 */
class Bundle {

    /**
     * The key must exist in the package's Bundle.properties, or NbBundle throws
     * MissingResourceException.
     */
    static String getFASTATopComponentName() {
        return NbBundle.getMessage(Bundle.class, "CTL_FASTATopComponent");
    }
    
    static String getCommentTopComponentName() {
        return NbBundle.getMessage(Bundle.class, "CTL_commentTopComponent");
    }
    
    static String getFASTATopComponentHint() {
        return NbBundle.getMessage(Bundle.class, "HINT_FASTATopComponent");
    }
    
    static String getCommentTopComponentHint() {
        return NbBundle.getMessage(Bundle.class, "HINT_commentTopComponent");
    }
    
    /**
     * Holds only static accessors and is never instantiated.
     */
    private Bundle() {
    }
}
