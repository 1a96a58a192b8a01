package org.mellavio.modules.bistro.activity.onlineactivities.ncbi;

import org.mellavio.modules.bistro.activity.SimpleConfigurationBean;

/**
 * XML Config Bean for EFetch Activity. Sets the defauls URL for the EFetch
 * activity to https://eutils.ncbi.nlm.nih.gov/entrez/eutils/efetch.fcgi. Main
 * fetch request parameter that is left unconfigurad using this class is is: id.
 *
 *
 */
public class EFetchActivityConfigurationBean extends SimpleConfigurationBean {

    /**
     * Default endpoint used until setURL replaces it; the subclasses shown set database, retmode
     * and rettype but leave this URL unchanged.
     */
    private String url = System.getProperty("mellavio.eutils.url", "https://eutils.ncbi.nlm.nih.gov/entrez/eutils") + "/efetch.fcgi";
    /**
     * Stays null unless a subclass constructor or caller sets it, and is then passed on as a null
     * request parameter value.
     */
    private String retmode;
    private String db;
    private String rettype;

    /**
     * The name is handed to the superclass unchanged; subclasses pass a localized label from their
     * resource bundle.
     */
    public EFetchActivityConfigurationBean(String name) {
        super(name);
    }

    public String getRetmode() {
        return retmode;
    }

    public void setRetmode(String retmode) {
        this.retmode = retmode;
    }

    public String getDatabase() {
        return db;
    }

    public void setDatabase(String db) {
        this.db = db;
    }

    public String getRettype() {
        return rettype;
    }

    public void setRettype(String rettype) {
        this.rettype = rettype;
    }

    public String getURL() {
        return url;
    }

    public void setURL(String url) {
        this.url = url;
    }
}
