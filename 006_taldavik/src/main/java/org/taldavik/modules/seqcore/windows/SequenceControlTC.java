/*
 * Mirrors the sequences behind whatever nodes another window activates, so that sequence tools see
 * them through this component. A registry listener gathers sequences from each activated node's
 * SeqProvider. If the count is between 1 and maxSequences, it wraps each non-empty one in a node,
 * sets those nodes as this component's activated nodes and keeps weak references to them.
 * getLookup adds a SeqProvider that reads those references when it is called, so it always
 * reflects the latest update.
 */
package org.taldavik.modules.seqcore.windows;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.mellavio.modules.biocore.sequences.SeqProvider;
import org.biojava.bio.seq.Sequence;
import org.taldavik.modules.seqformat.nodes.DefaultSeqNodeFactory;
import org.taldavik.modules.seqformat.source.SimpleSeqElement;
import org.openide.nodes.Node;
import org.openide.util.Lookup;
import org.openide.util.WeakListeners;
import org.openide.util.lookup.Lookups;
import org.openide.util.lookup.ProxyLookup;
import org.openide.windows.TopComponent;

/**
 * Top component which exposes the sequences of the activated nodes.
 */
public class SequenceControlTC extends TopComponent {

    private static final Logger LOGGER =
            Logger.getLogger(SequenceControlTC.class.getName());
    /**
     * Kept in a field because the registry only gets a weak wrapper of this listener; without this
     * strong reference the listener could be garbage collected and updates would stop.
     */
    private transient PropertyChangeListener activatedNodesListener;

    /** List of sequences in control. */
    private transient List<WeakReference<Sequence>> sequenceRefs
            = new ArrayList<WeakReference<Sequence>>();
    /**
     * Holds one SeqProvider that builds its result from sequenceRefs on every call rather than
     * storing a copy.
     */
    private Lookup SeqProviderLookup;
    /** Maximum number of sequences, that can be displayed.
     * If more, no nodes are activated. */
    private static int maxSequences = 100;

    public SequenceControlTC() {

        // make Sequence nodes of the activated nodes active
        activatedNodesListener = new PropertyChangeListener() {

            @Override
            public final void propertyChange(PropertyChangeEvent ev) {
                // Other registry property changes are ignored and leave the current nodes
                // untouched.
                if (ev.getPropertyName().equals(TopComponent.Registry.PROP_ACTIVATED_NODES)) {
                    TopComponent.Registry r = (TopComponent.Registry) ev.getSource();
                    TopComponent activeTC = r.getActivated();

                    // do not listen to self (self and other sequence tools)
                    if (activeTC instanceof SequenceControlTC) {
                        // Returning early also leaves sequenceRefs unchanged, so focusing a
                        // sequence tool keeps the sequences that were mirrored before.
                        return;
                    }

                    // A null new value is treated as no nodes, which ends in clearing the refs and
                    // activating no nodes.
                    Node[] nodes = (ev.getNewValue() != null) ? (Node[]) ev.getNewValue() : new Node[0];

                    List<Sequence> lst = new ArrayList<Sequence>();
                    for (int i = 0; i < nodes.length; i++) {
                        Node n = nodes[i];
                        // Nodes without a SeqProvider contribute nothing, and null entries from
                        // getSequences are skipped.
                        SeqProvider seqP = (SeqProvider) n.getLookup().lookup(SeqProvider.class);
                        if (seqP != null) {
                            Sequence[] ss = seqP.getSequences();
                            for (int j = 0; j < ss.length; j++) {
                                if (ss[j] != null) {
                                    lst.add(ss[j]);
                                }
                            }
                        }
                    }

                    LOGGER.log(Level.FINE, "Sequence Control: updating sequences for nodes: {0} sequences", lst.size());
                    Sequence[] seqsA = lst.toArray(new Sequence[lst.size()]);
                    // Cleared before the size check, so for 0 or, say, 150 sequences the provider
                    // also returns an empty array.
                    sequenceRefs.clear();
                    if (seqsA != null && seqsA.length > 0 &&
                            seqsA.length <= maxSequences) {
                        List<Node> lst1 = new ArrayList<Node>();
                        for (int i = 0; i < seqsA.length; i++) {
                            // The limit was checked on the count before this filter, so 100
                            // sequences pass even if some are empty; empty ones get neither a node
                            // nor a ref.
                            if (seqsA[i] != null && seqsA[i].length() > 0) {
                                lst1.add(DefaultSeqNodeFactory.DEFAULT_FACTORY.createSeqNode(new SimpleSeqElement(seqsA[i])));
                                // A weak reference lets a sequence be collected even while it is
                                // listed here; collected ones simply disappear from getSequences.
                                sequenceRefs.add(new WeakReference(seqsA[i]));
                            }
                        }
                        setActivatedNodes(lst1.toArray(new Node[lst1.size()]));
                    } else {
                        setActivatedNodes(new Node[0]);
                    }
                }
            }
        };
        // Listen to activated nodes
        TopComponent.getRegistry().addPropertyChangeListener(
                org.openide.util.WeakListeners.propertyChange(activatedNodesListener, null));

        // define SequenceProvider lookup with the sequences in control
        SeqProviderLookup = Lookups.singleton(new SeqProvider.ComponentLevel() {

            public final org.biojava.bio.seq.Sequence[] getSequences() {
                {
                    List<Sequence> l = new ArrayList<Sequence>();
                    Iterator it = sequenceRefs.iterator();
                    while (it.hasNext()) {
                        WeakReference r = (WeakReference) it.next();
                        // A cleared reference yields null and is skipped, so the result can be
                        // shorter than the number of nodes created.
                        Sequence s = (Sequence) r.get();
                        if (s != null) {
                            l.add(s);
                        }
                    }

                    return l.toArray(new Sequence[0]);
                }
            }
        });
    }

    @Override
    public Lookup getLookup() {
        Lookup l = super.getLookup();
        // A new ProxyLookup is built on each call, and the component's own lookup comes first,
        // ahead of the sequence provider.
        return new org.openide.util.lookup.ProxyLookup(new Lookup[]{l, SeqProviderLookup});
    }
}
