/*
 * Presets the EFetch bean for GenBank flat text, rettype gb with retmode text, from the nucleotide
 * database; the display name comes from LBL_NucleotideGenBankActivity.
 */
package org.mellavio.modules.bistro.activity.onlineactivities.ncbi;

import org.openide.util.NbBundle;

public class NucleotideGenBankActivityConfigurationBean extends EFetchActivityConfigurationBean {

    public NucleotideGenBankActivityConfigurationBean() {
        super(NbBundle.getMessage(NucleotideGenBankActivityConfigurationBean.class, "LBL_NucleotideGenBankActivity"));
        setDatabase("nucleotide");
        setRetmode("text");
        setRettype("gb");
    }
}
