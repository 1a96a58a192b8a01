package org.taldavik.modules.seqcore.actions.restriction;

import org.taldavik.modules.seqcore.re.REMapper;
import org.openide.util.NbBundle;

/**
 * Lists the enzymes that cut only once, for each supported DNA sequence of the selection, in one
 * output tab.
 */
public class ListUniqueSitesAction extends ListAllSitesAction {
    public String getName() {
        return NbBundle.getMessage(ListUniqueSitesAction.class, "LBL_listuniquesites");
    }

    protected String iconResource() {
        return "org/taldavik/modules/seqcore/resources/listuniquesites.gif";
    }

    /**
     * map() and printMode() are overridden as a pair, so only sites found by mapUniqueSites are
     * printed as unique.
     */
    protected void map(REMapper rem) {
        rem.mapUniqueSites();
    }

    protected int printMode() {
        return REMapper.UNIQUE_SITES;
    }
}
