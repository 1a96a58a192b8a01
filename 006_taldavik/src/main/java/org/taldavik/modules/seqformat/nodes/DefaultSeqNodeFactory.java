/*
 * Builds the nodes for sequence elements: leaf placeholder nodes for the error and waiting states,
 * SimpleSeqNode for plain elements and RichSeqElementNode for rich ones. Each short overload
 * passes null action and cookie lookups to its full form. The featured variant wraps a bare
 * RichSequence in a new RichSeqElement and gives it children that list that sequence's features.
 */
package org.taldavik.modules.seqformat.nodes;

import org.mellavio.modules.seqformat.source.SeqElement;
import org.biojavax.bio.seq.RichSequence;
import org.taldavik.modules.seqcore.sequences.features.FeatureChildren;
import org.taldavik.modules.seqformat.source.RichSeqElement;
import org.openide.nodes.AbstractNode;
import org.openide.nodes.Children;
import org.openide.nodes.Node;
import org.openide.util.Lookup;
import org.openide.util.NbBundle;

public class DefaultSeqNodeFactory implements SeqNodeFactory {
    
    /**
     * Shared instance; SeqNodeHandle in RichSeqElementNode uses it to rebuild a node from a
     * handle.
     */
    public static final DefaultSeqNodeFactory DEFAULT_FACTORY=new DefaultSeqNodeFactory();
    
    /** Creates a new instance of DefaultSeqNodeFactory */
    public DefaultSeqNodeFactory() {
    }
    
    public Node createErrorNode() {
        // Children.LEAF makes the placeholder unexpandable; its name comes from the bundle key and
        // its icon from the resource path.
        AbstractNode node = new AbstractNode(Children.LEAF);
		node.setName(NbBundle.getMessage(DefaultSeqNodeFactory.class, "NOD_Error")); // NOI18N
		node.setIconBaseWithExtension("org/mellavio/modules/seqformat/resources/error.gif"); // NOI18N
        return node;
    }

    public Node createWaitNode() {
        AbstractNode node = new AbstractNode(Children.LEAF);
		node.setName(NbBundle.getMessage(DefaultSeqNodeFactory.class, "NOD_Wait")); // NOI18N
		node.setIconBaseWithExtension("org/mellavio/modules/seqformat/resources/wait.gif"); // NOI18N
        return node;
    }

    public Node createSeqNode(SeqElement element) {
        return createSeqNode(element,null,null);
    }

    public Node createSeqNode(SeqElement element, Lookup actions, Lookup cookies) {
        return new SimpleSeqNode(element,actions,cookies);
    }
    
    public Node createRichSeqNode(RichSeqElement element) {
        return createRichSeqNode(element,null,null);
    }

    public Node createRichSeqNode(RichSeqElement element, Lookup actions, Lookup cookies) {
        return new RichSeqElementNode(element,actions,cookies);
    }

    public Node createFeaturedRichSeqNode(RichSequence element, Lookup actions, Lookup cookies, String featureType) {
        // The feature children take the place of Children.LEAF, so this is the one method here
        // whose node can be expanded, into features of the given featureType.
        FeatureChildren children = new FeatureChildren(element, featureType);
        RichSeqElement el = new RichSeqElement(element);
        return new RichSeqElementNode(children,el,actions,cookies);
    }
}
