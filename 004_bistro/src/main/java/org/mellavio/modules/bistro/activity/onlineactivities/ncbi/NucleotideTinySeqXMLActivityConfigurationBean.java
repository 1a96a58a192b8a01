/*
 * Preset for nucleotide requests: the constructor looks up its label under
 * "LBL_NucleotideTinySeqXMLActivity", then sets database "nucleotide", retmode "xml" and rettype
 * "fasta".
 */
package org.mellavio.modules.bistro.activity.onlineactivities.ncbi;

import org.openide.util.NbBundle;

public class NucleotideTinySeqXMLActivityConfigurationBean extends EFetchActivityConfigurationBean {

    public NucleotideTinySeqXMLActivityConfigurationBean() {
        super(NbBundle.getMessage(NucleotideTinySeqXMLActivityConfigurationBean.class, "LBL_NucleotideTinySeqXMLActivity"));
        setDatabase("nucleotide");
        setRetmode("xml");
        setRettype("fasta");
    }
}
