/*
 * Configuration for the UniProt import with no settings of its own; it only passes a localized
 * label from the resource bundle to the superclass.
 */
package org.mellavio.modules.bistro.activity.localactivities.biojava;

import org.mellavio.modules.bistro.activity.SimpleConfigurationBean;
import org.openide.util.NbBundle;

public class UniProtToBiojavaActivityConfigurationBean extends SimpleConfigurationBean
{

    public UniProtToBiojavaActivityConfigurationBean()
    {
        super(NbBundle.getMessage(UniProtToBiojavaActivityConfigurationBean.class, "LBL_UniProtToBiojavaActivity"));
    }
}
