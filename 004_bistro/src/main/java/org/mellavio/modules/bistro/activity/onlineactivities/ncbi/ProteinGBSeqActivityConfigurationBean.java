/*
 * Preset for protein XML: label from key "LBL_ProteinGBSeqActivity", then database "protein",
 * retmode "xml", rettype "gp".
 */
package org.mellavio.modules.bistro.activity.onlineactivities.ncbi;

import org.openide.util.NbBundle;

public class ProteinGBSeqActivityConfigurationBean extends EFetchActivityConfigurationBean {

    public ProteinGBSeqActivityConfigurationBean() {
        super(NbBundle.getMessage(ProteinGBSeqActivityConfigurationBean.class, "LBL_ProteinGBSeqActivity"));
        setDatabase("protein");
        setRetmode("xml");
        setRettype("gp");
    }
}
