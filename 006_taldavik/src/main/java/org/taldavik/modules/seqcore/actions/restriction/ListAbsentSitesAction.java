package org.taldavik.modules.seqcore.actions.restriction;

import org.taldavik.modules.seqcore.re.REMapper;
import org.openide.util.NbBundle;

/**
 * Lists the selected enzymes that do not cut, for each supported DNA sequence of the selection, in
 * one output tab.
 */
public class ListAbsentSitesAction extends ListAllSitesAction {
    public String getName() {
        return NbBundle.getMessage(ListAbsentSitesAction.class, "LBL_listabsentsites");
    }

    protected String iconResource() {
        return "org/taldavik/modules/seqcore/resources/listabsentsites.gif";
    }

    /**
     * map() and printMode() are overridden as a pair. The listener prints with printMode()
     * whatever map() found, so the two must agree.
     */
    protected void map(REMapper rem) {
        rem.mapAbsentSites();
    }

    protected int printMode() {
        return REMapper.ABSENT_SITES;
    }
}
