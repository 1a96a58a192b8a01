/*
 * Holds the one option of the GenBank import, whether to parse protein or nucleotide entries. It
 * also passes a localized label to the superclass.
 */
package org.mellavio.modules.bistro.activity.localactivities.biojava;

import org.mellavio.modules.bistro.activity.SimpleConfigurationBean;
import org.openide.util.NbBundle;

public class GenBankToBiojavaActivityConfigurationBean extends SimpleConfigurationBean
{
    /**
     * A value of 0 selects the DNA reader and 1 the protein reader; the field starts at 0.
     */
    private int seqtype = 0;

    public GenBankToBiojavaActivityConfigurationBean()
    {
        super(NbBundle.getMessage(GenBankToBiojavaActivityConfigurationBean.class, "LBL_GenBankToBiojavaActivity"));
    }

    public void setProteinParser(boolean val)
    {
        if (val)
            seqtype = 1;
        else
            seqtype = 0;
    }

    public boolean isProteinParser()
    {
        if (seqtype == 1)
            return true;
        else
            return false;
    }
}
