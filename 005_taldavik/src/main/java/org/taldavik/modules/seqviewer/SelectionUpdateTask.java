/*
 * Rebuilds the node published in a SequenceViewerComponent's lookup from its current selection,
 * with the work posted to the Swing event thread. Selected sequences come first: the first one
 * becomes a sequence node, built as a rich node when it is the document's own sequence. Otherwise
 * the selected objects decide: arrays of Nodes or RichFeatures publish all of them, a single Node
 * is wrapped in a delegating node and a single RichFeature gets a feature node. When nothing
 * produced a node, the data object's node delegate is published instead.
 */
package org.taldavik.modules.seqviewer;

import javax.swing.SwingUtilities;

import org.mellavio.modules.seqformat.SeqDataObject;
import org.mellavio.modules.seqformat.source.SeqElement;
import org.mellavio.modules.seqformat.source.SrcElement;
import org.biojava.bio.seq.Sequence;
import org.biojavax.bio.seq.RichFeature;
import org.biojavax.bio.seq.RichSequence;
import org.taldavik.modules.seqcore.sequences.features.DefaultFeatureNodeFactory;
import org.taldavik.modules.seqformat.nodes.DefaultSeqNodeFactory;
import org.taldavik.modules.seqformat.nodes.SeqNodeFactory;
import org.taldavik.modules.seqformat.source.RichSeqElement;
import org.taldavik.modules.seqformat.source.SimpleSeqElement;
import org.openide.cookies.EditorCookie;
import org.openide.loaders.DataObject;
import org.openide.nodes.Node;
import org.openide.util.Lookup;
import org.openide.util.lookup.Lookups;
import org.openide.util.lookup.ProxyLookup;

final class SelectionUpdateTask implements Runnable {
       
       SelectionUpdateTask(SequenceViewerComponent component) {
           this.component = component;
       }
       
