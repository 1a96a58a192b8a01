/*
 * Supplies two editor actions that translate the active sequence of a FASTA editor window into
 * reading frames and pass the result to Output.translation. Both take the same path: find the
 * TopComponent that holds the text component, take its active sequence if it has at least 3 bases,
 * build a short display title from the sequence name, and call translation with a frame count of 6
 * or 3. The outer class is only a holder for the two nested action classes.
 */
package org.taldavik.modules.fasta.editor;

import java.awt.event.ActionEvent;

import javax.swing.Action;
import javax.swing.text.JTextComponent;

import org.mellavio.modules.biocore.actions.SequenceAction;
import org.biojava.bio.seq.Sequence;
import org.taldavik.ibe.seqcore.sequences.Output;
import org.netbeans.editor.BaseAction;
import org.netbeans.modules.editor.NbEditorUtilities;
import org.openide.util.NbBundle;
import org.openide.windows.TopComponent;

/**
 * Translation actions of the FASTA editor.
 */
public class FastaActionFactory {

    /**
     * Private, so the class is never created; it only groups the nested actions.
     */
    private FastaActionFactory() {
    }

    /**
     * Action translate sequence into six frames.
     */
    public static class TranslateAllAction extends BaseAction {

        /**
         * The display label is read from the bundle once, when the action is built.
         */
        public TranslateAllAction() {
            putValue(
                    Action.NAME, // NOI18N
                    NbBundle.getMessage(FastaActionFactory.class, "LBL_translate6xf")); // NOI18N
        }

        public void actionPerformed(ActionEvent evt, JTextComponent target) {
            TopComponent comp = NbEditorUtilities.getTopComponent(target);
            // Only FASTA editor windows provide getActiveSequence; in any other window the action
            // does nothing.
            if (comp instanceof FastaEditorSupport.FastaEditorComponent) {
                FastaEditorSupport.FastaEditorComponent seqComp = (FastaEditorSupport.FastaEditorComponent) comp;
                Sequence curSequence = seqComp.getActiveSequence();
                if (curSequence != null && curSequence.length() > 2) { // we don't want translate sequences shorter than 3 bp
                    Sequence[] sequences = new Sequence[]{curSequence};
                    // The title is the first word of the name. For example, " seq1 human chr2" is
                    // trimmed to "seq1 human chr2", the first space is at index 4, and the title
                    // becomes "seq1 (" plus the translation label plus ")".
                    String name = sequences[0].getName();
                    if (name == null || name.length() == 0) {
                        // A null or empty name falls back to the untitled label from
                        // SequenceAction's bundle.
                        name = NbBundle.getMessage(SequenceAction.class, "LBL_untitled");
                    }
                    name = name.trim();
                    int space = name.indexOf(' ');
                    // After trim the string cannot begin with a space, so this only fails when
                    // there is no space at all, and then the whole name is kept.
                    if (space > 0) {
                        name = name.substring(0, space);
                    }
                    // The frame count 6 is passed to Output.translation together with the
                    // one-element array and the title.
                    Output.translation(sequences, 6, name + " (" // NOI18N
                            + NbBundle.getMessage(FastaActionFactory.class, "LBL_translation") + ")"); // NOI18N
                }
            }
        }
    }

    /**
     * Action translate sequence into three frames.
     */
    public static class TranslateSensAction extends BaseAction {

        public TranslateSensAction() {
            putValue(
                    Action.NAME, // NOI18N
                    NbBundle.getMessage(FastaActionFactory.class, "LBL_translate3xf")); // NOI18N
        }

        /**
         * Same steps as TranslateAllAction; only the frame count passed to Output.translation
         * differs.
         */
        public void actionPerformed(ActionEvent evt, JTextComponent target) {
            TopComponent comp = NbEditorUtilities.getTopComponent(target);
            if (comp instanceof FastaEditorSupport.FastaEditorComponent) {
                FastaEditorSupport.FastaEditorComponent seqComp = (FastaEditorSupport.FastaEditorComponent) comp;
                Sequence curSequence = seqComp.getActiveSequence();
                if (curSequence != null && curSequence.length() > 2) { // we don't want translate sequences shorter than 3 bp
                    Sequence[] sequences = new Sequence[]{curSequence};
                    String name = sequences[0].getName();
                    if (name == null || name.length() == 0) {
                        name = NbBundle.getMessage(SequenceAction.class, "LBL_untitled");
                    }
                    name = name.trim();
                    int space = name.indexOf(' ');
                    if (space > 0) {
                        name = name.substring(0, space);
                    }
                    // Frame count 3, matching the three-frame label.
                    Output.translation(sequences, 3, name + " (" // NOI18N
                            + NbBundle.getMessage(FastaActionFactory.class, "LBL_translation") + ")"); // NOI18N
                }
            }
        }
    }
}
