/*
 * Toolbar toggle for the filter-blunt property, kept mutually exclusive with both protruding-end
 * filters. The before and after reads around the base class toggle all happen under actionLock,
 * which is reentrant, so the base class can lock it again.
 */
package org.taldavik.modules.seqcore.actions.restriction;

import java.awt.event.ActionEvent;

import org.taldavik.modules.seqcore.re.DefaultRestrictionManager;
import org.openide.util.HelpCtx;
import org.openide.util.NbBundle;

public class FilterBluntEndsAction extends BooleanFilterAction
{
    public String getName()
    {
        return NbBundle.getMessage(
            FilterBluntEndsAction.class,
            "LBL_filterbluntends");
    }

    public HelpCtx getHelpCtx()
    {
        return HelpCtx.DEFAULT_HELP;
    }
       
    @Override
    protected String imageStringSelected() 
    {
        return "org/taldavik/modules/seqcore/resources/re_bluntselected.gif";
    }

    @Override
    protected String imageStringNonSelected() 
    {
        return "org/taldavik/modules/seqcore/resources/re_blunt.gif";
    }

    @Override
    protected String actionProperty() {
        return "filter-blunt";
    }
    
    @Override
    public void actionPerformed(ActionEvent ev)
    {
        synchronized(actionLock)
        {
            Boolean p = (Boolean) DefaultRestrictionManager.getDefault().getREProperty(
                    actionProperty());
            super.actionPerformed(ev);
            Boolean p2 = (Boolean) DefaultRestrictionManager.getDefault().getREProperty(
                    actionProperty());

            // Both protruding filters are cleared only when the value goes from FALSE to TRUE.
            // Turning blunt off, or on from an unset null value, leaves them untouched, because
            // the test compares by identity with the Boolean constants.
            if(p == Boolean.FALSE && p2 == Boolean.TRUE)
            {
                DefaultRestrictionManager.getDefault().setREProperty(
                        "filter-3protruding", Boolean.FALSE);
                DefaultRestrictionManager.getDefault().setREProperty(
                    "filter-5protruding", Boolean.FALSE);
            }
        }
    }        
}
