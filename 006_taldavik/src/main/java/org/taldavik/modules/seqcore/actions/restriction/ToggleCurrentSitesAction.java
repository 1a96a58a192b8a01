/*
 * A toggle action bound to the "selected-set" property, with a localized label and separate icons
 * for its on and off states.
 */
package org.taldavik.modules.seqcore.actions.restriction;

import org.openide.util.HelpCtx;
import org.openide.util.NbBundle;

public class ToggleCurrentSitesAction extends BooleanFilterAction {


    public String getName() {
        return NbBundle.getMessage(ToggleCurrentSitesAction.class, "LBL_toggleset");
    }

    public HelpCtx getHelpCtx() {
        return HelpCtx.DEFAULT_HELP;
    }

    protected String imageStringSelected() {
        return "org/taldavik/modules/seqcore/resources/re_selected.gif";
    }

    protected String imageStringNonSelected() {
        return "org/taldavik/modules/seqcore/resources/re_nonselected.gif";
    }

    /**
     * This key names the property the inherited boolean filter logic switches.
     */
    protected String actionProperty() {
        return "selected-set";
    }
}
