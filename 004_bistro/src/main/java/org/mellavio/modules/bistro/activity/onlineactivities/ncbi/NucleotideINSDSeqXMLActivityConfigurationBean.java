/*
 * Presets the EFetch bean to request rettype gbc in retmode xml from the nucleotide database,
 * named by the LBL_NucleotideINSDSeqXMLActivity bundle entry.
 */
package org.mellavio.modules.bistro.activity.onlineactivities.ncbi;

import org.openide.util.NbBundle;

public class NucleotideINSDSeqXMLActivityConfigurationBean extends EFetchActivityConfigurationBean {

    public NucleotideINSDSeqXMLActivityConfigurationBean() {
        super(NbBundle.getMessage(NucleotideINSDSeqXMLActivityConfigurationBean.class, "LBL_NucleotideINSDSeqXMLActivity"));
        setDatabase("nucleotide");
        setRetmode("xml");
        setRettype("gbc");
    }
}
