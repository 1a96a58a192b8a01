/*
 * Presets the EFetch bean to ask the nucleotide database for rettype gb in retmode xml, named by
 * the LBL_NucleotideGBSeqActivity bundle entry.
 */
package org.mellavio.modules.bistro.activity.onlineactivities.ncbi;

import org.openide.util.NbBundle;

public class NucleotideGBSeqActivityConfigurationBean extends EFetchActivityConfigurationBean {

    public NucleotideGBSeqActivityConfigurationBean() {
        super(NbBundle.getMessage(NucleotideGBSeqActivityConfigurationBean.class, "LBL_NucleotideGBSeqActivity"));
        setDatabase("nucleotide");
        setRetmode("xml");
        setRettype("gb");
    }
}
