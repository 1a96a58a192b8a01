/*
 * Declares how explorer nodes are built for a RichFeature, with or without editor and menu
 * lookups, and how a wait node is built.
 */
package org.taldavik.modules.seqcore.sequences.features;

import org.biojavax.bio.seq.RichFeature;
import org.openide.nodes.Node;
import org.openide.util.Lookup;

public interface FeatureNodeFactory {

    public Node createRichFeatureNode(RichFeature feat);

    public Node createRichFeatureNode(
            RichFeature feat, Lookup editorLookup, Lookup menuLookup
            );

    public Node createWaitNode();
}
