/*
 * Preset for protein XML: label from key "LBL_ProteinINSDSeqXMLActivity", then database "protein",
 * retmode "xml", rettype "gpc".
 */
package org.mellavio.modules.bistro.activity.onlineactivities.ncbi;

import org.openide.util.NbBundle;

public class ProteinINSDSeqXMLActivityConfigurationBean extends EFetchActivityConfigurationBean {

    public ProteinINSDSeqXMLActivityConfigurationBean() {
        super(NbBundle.getMessage(ProteinINSDSeqXMLActivityConfigurationBean.class, "LBL_ProteinINSDSeqXMLActivity"));
        setDatabase("protein");
        setRetmode("xml");
        setRettype("gpc");
    }
}
