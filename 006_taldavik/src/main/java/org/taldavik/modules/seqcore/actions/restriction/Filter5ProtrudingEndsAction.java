/*
 * Toolbar toggle for the filter-5protruding property, kept mutually exclusive with the blunt and
 * 3' protruding filters. The value is read before and after the base class toggle while actionLock
 * is held, which the base class takes again because the lock is reentrant.
 */
package org.taldavik.modules.seqcore.actions.restriction;

import java.awt.event.ActionEvent;

import org.taldavik.modules.seqcore.re.DefaultRestrictionManager;
import org.openide.util.HelpCtx;
import org.openide.util.NbBundle;

public class Filter5ProtrudingEndsAction extends BooleanFilterAction
{
    public String getName()
    {
        return NbBundle.getMessage(
            Filter5ProtrudingEndsAction.class,
            "LBL_filter5protrudingends");
    }

    public HelpCtx getHelpCtx()
    {
        return HelpCtx.DEFAULT_HELP;
    }
    
    @Override
    protected String imageStringSelected() 
    {
        return "org/taldavik/modules/seqcore/resources/re_protruding5selected.gif";
    }

    @Override
    protected String imageStringNonSelected() 
    {
        return "org/taldavik/modules/seqcore/resources/re_protruding5.gif";
    }

    @Override
    protected String actionProperty() {
        return "filter-5protruding";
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

            // The 3' protruding and blunt filters are cleared only on a FALSE to TRUE switch. A
            // null starting value is not identical to Boolean.FALSE, so switching on from an unset
            // state leaves the other filters as they are.
            if(p == Boolean.FALSE && p2 == Boolean.TRUE)
            {
                DefaultRestrictionManager.getDefault().setREProperty(
                        "filter-3protruding", Boolean.FALSE);
                DefaultRestrictionManager.getDefault().setREProperty("filter-blunt",
                    Boolean.FALSE);
            }
        }
    }    
}
