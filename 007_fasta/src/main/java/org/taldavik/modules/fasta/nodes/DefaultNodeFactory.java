package org.taldavik.modules.fasta.nodes;

import org.mellavio.modules.seqformat.source.SeqElement;
import org.taldavik.modules.seqformat.nodes.DefaultSeqNodeFactory;
import org.openide.nodes.Node;

/**
 * Node factory that makes FASTA sequence nodes; DEFAULT_FACTORY is a shared instance.
 */
public class DefaultNodeFactory extends DefaultSeqNodeFactory  {
    /** Prepared data object node factory. */
    public static final DefaultNodeFactory DEFAULT_FACTORY = new DefaultNodeFactory();

    /**
     * Creates a fully usable node from a source element.
     * @param el the element to represent
     * @return a node for the element
     */
    public Node createSeqNode(SeqElement el) {
        // Every sequence element, whatever its kind, becomes a FastaSeqNode.
        return new FastaSeqNode(el);
    }
}
