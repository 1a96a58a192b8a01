package org.taldavik.modules.fasta.editor;

import java.util.logging.Level;

import javax.swing.JEditorPane;
import javax.swing.SwingUtilities;
import javax.swing.text.BadLocationException;
import javax.swing.text.Caret;
import javax.swing.text.Position;

import org.mellavio.modules.seqformat.source.SeqElement;
import org.biojava.bio.seq.Sequence;
import org.taldavik.modules.seqformat.nodes.DefaultSeqNodeFactory;
import org.taldavik.modules.seqformat.nodes.SeqNodeFactory;
import org.taldavik.modules.seqformat.source.SimpleSeqElement;
import org.netbeans.editor.BaseDocument;
import org.openide.nodes.Node;
import org.openide.util.Lookup;

/** Class managing selection update*/
final class SequenceActionsUpdateTask implements Runnable {

    /**
     * Callers run this as a task; the real work is posted to the Swing event thread because it
     * reads the caret and the editor pane.
     */
    final FastaEditorSupport.FastaEditorComponent component;
    final boolean updateElement;

    /**
     * update says whether the element at the selection start and the property sheet are refreshed
     * too, not only the actions and lookups.
     */
    SequenceActionsUpdateTask(FastaEditorSupport.FastaEditorComponent comp, boolean update) {
        this.component = comp;
        this.updateElement = update;
    }

    /**
     * Returns at once while there is no pane. Otherwise the work is always posted, so even a call
     * made on the event thread runs it later, never inline.
     */
    public final void run() {
        // off the event thread: the pane field itself, not getEditorPane()
        if (component.pane() == null) {
            return;
        }

        SwingUtilities.invokeLater(new Runnable() {

            public final void run() {
                // The pane is checked again on the event thread, since it may have become null
                // between posting and running.
                if (component.getEditorPane() == null) {
                    return;
                }
                FastaEditorSupport.FastaEditorComponent.LOG.fine("Update getSelectedSequence() actions & lookups"); // NOI18N

                final Sequence curSequence = component.getSelectedSequence();
                Lookup actionLookup;
                // actionLookup is assigned only in the branch with a sequence. This branch sets
                // the lookups directly or through LookupUpdater.
                if (curSequence == null) {
                    // no selected subsequence ~ empty sequence
                    final Caret caret = component.getEditorPane().getCaret();
                    // With text selected but no sequence derived from it, lookups are cleared so
                    // sequence actions are disabled.
                    if (caret.getDot() != caret.getMark()) {
                        // text is selected but no sequence is derived from it
                        component.lookup.replaceLookups(new Lookup[0]);
                    } else {
                        // a sequence position point is selected
                        final JEditorPane jep = component.getEditorPane();
                        // The cast requires the pane's document to be a BaseDocument; any other
                        // document kind throws ClassCastException here.
                        final BaseDocument doc = (BaseDocument) jep.getDocument();
                        if (doc != null) {
                            try {
                                // you could find a sequence within this point..update lookup
                                Position pos = doc.createPosition(caret.getDot());
                                // A Position rather than the int offset is handed over, so the
                                // point follows edits made before the posted updater runs.
                                SwingUtilities.invokeLater(component.new LookupUpdater(pos));
                            } catch (BadLocationException ex) {
                                // A caret offset outside the document is only logged, and the
                                // lookups keep whatever they held before.
                                FastaEditorSupport.FastaEditorComponent.LOG.log(Level.INFO, "Bad position on selection", ex); // NOI18N
                            }
                        }
                    }
                } else {
                    // we have a sub sequence of selected base(s)
                    // generate SeqElements for the sub sequence
                    final SimpleSeqElement selectedAnnotation = new SimpleSeqElement(curSequence);
                    // create representation node
                    SeqNodeFactory nodeFactory = DefaultSeqNodeFactory.DEFAULT_FACTORY;
                    // The node borrows the data object's node lookup, so its actions also reach
                    // the file the sequence comes from.
                    Node subNode = nodeFactory.createSeqNode(selectedAnnotation, null, component.support.getDataObject().getNodeDelegate().getLookup());
                    // node lookup
                    actionLookup = subNode.getLookup();
                    // replaceLookups swaps the whole set, so actions of an earlier selection do
                    // not linger next to the new ones.
                    component.lookup.replaceLookups(new Lookup[]{actionLookup});
                }

                if (updateElement) {
                    // update SeqElement choose
                    JEditorPane jep = component.getEditorPane();
                    // With no text selected this is the caret position.
                    int position = jep.getSelectionStart();
                    // The element at the start of the selection, or null if none is there.
                    SeqElement selectedElement = (SeqElement) component.elementAt(position);
                    if (component.currentContent != null) {
                        // currentContent would be set if any SeqElement is selected
                        Object old = component.currentContent.get();
                        // An element is swapped only when it differs from the old one, so
                        // selecting the same element again changes nothing.
                        if (old != null && old != selectedElement) {
                            // un-select the currently selected
                            component.SeqElementLookupContent.remove(old);
                            // With no element at the new position the old one is only removed, and
                            // the content is left empty.
                            if (selectedElement != null) {
                                // select the new one
                                component.SeqElementLookupContent.add(selectedElement);
                            }
                        }
                    } else if (selectedElement != null) {
                        // nothing was selected, and this one is selected
                        component.SeqElementLookupContent.add(selectedElement);
                    }
                    // Populate (update) properties sheet
                    component.setCurrentContent(selectedElement);
                }
            }
        });
    }
}
