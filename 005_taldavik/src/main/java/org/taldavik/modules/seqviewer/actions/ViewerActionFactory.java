/*
 * Provides the sequence viewer's editor actions as static nested BaseAction classes, each acting
 * on the JTextComponent it is invoked for. Caret actions take the document's read lock and find
 * the leaf ViewLine under the caret through LineUtilities. They then move the dot with moveDot, so
 * the mark stays where it is and the selection grows. Editing and translation actions first check
 * that the component sits in a SequenceViewerComponent. Editing runs through
 * ViewerDocument.editViewer, while translation resolves the selected RichSequence and a location
 * before calling Translatable.Tools. The private constructor keeps the factory itself from being
 * instantiated.
 */
package org.taldavik.modules.seqviewer.actions;

import java.awt.event.ActionEvent;

import javax.swing.text.Document;
import javax.swing.text.JTextComponent;

import org.mellavio.modules.biocore.sequences.SelectionSequence;
import org.biojava.utils.ChangeVetoException;
import org.biojavax.bio.seq.RichLocation;
import org.biojavax.bio.seq.RichSequence;
import org.biojavax.bio.seq.SimplePosition;
import org.biojavax.bio.seq.SimpleRichLocation;
import org.taldavik.ibe.seqcore.sequences.Translatable;
import org.taldavik.ibe.seqviewer.lines.LineContainer;
import org.taldavik.ibe.seqviewer.lines.LineEditable;
import org.taldavik.modules.seqformat.source.SeqEditSupport;
import org.taldavik.modules.seqviewer.LineUtilities;
import org.taldavik.modules.seqviewer.SequenceViewerComponent;
import org.taldavik.modules.seqviewer.ViewerDocument;
import org.taldavik.modules.seqviewer.lines.ViewLine;
import org.netbeans.editor.BaseAction;
import org.netbeans.editor.ext.ExtKit;
import org.netbeans.modules.editor.NbEditorUtilities;
import org.openide.util.NbBundle;
import org.openide.windows.TopComponent;

public class ViewerActionFactory {

    /** Don't instantiate it */
    private ViewerActionFactory() {}

    /**
     * Sends the edit-inverse command to the editable line container that holds the leaf line under
     * the caret.
     */
    public static class InsertInverseAction extends BaseAction{

        @Override
        public void actionPerformed(ActionEvent e, final JTextComponent target) {
            // This flag is fixed to true, so the ternary below always resolves to edit-inverse.
            // InsertSensAction is the same code with the flag set to false.
            final boolean inverse = true;
            if (!(NbEditorUtilities.getTopComponent(target) instanceof SequenceViewerComponent)) {
                return;
            }
            final ViewerDocument doc = (ViewerDocument) target.getDocument();
            final SequenceViewerComponent viewer =
                (SequenceViewerComponent) NbEditorUtilities.getTopComponent(target);
            // The leaf line at the caret offset decides which container receives the edit.
            ViewLine selLine = LineUtilities.getLeafLine(doc, target.getCaret().getDot());
            final LineContainer container = selLine.getContainer();
            // A line whose container is not LineEditable ends the action with no change.
            if (container == null || !(container instanceof LineEditable)) {
                return;
            }
            // The edit runs inside doc.editViewer, which takes a BioExceptionalRunnable whose run
            // method may throw ChangeVetoException.
            doc.editViewer(new SeqEditSupport.BioExceptionalRunnable() {

                public final void run() throws ChangeVetoException {
                    ((LineEditable)container).editLine(viewer, !inverse?"edit-sens":"edit-inverse");
                }
            });
        }
    }

    /**
     * Mirror of InsertInverseAction that sends the edit-sens command instead.
     */
    public static class InsertSensAction extends BaseAction{

        @Override
        public void actionPerformed(ActionEvent e, final JTextComponent target) {
            // This flag is fixed to false, so the ternary below always picks edit-sens.
            final boolean inverse=false;
            if (!(NbEditorUtilities.getTopComponent(target) instanceof SequenceViewerComponent)) {
                return;
            }
            final ViewerDocument doc = (ViewerDocument) target.getDocument();
            final SequenceViewerComponent viewer =
                (SequenceViewerComponent) NbEditorUtilities.getTopComponent(target);
            ViewLine selLine = LineUtilities.getLeafLine(doc, target.getCaret().getDot());
            final LineContainer container = selLine.getContainer();
            if (container == null || !(container instanceof LineEditable)) {
                return;
            }
            doc.editViewer(new SeqEditSupport.BioExceptionalRunnable() {

                public final void run() throws ChangeVetoException {
                    ((LineEditable)container).editLine(viewer, !inverse?"edit-sens":"edit-inverse");
                }
            });
        }
    }

    /**
     * Moves caret to the previous position
     */
    public static class ExtendSelectionBackwardAction extends BaseAction {

