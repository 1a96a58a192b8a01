/*
 * Toolbar toggle for the filter-nopalindromes property that also forces filter-palindromes off
 * after every click.
 */
package org.taldavik.modules.seqcore.actions.restriction;

import java.awt.event.ActionEvent;

import org.taldavik.modules.seqcore.re.DefaultRestrictionManager;
import org.openide.util.HelpCtx;
import org.openide.util.NbBundle;

public class FilterNoPalindromesAction extends BooleanFilterAction
{
    public String getName()
    {
        return NbBundle.getMessage(
            FilterNoPalindromesAction.class,
            "LBL_filternopalindromes");
    }

    public HelpCtx getHelpCtx()
    {
        return HelpCtx.DEFAULT_HELP;
    }

    @Override
    protected String imageStringSelected() 
    {
        return "org/taldavik/modules/seqcore/resources/re_nopalindromeselected.gif";
    }

    @Override
    protected String imageStringNonSelected() 
    {
        return "org/taldavik/modules/seqcore/resources/re_nopalindrome.gif";
    }

    @Override
    protected String actionProperty() {
        return "filter-nopalindromes";
    }    
    
    @Override
    public void actionPerformed(ActionEvent ev)
    {
        synchronized(actionLock)
        {
            super.actionPerformed(ev);

            // Runs after every toggle in either direction, inside the same lock, so turning this
            // filter off also leaves filter-palindromes FALSE rather than restoring its earlier
            // value.
            DefaultRestrictionManager.getDefault().setREProperty(
                        "filter-palindromes", Boolean.FALSE);
        }
    }        
}
