/*
 * Presets the EFetch bean for FASTA text from the nucleotide database, named by the
 * LBL_NucleotideFastaActivity bundle entry; the URL stays at its inherited default.
 */
package org.mellavio.modules.bistro.activity.onlineactivities.ncbi;

import org.openide.util.NbBundle;

public class NucleotideFastaActivityConfigurationBean extends EFetchActivityConfigurationBean {

    public NucleotideFastaActivityConfigurationBean() {
        super(NbBundle.getMessage(NucleotideFastaActivityConfigurationBean.class, "LBL_NucleotideFastaActivity"));
        setDatabase("nucleotide");
        setRetmode("text");
        setRettype("fasta");
    }
}
