/*
 * Supplies two localized labels, one for cutting and one for selecting restrictions, read from
 * this package's resource bundle; the private constructor blocks instances.
 */
package org.taldavik.modules.seqviewer.actions;

import org.openide.util.NbBundle;

class RestrictionLabels{

    static String getCutRestrictionLabel(){
        return NbBundle.getMessage(RestrictionLabels.class, "LBL_cutrestriction");
    }

    static String getSelectRestrictionLabel(){
        return NbBundle.getMessage(RestrictionLabels.class, "LBL_selectrestriction");
    }

    /** Private constructor */
    private RestrictionLabels(){}

}
