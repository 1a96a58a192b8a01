package org.taldavik.ibe.seqcore.sequences;

import java.awt.EventQueue;
import java.awt.event.ActionEvent;

import javax.swing.Action;

import org.biojava.bio.seq.Sequence;
import org.mellavio.modules.biocore.sequences.SeqProvider;
import org.openide.nodes.AbstractNode;
import org.openide.nodes.Children;
import org.openide.nodes.Node;
import org.openide.util.ContextAwareAction;
import org.openide.util.actions.SystemAction;
import org.openide.util.lookup.Lookups;

/**
 * A file-like node holding sequences (SeqProvider at data level), and the way the menus run an
 * action on it.
 */
public final class SeqNodes {

    private SeqNodes() {
    }

    public static Node node(String name, final Sequence... seqs) {
        SeqProvider provider = new SeqProvider() {
            public Sequence[] getSequences() {
                return seqs;
            }

            public int getSeqPosition() {
                // DataPosition puts the sequences at data level, as a sequence file's node does.
                return SeqProvider.DataPosition;
            }
        };
        // The lookup holds only the provider and no data object, so the node has no file.
        AbstractNode node = new AbstractNode(Children.LEAF, Lookups.singleton(provider));
        node.setName(name);
        return node;
    }

    /** Runs the action on the node as a popup menu item does; false if it was disabled. */
    public static boolean perform(Class<? extends SystemAction> type, final Node node) throws Exception {
        // A context-aware instance is built on the node's lookup, as a popup menu does for the
        // selection.
        final Action a = ((ContextAwareAction) SystemAction.get(type)).createContextAwareInstance(Lookups.singleton(node));
        final boolean[] enabled = new boolean[1];
        // The enabled check and the action both run on the event thread. The array carries the
        // result out of the runnable. Work the action hands to other threads may still be running
        // when this returns, so callers poll for results.
        EventQueue.invokeAndWait(new Runnable() {
            public void run() {
                enabled[0] = a.isEnabled();
                if (enabled[0]) {
                    a.actionPerformed(new ActionEvent(node, ActionEvent.ACTION_PERFORMED, ""));
                }
            }
        });
        return enabled[0];
    }
}
