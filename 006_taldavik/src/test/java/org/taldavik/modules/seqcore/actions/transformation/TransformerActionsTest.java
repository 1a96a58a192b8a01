/*
 * Checks the nucleic transformer actions against a stub editor found through a stub global
 * context. Context places the single EDITOR and a leaf node in the lookup. Each action runs on the
 * event thread and hands its Transformer to ModifySequences, which replaces the editor's sequences
 * with the result, and the test then reads those sequences back. run resets the two sequences
 * first, so every call starts from aacgtc and ggat.
 */
package org.taldavik.modules.seqcore.actions.transformation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.EventQueue;
import java.awt.event.ActionEvent;

import org.biojava.bio.seq.DNATools;
import org.biojava.bio.seq.Sequence;
import org.junit.Test;
import org.netbeans.junit.MockServices;
import org.openide.nodes.AbstractNode;
import org.openide.nodes.Children;
import org.openide.util.ContextGlobalProvider;
import org.openide.util.Lookup;
import org.openide.util.actions.SystemAction;
import org.openide.util.lookup.Lookups;
import org.taldavik.ibe.seqcore.sequences.ComponentSeqModifier;

/**
 * The transformers replace the sequences of the active editor's ComponentSeqModifier.
 */
public class TransformerActionsTest {

    /** The active editor: holds two sequences and takes whatever the transformer gives back. */
    static final class Editor implements ComponentSeqModifier {
        Sequence[] seqs;

        public boolean canModify(int format) {
            return (format & 0x20000) != 0;
        }

        public void ModifySequences(Transformer t) {
            try {
                // A checked failure from the transformer is rethrown as an unchecked exception, so
                // it reaches the test as a failure.
                seqs = t.Transform(seqs);
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }
    }

    static final Editor EDITOR = new Editor();

    /** The global selection: the editor's node and its modifier. */
    public static final class Context implements ContextGlobalProvider {
        public Lookup createGlobalContext() {
            return Lookups.fixed(EDITOR, new AbstractNode(Children.LEAF));
        }
    }

    private static String run(Class<? extends SeqNucleicTransformerAction> type) throws Exception {
        EDITOR.seqs = new Sequence[]{DNATools.createDNASequence("aacgtc", "s1"), DNATools.createDNASequence("ggat", "s2")};
        final SeqNucleicTransformerAction a = SystemAction.get(type);
        // The action runs on the event thread. An assertion that fails inside invokeAndWait comes
        // back as an InvocationTargetException, so it still fails the test.
        EventQueue.invokeAndWait(new Runnable() {
            public void run() {
                assertTrue(a.isEnabled());
                a.actionPerformed(new ActionEvent(this, ActionEvent.ACTION_PERFORMED, ""));
            }
        });
        return EDITOR.seqs[0].seqString() + " " + EDITOR.seqs[1].seqString();
    }

    @Test
    public void complementReverseAndReverseComplementReplaceTheEditorSequences() throws Exception {
        // Registers Context so that the actions find EDITOR and its node as the global selection.
        MockServices.setServices(Context.class);
        // aacgtc becomes ttgcag when complemented, ctgcaa when reversed and gacgtt when
        // reverse-complemented. ggat gives ccta, tagg and atcc in the same three cases.
        assertEquals("ttgcag ccta", run(ComplementTransformerAction.class));
        assertEquals("ctgcaa tagg", run(ReverseTransformerAction.class));
        assertEquals("gacgtt atcc", run(RevCompTransformerAction.class));
        // the toolbar drop-down runs the reverse complement
        EDITOR.seqs = new Sequence[]{DNATools.createDNASequence("aacgtc", "s1")};
        EventQueue.invokeAndWait(new Runnable() {
            public void run() {
                new SeqNucleicTransformerDropdownAction().actionPerformed(new ActionEvent(this, ActionEvent.ACTION_PERFORMED, ""));
            }
        });
        // gacgtt matches the reverse complement and neither ttgcag nor ctgcaa, which is what tells
        // the three transformations apart.
        assertEquals("gacgtt", EDITOR.seqs[0].seqString());
    }
}
