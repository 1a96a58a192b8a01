/*
 * Toolbar toggle for the filter-isoschizomers property that uses the base class behaviour
 * unchanged: a click flips the value, an unset value counts as off, and the icon follows the
 * property. Unlike the end-type filters, it resets no other property.
 */
package org.taldavik.modules.seqcore.actions.restriction;

import org.openide.util.HelpCtx;
import org.openide.util.NbBundle;

public class FilterIsoSchizomersAction extends BooleanFilterAction
{
    public String getName()
    {
        return NbBundle.getMessage(
            FilterIsoSchizomersAction.class,
            "LBL_filterisoschizomers");
    }

    public HelpCtx getHelpCtx()
    {
        return HelpCtx.DEFAULT_HELP;
    }

    @Override
    protected String imageStringSelected() 
    {
        return "org/taldavik/modules/seqcore/resources/re_noisoschizoselected.gif";
    }

    @Override
    protected String imageStringNonSelected() 
    {
        return "org/taldavik/modules/seqcore/resources/re_noisoschizo.gif";
    }

    @Override
    protected String actionProperty() {
        return "filter-isoschizomers";
    }    
}
