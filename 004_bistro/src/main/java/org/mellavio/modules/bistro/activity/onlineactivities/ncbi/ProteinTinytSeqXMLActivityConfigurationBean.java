/*
 * Preset for protein XML: its label key is "LBL_ProteinTinySeqXMLActivity", not one built from the
 * class name; sets database "protein", retmode "xml", rettype "fasta".
 */
package org.mellavio.modules.bistro.activity.onlineactivities.ncbi;

import org.openide.util.NbBundle;

public class ProteinTinytSeqXMLActivityConfigurationBean extends EFetchActivityConfigurationBean {

    public ProteinTinytSeqXMLActivityConfigurationBean() {
        super(NbBundle.getMessage(ProteinTinytSeqXMLActivityConfigurationBean.class, "LBL_ProteinTinySeqXMLActivity"));
        setDatabase("protein");
        setRetmode("xml");
        setRettype("fasta");
    }
}
