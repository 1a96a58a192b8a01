package org.mellavio.modules.biocore.actions;

import org.mellavio.modules.biocore.sequences.SeqProvider;
import org.mellavio.modules.biocore.sequences.SeqType;
import org.mellavio.modules.biocore.sequences.SequenceCookie;
import org.biojava.bio.seq.Sequence;
import org.openide.nodes.Node;

/**
 * Base of the actions that work on the sequences of the selected nodes. Each
 * node gives its sequences through a SeqProvider; the action runs on a node
 * when at least one of its sequences is supported, i.e. has the right length
 * and a format in the action's format bitmask.
 */
public abstract class SequenceProviderAction extends SequenceAction {

    @Override
    protected Class<?>[] cookieClasses() {
        // Only nodes that give a SeqProvider cookie pass the base cookie check.
        return new Class<?>[]{SeqProvider.class};
    }

    /**
     * Enabled when the cookie check passes, every node that has a
     * SequenceCookie has a format in the action's bitmask (an action for the
     * unknown format (0) takes only nodes of unknown format) and the sequences
     * of at least one node are supported.
     */
    @Override
    protected boolean doEnable(Node[] nodes) {
        // The cookie check comes first. A node that fails it disables the action before any
        // sequence is read.
        if (!super.doEnable(nodes)) {
            return false;
        }
        int format = getSequenceFormat();
        boolean supported = false;
        for (Node node : nodes) {
            // Once one node is supported, no further provider is fetched. Every node still goes
            // through the format check below.
            if (!supported) {
                SeqProvider sp = provider(node);
                supported = sp != null && isSupported(sp.getSequences());
            }
            SequenceCookie cookie = node.getCookie(SequenceCookie.class);
            if (cookie == null) {
                // Nodes without a SequenceCookie skip the format check but may still count as
                // supported.
                continue;
            }
            int cformat = cookie.getSequenceFormat();
            // Format 0 accepts only unknown-format nodes. Otherwise one shared bit is enough, e.g.
            // mask 0x60000 accepts an RNA node of 0x40000.
            if (format == 0 ? cformat != 0 : (cformat & format) == 0) {
                return false;
            }
        }
        // Even when every node passes the format check, the action stays disabled unless some node
        // has a supported sequence.
        return supported;
    }

    /**
     * Runs performSeqAction once per node whose sequences are supported. The
     * flag tells whether the provider sits below the data level.
     */
    @Override
    protected void performAction(Node[] nodes) {
        for (Node node : nodes) {
            SeqProvider sp = provider(node);
            // A node without a provider is skipped instead of failing the whole action.
            if (sp == null) {
                continue;
            }
            Sequence[] seqs = sp.getSequences();
            // Checked again for each node, because enabling needed only one supported node.
            if (isSupported(seqs)) {
                // Nodes whose provider sits at the data position get false.
                performSeqAction(node, seqs, sp.getSeqPosition() != SeqProvider.DataPosition);
            }
        }
    }

    /**
     * The node's most specific provider (the highest position): a record node answers its own
     * provider, but its lookup, or the lookup of a node filtering it, may hold its file's too.
     */
    private static SeqProvider provider(Node node) {
        SeqProvider result = node.getCookie(SeqProvider.class);
        for (SeqProvider sp : node.getLookup().lookupAll(SeqProvider.class)) {
            // Strictly greater, so on equal positions the cookie, or the first one found, is kept.
            if (result == null || sp.getSeqPosition() > result.getSeqPosition()) {
                result = sp;
            }
        }
        return result;
    }

    /** @return true if the length and the alphabet of the sequence fit the action */
    protected boolean isSupported(Sequence s) {
        int len = s.length();
        if (len < getMinLength() || len > getMaxLength()) {
            return false;
        }
        int format = getSequenceFormat();
        // Format 0 skips the alphabet check. Otherwise the alphabet's format must share a bit with
        // the mask.
        return format == 0 || (SeqType.getFormatFromAlphabet(s.getAlphabet()) & format) != 0;
    }

    /** @return true if any of the sequences is supported */
    protected boolean isSupported(Sequence[] s) {
        // A null array, or one holding only nulls, counts as unsupported.
        if (s == null) {
            return false;
        }
        for (Sequence seq : s) {
            if (seq != null && isSupported(seq)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Does the work on the sequences of one node.
     *
     * @param node the node the sequences come from
     * @param seqs the sequences of the node
     * @param belowDataLevel true if the provider is not at the data level
     */
    protected abstract void performSeqAction(Node node, Sequence[] seqs, boolean belowDataLevel);
}
