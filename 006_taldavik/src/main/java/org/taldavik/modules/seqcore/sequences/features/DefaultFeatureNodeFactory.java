/*
 * Builds the node for a feature. Each createRichFeatureNode overload asks FeatureUtilities for a
 * restriction enzyme on the feature and returns a RestrictionSiteNode if one is found, otherwise a
 * RichFeatureNode. The overloads differ only in passing two lookups on to the node constructors.
 * createWaitNode returns a childless placeholder node named from the bundle key NOD_Wait.
 */
package org.taldavik.modules.seqcore.sequences.features;

import org.biojava.bio.molbio.RestrictionEnzyme;
import org.biojavax.bio.seq.RichFeature;
import org.openide.nodes.AbstractNode;
import org.openide.nodes.Children;
import org.openide.nodes.Node;
import org.openide.util.Lookup;
import org.openide.util.NbBundle;

/**
 * Create and return a node for a feature.
 * <P>
 * Restriction site features get a restriction site node,
 * all other features a rich feature node.
 */
public class DefaultFeatureNodeFactory implements FeatureNodeFactory {
        
    /**
     * Shared default instance.
     */
    public static final DefaultFeatureNodeFactory DEFAULT_FACTORY =
            new DefaultFeatureNodeFactory();
    
    /** Creates a new instance of DefaultFeatureNodeFactory */
    public DefaultFeatureNodeFactory() {
    }
    
    @Override
    public Node createRichFeatureNode(RichFeature feature) {
        // A null enzyme is what marks an ordinary feature.
        RestrictionEnzyme re = FeatureUtilities.extractREFromFeature(feature);
        if (re==null) {
            return new RichFeatureNode(feature);
        } else {
            return new RestrictionSiteNode(feature,re);
        }
    }

    @Override
    public Node createRichFeatureNode(RichFeature feature,
            Lookup lookup1,Lookup lookup2) {
        // Same choice as the one-argument overload; both lookups go to whichever node type is
        // picked.
        RestrictionEnzyme re = FeatureUtilities.extractREFromFeature(feature);
        if (re==null) {
            return new RichFeatureNode(feature,lookup1,lookup2);
        } else {
            return new RestrictionSiteNode(feature,re,lookup1,lookup2);
        }
    }
    
    @Override
    public Node createWaitNode() {
        // Children.LEAF gives the node no children, so it cannot be expanded.
        AbstractNode node = new AbstractNode(Children.LEAF);
        node.setName(NbBundle.getMessage(DefaultFeatureNodeFactory.class,"NOD_Wait"));
        node.setIconBaseWithExtension("org/mellavio/modules/seqformat/resources/wait.gif");
        return node;
    }
    
}
