/*
 * Declares factory methods that build tree nodes from a container or an enzyme, including selected
 * and base variants and a wait node.
 */
package org.taldavik.modules.seqcore.re;

import org.biojava.bio.molbio.RestrictionEnzyme;
import org.openide.nodes.Node;

public interface RENodeFactory {
    public Node createRENode(REContainer itemL);
    public Node createRestrictionEnzymeNode(RestrictionEnzyme enz);
    public Node createSelectedRENode(REContainer itemL);
    public Node createBaseRENode(REContainer itemL);
    public Node createWaitNode();
}
