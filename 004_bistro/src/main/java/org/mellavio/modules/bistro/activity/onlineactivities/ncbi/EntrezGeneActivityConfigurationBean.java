/*
 * Configuration bean that adds nothing to SimpleConfigurationBean except a display name read from
 * the LBL_EntrezGeneActivity bundle entry.
 */
package org.mellavio.modules.bistro.activity.onlineactivities.ncbi;

import org.mellavio.modules.bistro.activity.SimpleConfigurationBean;
import org.openide.util.NbBundle;

public class EntrezGeneActivityConfigurationBean extends SimpleConfigurationBean {

    public EntrezGeneActivityConfigurationBean() {
        super(NbBundle.getMessage(EntrezGeneActivityConfigurationBean.class, "LBL_EntrezGeneActivity"));
    }
}
