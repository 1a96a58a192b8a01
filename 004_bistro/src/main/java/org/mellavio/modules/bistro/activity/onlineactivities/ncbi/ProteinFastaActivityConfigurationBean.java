/*
 * Preset for protein FASTA text: the constructor looks up its label under
 * "LBL_ProteinFastaActivity", then sets database "protein", retmode "text", rettype "fasta".
 */
package org.mellavio.modules.bistro.activity.onlineactivities.ncbi;

import org.openide.util.NbBundle;

public class ProteinFastaActivityConfigurationBean extends EFetchActivityConfigurationBean {

    public ProteinFastaActivityConfigurationBean() {
        super(NbBundle.getMessage(ProteinFastaActivityConfigurationBean.class, "LBL_ProteinFastaActivity"));
        setDatabase("protein");
        setRetmode("text");
        setRettype("fasta");
    }
}
