/*
 * Preset for searches: it sets its own URL, database "pubmed", retmode "xml" and a null rettype.
 */
package org.mellavio.modules.bistro.activity.onlineactivities.ncbi;

import org.openide.util.NbBundle;

public class PubMedESearchActivityConfigurationBean extends EFetchActivityConfigurationBean {

    public PubMedESearchActivityConfigurationBean() {
        super(NbBundle.getMessage(PubMedESearchActivityConfigurationBean.class, "LBL_PubMedESearchActivity"));
        // The mellavio.eutils.url system property, if set, replaces the built-in base; either way
        // "/esearch.fcgi" is appended to it.
        setURL(System.getProperty("mellavio.eutils.url", "https://eutils.ncbi.nlm.nih.gov/entrez/eutils") + "/esearch.fcgi");
        setDatabase("pubmed");
        setRetmode("xml");
        setRettype(null);
    }
}
