/*
 * Declares factory methods that build nodes for sequence elements, rich sequence elements, rich
 * sequences with a feature type, and placeholder wait and error states, each with a variant that
 * also takes parent and extra lookups.
 */
package org.taldavik.modules.seqformat.nodes;

import org.mellavio.modules.seqformat.source.SeqElement;
import org.biojavax.bio.seq.RichSequence;
import org.taldavik.modules.seqformat.source.RichSeqElement;
import org.openide.nodes.Node;
import org.openide.util.Lookup;

public interface SeqNodeFactory {
    
    public Node createSeqNode(SeqElement element);
    public Node createSeqNode(final SeqElement element,
            final Lookup parentLookup, final Lookup extraLookup);
    public Node createRichSeqNode(RichSeqElement element);
    public Node createRichSeqNode(final RichSeqElement element,
            final Lookup parentLookup, final Lookup extraLookup);
    /**
     * Unlike the other builders, this one takes a raw sequence instead of an element, plus a
     * feature type string.
     */
    public Node createFeaturedRichSeqNode(final RichSequence sequence, final Lookup parentLookup,
            final Lookup extraLookup, final String featureType);
    public Node createWaitNode();
    public Node createErrorNode();
    
}