       /**
        * The pane is checked before scheduling and again on the event thread, so a pane closed in
        * between leaves nothing to update.
        */
       public final void run() {
            if (component.getPane() != null)
                SwingUtilities.invokeLater(
                    new Runnable() { @Override public void run() {
                        if (component.getPane() != null) {
                            SequenceViewerComponent.logger.fine("Update actions & lookups in SequenceViewerComponent");

                            Sequence[] selectedSequences = component.getSelectedSequences();
                            // Only the first selected sequence is used; a null or empty array
                            // sends control to the selected-objects branch.
                            Sequence selectedSequence = (selectedSequences != null && selectedSequences.length != 0) ? selectedSequences[0] : null;
                            Node rootNode = null;
                            if (selectedSequence != null) {
                                SeqNodeFactory nodeFactory = DefaultSeqNodeFactory.DEFAULT_FACTORY;
                                ViewerDocument doc = (ViewerDocument) component.support.getDocument();
                                DataObject dataObject = component.support.getEnv().getDataObject();
                                Lookup brotherLookup = null;
                                if (dataObject != null) brotherLookup = dataObject.getNodeDelegate().getLookup();
                                // EditorCookie entries of the data object's node are hidden and
                                // the component's support is added as its own lookup, so any
                                // EditorCookie found in the combined lookup comes from that
                                // support.
                                if (brotherLookup != null) brotherLookup = Lookups.exclude(brotherLookup, new Class[] { EditorCookie.class });
                                Lookup ownLookup = Lookups.singleton(component.support);
                                Lookup combinedLookup = new ProxyLookup(new Lookup[] { brotherLookup, ownLookup });
                                RichSequence selectedRichSequence = doc.getSequence();
                                // Identity comparison: a sequence other than the document's own
                                // RichSequence, or a document with none, gets a node over a
                                // SimpleSeqElement, while the document's own sequence gets a rich
                                // node.
                                if (selectedRichSequence == null || selectedRichSequence != selectedSequence) {
                                    rootNode = nodeFactory.createSeqNode(
                                            new SimpleSeqElement(selectedSequence),
                                            null,
                                            combinedLookup);
                                } else {
                                    // For a SeqDataObject, the existing source element holding
                                    // this exact sequence instance is reused; if none matches,
                                    // rootNode stays null and the fallback below applies.
                                    if (dataObject instanceof SeqDataObject) {
                                        SeqDataObject seqDataObject = (SeqDataObject) dataObject;
                                        SrcElement srcElement = seqDataObject.getSource();
                                        for (SeqElement element : srcElement.getAllSeqElements()) {
                                            if (element instanceof RichSeqElement) {
                                                RichSeqElement richSeqElement = (RichSeqElement) element;
                                                if (richSeqElement.getSequence() == selectedRichSequence) {
                                                    rootNode = nodeFactory.createRichSeqNode(
                                                            (RichSeqElement) element,
                                                            null,
                                                            combinedLookup);
                                                    break;
                                                }
                                            }
                                        }
                                    } else {
                                        // Other data objects get a fresh RichSeqElement around the
                                        // document sequence.
                                        rootNode = nodeFactory.createRichSeqNode(
                                            new RichSeqElement(selectedRichSequence),
                                            null,
                                            combinedLookup);
                                    }
                                }
                            } else {
                                Object[] selectedObjects = component.getSelectedObjects();
                                // Null, empty or multiple selections: the array's runtime type
                                // decides, so an Object[] that merely contains nodes matches
                                // neither case and reaches the fallback.
                                if (selectedObjects == null || selectedObjects.length != 1) {
                                    if (selectedObjects instanceof Node[]) {
                                        Node[] features = (Node[]) selectedObjects;
                                        SequenceViewerComponent.updateElementLookup(component, features);
                                        // Returns early because the lookup now holds all the given
                                        // nodes, and the single-node update below would replace
                                        // them.
                                        return;
                                    } else if (selectedObjects instanceof RichFeature[]) {
                                        DataObject dataObject = component.support.getEnv().getDataObject();
                                        Lookup brotherLookup = null;
                                        if (dataObject != null) brotherLookup = dataObject.getNodeDelegate().getLookup();
                                        RichFeature[] features = (RichFeature[]) selectedObjects;
                                        Node[] featureNodes = new Node[features.length];
                                        for (int i = 0; i < features.length; i++) {
                                            // Feature nodes get the data object's node lookup
                                            // unfiltered, unlike the sequence nodes above.
                                            featureNodes[i] = DefaultFeatureNodeFactory.DEFAULT_FACTORY.createRichFeatureNode(features[i], null, brotherLookup);
                                        }
                                        SequenceViewerComponent.updateElementLookup(component, featureNodes);
                                        return;
                                    }
                                } else if (selectedObjects[0] instanceof Node) {
                                    DataObject dataObject = component.support.getEnv().getDataObject();
                                    Lookup brotherLookup = null;
                                    if (dataObject != null) brotherLookup = dataObject.getNodeDelegate().getLookup();
                                    rootNode = SequenceViewerComponent.createDelegatingNode((Node) selectedObjects[0], brotherLookup);
                                } else if (selectedObjects[0] instanceof RichFeature) {
                                    RichFeature feature = (RichFeature) selectedObjects[0];
                                    DataObject dataObject = component.support.getEnv().getDataObject();
                                    Lookup brotherLookup = null;
                                    if (dataObject != null) brotherLookup = dataObject.getNodeDelegate().getLookup();
                                    rootNode = DefaultFeatureNodeFactory.DEFAULT_FACTORY.createRichFeatureNode(feature, null, brotherLookup);
                                }
                            }
                            // Fallback to the data object's own node when no branch produced one,
                            // for example a single selected object of another type.
                            if (rootNode == null) rootNode = component.support.getEnv().getDataObject().getNodeDelegate();
                            SequenceViewerComponent.updateElementLookup(component, new Node[] { rootNode });
                        }
                    }} );
        }

    /**
     * The viewer whose selection, support and lookup this task reads and updates.
     */
    private final SequenceViewerComponent component;

   }