        @Override
        public void actionPerformed(ActionEvent event, JTextComponent target) {
            Document doc = target.getDocument();
            if (doc == null || !(doc instanceof ViewerDocument)) {
                return;
            }
            ViewerDocument vDoc = (ViewerDocument) doc;
            // The read lock keeps line offsets stable while they are read. The finally block
            // releases it on every path, including the early returns.
            try {
                vDoc.readLock();
                int curDot = target.getCaret().getDot();
                ViewLine topLine = LineUtilities.getLeafLine(vDoc, curDot);
                // While the dot is still inside the line, it steps one offset back. Because
                // moveDot keeps the mark, the selection grows by one.
                if (curDot > topLine.getStartOffset()) {
                    target.getCaret().moveDot(curDot-1);
                    return;
                }
                // At the line start, the dot jumps to the previous position line's end offset
                // minus 2. For a line spanning offsets 10 to 20 it lands on 18. With no previous
                // line the caret stays put.
                ViewLine prevLine = LineUtilities.findPrevPositionLine(topLine);
                if (prevLine != null) {
                    target.getCaret().moveDot(prevLine.getEndOffset()-2);
                    return;
                }
            } finally {
                vDoc.readUnlock();
            }
        }
    }

    /**
     * Moves caret to the next position.
     */
    public static class ExtendSelectionForwardAction extends BaseAction{

        @Override
        public void actionPerformed(ActionEvent e, JTextComponent target) {
            Document doc = target.getDocument();
            if (doc == null || !(doc instanceof ViewerDocument)) {
                return;
            }
            ViewerDocument vDoc = (ViewerDocument) doc;
            try {
                vDoc.readLock();
                int curDot = target.getCaret().getDot();
                ViewLine topLine = LineUtilities.getLeafLine(vDoc, curDot);
                // The last dot that still steps forward within a line is the end offset minus 2.
                // For a line ending at 20, a dot at 19 no longer steps and falls through to the
                // jump below.
                if (curDot < topLine.getEndOffset()-1) {
                    target.getCaret().moveDot(curDot+1);
                    return;
                }
                // At that limit, the dot jumps to one past the next position line's start, for
                // example 31 for a line starting at 30. With no next line the caret stays put.
                ViewLine nextLine = LineUtilities.findNextPositionLine(topLine);
                if (nextLine != null) {
                    target.getCaret().moveDot(nextLine.getStartOffset()+1);
                    return;
                }
            } finally {
                vDoc.readUnlock();
            }
        }

    }

    /**
     * Moves caret one line down.
     */
    public static class ExtendSelectionDownAction extends BaseAction{

        @Override
        public void actionPerformed(ActionEvent e, JTextComponent target) {
            Document doc = target.getDocument();
            if (doc == null || !(doc instanceof ViewerDocument)) {
                return;
            }
            ViewerDocument vDoc = (ViewerDocument) doc;
            try {
                vDoc.readLock();
                int curDot = target.getCaret().getDot();
                ViewLine curLine = LineUtilities.getLeafLine(vDoc, curDot);
                ViewLine nextLine = LineUtilities.findNextPositionLine(curLine);
                if (nextLine != null) {
                    int nextDot;
                    // The end offset is treated as exclusive. When the next line ends exactly at
                    // the document length, it is raised by one so the clamp below can place the
                    // dot on the final offset.
                    int end = nextLine.getEndOffset();
                    if (end == vDoc.getLength()) {
                        end++;
                    }
                    // The caret keeps its column, meaning its offset from the line start, unless
                    // the next line is too short; then it goes to end minus 1. Example: dot 130 on
                    // a line starting at 100 is column 30. A next line from 200 to 220 clamps the
                    // dot to 219, while one from 200 to 250 gives 230.
                    if (end-nextLine.getStartOffset() <=
                            curDot - curLine.getStartOffset()) {
                        nextDot=end-1;
                    } else {
                        nextDot=nextLine.getStartOffset()+curDot-curLine.getStartOffset();
                    }
                    target.getCaret().moveDot(nextDot);
                }
            } finally {
                vDoc.readUnlock();
            }
        }
    }

    /**
     * Moves caret one line up.
     */
    public static class ExtendSelectionUpAction extends BaseAction{

        @Override
        public void actionPerformed(ActionEvent e, JTextComponent target) {
            Document doc = target.getDocument();
            if (doc == null || !(doc instanceof ViewerDocument)) {
                return;
            }
            ViewerDocument vDoc = (ViewerDocument) doc;
            try {
                vDoc.readLock();
                int curDot = target.getCaret().getDot();
                ViewLine curLine = LineUtilities.getLeafLine(vDoc, curDot);
                ViewLine prevLine = LineUtilities.findPrevPositionLine(curLine);
                if (prevLine != null) {
                    // The column is carried over with no clamp against the previous line's length.
                    // Dot 130 on a line starting at 100, with the previous line starting at 40,
                    // gives 70.
                    int prevDot=prevLine.getStartOffset()+curDot-curLine.getStartOffset();
                    target.getCaret().moveDot(prevDot);
                }
            } finally {
                vDoc.readUnlock();
            }
        }
    }

