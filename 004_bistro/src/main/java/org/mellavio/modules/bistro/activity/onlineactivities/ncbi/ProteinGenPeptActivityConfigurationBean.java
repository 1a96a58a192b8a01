/*
 * Preset for protein text records: label from key "LBL_ProteinGenPeptActivity", then database
 * "protein", retmode "text", rettype "gp".
 */
package org.mellavio.modules.bistro.activity.onlineactivities.ncbi;

import org.openide.util.NbBundle;

public class ProteinGenPeptActivityConfigurationBean extends EFetchActivityConfigurationBean {

    public ProteinGenPeptActivityConfigurationBean() {
        super(NbBundle.getMessage(ProteinGenPeptActivityConfigurationBean.class, "LBL_ProteinGenPeptActivity"));
        setDatabase("protein");
        setRetmode("text");
        setRettype("gp");
    }
}
