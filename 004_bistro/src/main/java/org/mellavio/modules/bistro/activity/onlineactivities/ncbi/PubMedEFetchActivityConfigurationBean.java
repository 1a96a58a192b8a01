/*
 * Preset for literature records: label from key "LBL_PubMedEFetchActivity", then database
 * "pubmed", retmode "xml", rettype "full".
 */
package org.mellavio.modules.bistro.activity.onlineactivities.ncbi;

import org.openide.util.NbBundle;

public class PubMedEFetchActivityConfigurationBean extends EFetchActivityConfigurationBean {

    public PubMedEFetchActivityConfigurationBean() {
        super(NbBundle.getMessage(PubMedEFetchActivityConfigurationBean.class, "LBL_PubMedEFetchActivity"));
        setDatabase("pubmed");
        setRetmode("xml");
        setRettype("full");
    }
}