    /**
     * Base for the translation actions; subclasses only supply the frame numbers passed to
     * Translatable.Tools.translateSequence.
     */
    public static abstract class TranslateAction extends BaseAction {

        @Override
        protected boolean asynchonous() {
            return true;
        }

        protected abstract int [] getFrames();

        @Override
        public void actionPerformed(ActionEvent e, JTextComponent target) {
            if (! (NbEditorUtilities.getTopComponent(target) instanceof SequenceViewerComponent)) {
                return;
            }
            SequenceViewerComponent viewer = (SequenceViewerComponent) NbEditorUtilities.getTopComponent(target);
            // Exactly one selected object is required, and it must be a RichSequence; anything
            // else ends the action.
            Object [] nodes = viewer.getSelectedObjects();
            if (nodes == null || nodes.length != 1 || !(nodes[0] instanceof RichSequence)) {
                return;
            }
            RichLocation relLoc;
            RichSequence baseSeq = (RichSequence) nodes[0];
            // A selection view is replaced by its parent, and the selection's location becomes the
            // range to translate. A plain sequence is translated over positions 1 to its length,
            // with rank 0.
            if (baseSeq instanceof SelectionSequence) {
                SelectionSequence selSeq = (SelectionSequence) baseSeq;
                baseSeq = selSeq.getParent();
                relLoc = selSeq.getSelectionLocation();
            } else {
                relLoc = new SimpleRichLocation(new SimplePosition(1),
                    new SimplePosition(baseSeq.length()),0);
            }
            // Only Translatable base sequences are translated; any other is ignored.
            if (baseSeq != null && baseSeq instanceof Translatable) {
                // getFrames returns the subclass's own field array, not a copy.
                int [] frames = getFrames();
                Translatable.Tools.translateSequence((Translatable) baseSeq,
                    relLoc, frames);
            }
        }
    }

    /**
     * Translates in six frames. The constructor sets the popupText value from the bundle.
     */
    public static class TranslateAllAction extends TranslateAction {

        public TranslateAllAction() {
            putValue("popupText", NbBundle.getMessage(ViewerActionFactory.class, "LBL_translate6xf"));
        }

        /**
         * Three positive and three negative frame numbers, handed over as they are.
         */
        int [] frames = {1,2,3,-1,-2,-3};

        protected int [] getFrames() {
            return frames;
        }
    }

    /**
     * Translates in the three positive frames only, with its own popupText label.
     */
    public static class TranslateSensAction extends TranslateAction {

        public TranslateSensAction() {
            putValue("popupText", NbBundle.getMessage(ViewerActionFactory.class, "LBL_translate3xf"));
        }

        int [] frames = {1,2,3};

        protected int [] getFrames() {
            return frames;
        }
    }

    /**
     * Selects the whole sequence. LineUtilities converts sequence positions 1 to length into two
     * document offsets. The dot is first set on offsets[1] and then moved to offsets[0], so the
     * mark sits at the second offset and the caret at the first.
     */
    public static class SelectAllAction extends BaseAction {

        @Override
        public void actionPerformed(ActionEvent e, JTextComponent target) {
            Document doc = target.getDocument();
            if (doc == null || !(doc instanceof ViewerDocument)) {
                return;
            }
            ViewerDocument vDoc = (ViewerDocument) doc;
            try {
                vDoc.readLock();
                RichSequence seq = vDoc.getSequence();

                // With no sequence in the document, nothing is selected.
                if (seq != null) {
                    int [] offsets = LineUtilities.getOffsetsSelection(vDoc, 1, seq.length());
                    target.getCaret().setDot(offsets[1]);
                    target.getCaret().moveDot(offsets[0]);
                }
            } finally {
                vDoc.readUnlock();
            }
        }
    }

    /**
     * Opens the goto dialog only when the target lies inside a SequenceViewerComponent. For any
     * other target, or a null target, it does nothing, and the inherited ExtKit.GotoAction
     * behaviour is not invoked.
     */
    public static class GotoSequenceAction extends ExtKit.GotoAction {

        @Override
        public void actionPerformed(ActionEvent e, JTextComponent target) {
            if (target != null) {
                TopComponent tc = NbEditorUtilities.getTopComponent(target);
                if(tc instanceof SequenceViewerComponent) {
                    new GotoSequenceDialogSupport().showGotoDialog();
                }
            }
        }
    }
}
