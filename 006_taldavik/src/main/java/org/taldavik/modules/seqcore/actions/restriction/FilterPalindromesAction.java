/*
 * Toolbar toggle for the restriction manager's filter-palindromes property. It gives
 * BooleanFilterAction the two images and the property name, and after each toggle it clears the
 * opposite filter.
 */
package org.taldavik.modules.seqcore.actions.restriction;

import java.awt.event.ActionEvent;

import org.taldavik.modules.seqcore.re.DefaultRestrictionManager;
import org.openide.util.HelpCtx;
import org.openide.util.NbBundle;

/**
 * Toolbar filter for palindromic sites. Toggling it also switches off the non-palindromes filter.
 */
public class FilterPalindromesAction extends BooleanFilterAction
{
    public String getName()
    {
        return NbBundle.getMessage(
            FilterPalindromesAction.class,
            "LBL_filterpalindromes");
    }

    public HelpCtx getHelpCtx()
    {
        return HelpCtx.DEFAULT_HELP;
    }

    @Override
    protected String imageStringSelected() 
    {
        return "org/taldavik/modules/seqcore/resources/re_palindromeselected.gif";
    }

    @Override
    protected String imageStringNonSelected() 
    {
        return "org/taldavik/modules/seqcore/resources/re_palindrome.gif";
    }

    /**
     * The property key that the base action toggles for this button.
     */
    @Override
    protected String actionProperty() {
        return "filter-palindromes";
    }    
    
    @Override
    public void actionPerformed(ActionEvent ev)
    {
        // The base toggle and the clearing of filter-nopalindromes both run under actionLock, so
        // code synchronised on that lock sees them as one step.
        synchronized(actionLock)
        {
            super.actionPerformed(ev);

            // Clears filter-nopalindromes on every click, whether this filter ended up on or off.
            DefaultRestrictionManager.getDefault().setREProperty(
                        "filter-nopalindromes", Boolean.FALSE);
        }
    }        
}
