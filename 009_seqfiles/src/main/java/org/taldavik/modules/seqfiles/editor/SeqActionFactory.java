/*
 * Holds the editor actions that translate the sequence selected in a sequence editor window and
 * send the result to the output. Each action finds the window that owns the text component and
 * takes its selected sequence if it has at least three symbols. It then cuts the sequence's name
 * to its first word and calls the translation output with six or three frames. The EMBL and GB
 * pairs carry the same code and differ only in class.
 */
package org.taldavik.modules.seqfiles.editor;

import java.awt.event.ActionEvent;

import javax.swing.text.JTextComponent;

import org.mellavio.modules.biocore.actions.SequenceAction;
import org.biojava.bio.seq.Sequence;
import org.taldavik.ibe.seqcore.sequences.Output;
import org.netbeans.editor.BaseAction;
import org.netbeans.modules.editor.NbEditorUtilities;
import org.openide.util.NbBundle;
import org.openide.windows.TopComponent;

public class SeqActionFactory
{
    /**
     * The private constructor keeps the class from being instantiated elsewhere; it only groups
     * the nested action classes.
     */
    private SeqActionFactory() {}
    
    
    /**
     * Translates the selected sequence in six frames; the frame count is the 6 passed at the
     * output call below.
     */
    public static class TranslateEMBLAllAction extends BaseAction {
        public TranslateEMBLAllAction() {
            super();
            putValue(NAME, NbBundle.getMessage(SeqActionFactory.class, "LBL_translate6xf"));            
        }
        public void actionPerformed(ActionEvent evt, JTextComponent target) {
            // Stays null unless the target sits in a sequence editor window with a selected
            // sequence of three or more symbols; a null here makes the action do nothing and show
            // no message.
            Sequence[] seqs = null;
            TopComponent tc = NbEditorUtilities.getTopComponent(target);
            if (tc instanceof SequenceEditorSupport.SequenceEditorComponent) {
                SequenceEditorSupport.SequenceEditorComponent sec = (SequenceEditorSupport.SequenceEditorComponent) tc;
                Sequence seq = sec.getSelectedSequence();
                if (seq != null && seq.length() > 2) {
                    seqs = new Sequence[] {seq};
                }
            }
            if (seqs != null) {
                String name = seqs[0].getName();
                // A missing or empty name falls back to the untitled label, so the output title
                // still has a name part.
                if (name == null || name.length() == 0) {
                    name = NbBundle.getMessage(SequenceAction.class, "LBL_untitled");
                }
                name = name.trim();                
                // Only the first word is kept: "  seq42 partial cds " trims to "seq42 partial
                // cds", the first space is at 5, and the name becomes "seq42". After trimming no
                // space can sit at index 0, so i is either -1, which keeps a one-word name whole,
                // or positive.
                int i = name.indexOf(' ');
                if (i > 0) {
                    name = name.substring(0, i);
                }
                // The 6 is the frame count; the title is the short name followed by the
                // translation label in parentheses, so "seq42" gives "seq42 (" plus the label plus
                // ")".
                Output.translation(seqs, 6, name + " (" + NbBundle.getMessage(SeqActionFactory.class, "LBL_translation") + ")");
            }
        }
    }

    /**
     * Same steps as the six-frame action, but it passes 3 frames to the output.
     */
    public static class TranslateEMBLSensAction extends BaseAction {
        public TranslateEMBLSensAction() {
            super();
            putValue(NAME, NbBundle.getMessage(SeqActionFactory.class, "LBL_translate3xf"));            
            
        }
        public void actionPerformed(ActionEvent evt, JTextComponent target) {
            Sequence[] seqs = null;
            TopComponent tc = NbEditorUtilities.getTopComponent(target);
            if (tc instanceof SequenceEditorSupport.SequenceEditorComponent) {
                SequenceEditorSupport.SequenceEditorComponent sec = (SequenceEditorSupport.SequenceEditorComponent) tc;
                Sequence seq = sec.getSelectedSequence();
                if (seq != null && seq.length() > 2) {
                    seqs = new Sequence[] {seq};
                }
            }
            if (seqs != null) {
                String name = seqs[0].getName();
                if (name == null || name.length() == 0) {
                    name = NbBundle.getMessage(SequenceAction.class, "LBL_untitled");
                }
                name = name.trim();
                int i = name.indexOf(' ');
                if (i > 0) {
                    name = name.substring(0, i);
                }
                // Three frames here against six in the all-frames actions; everything else
                // matches.
                Output.translation(seqs, 3, name + " (" + NbBundle.getMessage(SeqActionFactory.class, "LBL_translation") + ")");
            }
        }
    }
    
    /**
     * Same code as the EMBL six-frame action, including the bundle keys and the frame count.
     */
    public static class TranslateGBAllAction extends BaseAction {
        public TranslateGBAllAction() {
            super();
            putValue(NAME, NbBundle.getMessage(SeqActionFactory.class, "LBL_translate6xf"));            
        }
        public void actionPerformed(ActionEvent evt, JTextComponent target) {
            Sequence[] seqs = null;
            TopComponent tc = NbEditorUtilities.getTopComponent(target);
            if (tc instanceof SequenceEditorSupport.SequenceEditorComponent) {
                SequenceEditorSupport.SequenceEditorComponent sec = (SequenceEditorSupport.SequenceEditorComponent) tc;
                Sequence seq = sec.getSelectedSequence();
                if (seq != null && seq.length() > 2) {
                    seqs = new Sequence[] {seq};
                }
            }
            if (seqs != null) {
                String name = seqs[0].getName();
                if (name == null || name.length() == 0) {
                    name = NbBundle.getMessage(SequenceAction.class, "LBL_untitled");
                }
                name = name.trim();                
                int i = name.indexOf(' ');
                if (i > 0) {
                    name = name.substring(0, i);
                }
                Output.translation(seqs, 6, name + " (" + NbBundle.getMessage(SeqActionFactory.class, "LBL_translation") + ")");
            }
        }
    }

    /**
     * Same code as the EMBL three-frame action.
     */
    public static class TranslateGBSensAction extends BaseAction {
        public TranslateGBSensAction() {
            super();
            putValue(NAME, NbBundle.getMessage(SeqActionFactory.class, "LBL_translate3xf"));            
            
        }
        public void actionPerformed(ActionEvent evt, JTextComponent target) {
            Sequence[] seqs = null;
            TopComponent tc = NbEditorUtilities.getTopComponent(target);
            if (tc instanceof SequenceEditorSupport.SequenceEditorComponent) {
                SequenceEditorSupport.SequenceEditorComponent sec = (SequenceEditorSupport.SequenceEditorComponent) tc;
                Sequence seq = sec.getSelectedSequence();
                if (seq != null && seq.length() > 2) {
                    seqs = new Sequence[] {seq};
                }
            }
            if (seqs != null) {
                String name = seqs[0].getName();
                if (name == null || name.length() == 0) {
                    name = NbBundle.getMessage(SequenceAction.class, "LBL_untitled");
                }
                name = name.trim();                
                int i = name.indexOf(' ');
                if (i > 0) {
                    name = name.substring(0, i);
                }
                Output.translation(seqs, 3, name + " (" + NbBundle.getMessage(SeqActionFactory.class, "LBL_translation") + ")");
            }
        }
    }
}
