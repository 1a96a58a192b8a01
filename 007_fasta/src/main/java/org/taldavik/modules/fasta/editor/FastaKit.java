/*
 * Editor kit for the "text/biology-seq-fasta" content type. It plugs in FastaCaret and
 * FastaEditorUI and rewrites the inherited action list. Paste becomes a multi-paste action from
 * DataTransferUtil, and undo and redo are delegated to the global UndoAction and RedoAction system
 * actions. The replacement actions are kept in static fields, so once created they are shared by
 * all kit instances.
 */
package org.taldavik.modules.fasta.editor;

import java.awt.event.ActionEvent;

import javax.swing.Action;
import javax.swing.text.Caret;
import javax.swing.text.TextAction;

import org.taldavik.ibe.taldavik.datatransfer.DataTransferUtil;
import org.netbeans.editor.ActionFactory;
import org.netbeans.editor.BaseKit;
import org.netbeans.editor.EditorUI;
import org.netbeans.modules.editor.NbEditorKit;
import org.openide.actions.RedoAction;
import org.openide.actions.UndoAction;
import org.openide.util.actions.SystemAction;

/**
 * Editor kit for FASTA documents.
 */
public class FastaKit extends NbEditorKit {

    /**
     * Serial Version UID
     */
    private static final long serialVersionUID = 2008050900010001L;
    /**
     * Shared by all kits; created lazily on the first request, without locking.
     */
    private static TextAction multiPasteAction;
    private static TextAction undoAction = null;
    private static TextAction redoAction = null;

    public String getContentType() {
        return "text/biology-seq-fasta";
    }

    @Override
    protected Action[] createActions() {
        Action[] superActions = super.createActions();
        // The result has the same length and order as the inherited array, with each matching
        // entry replaced in place.
        Action[] result = new Action[superActions.length];
        for (int i = 0; i < superActions.length; i++) {
            // Matched with instanceof, so subclasses of the inherited paste, undo and redo actions
            // are replaced too.
            if (superActions[i] instanceof BaseKit.PasteAction) {
                result[i] = getMultiPasteAction();
            } else if (superActions[i] instanceof ActionFactory.UndoAction) {
                if (undoAction == null) {
                    undoAction = new LocalUndoAction();
                }
                result[i] = undoAction;
            } else if (superActions[i] instanceof ActionFactory.RedoAction) {
                if (redoAction == null) {
                    redoAction = new LocalRedoAction();
                }
                result[i] = redoAction;
            } else {
                result[i] = superActions[i];
            }
        }
        return result;
    }

    /**
     * Returns the shared multi-paste action, created lazily.
     * @return the multi-paste action
     */
    public static Action getMultiPasteAction() {
        if (multiPasteAction == null) {
            multiPasteAction = new TextMultiPasteAction();
        }
        return multiPasteAction;
    }

    private static class TextMultiPasteAction extends TextAction {

        /**
         * Taken from DataTransferUtil when the wrapper is built; actionPerformed passes the event
         * on unchanged.
         */
        Action multiPasteAction = DataTransferUtil.getMultiPasteAction();

        public TextMultiPasteAction() {
            // not wrapped with localizable bundle message
            super(DataTransferUtil.multiplepasteDisplayName());
        }

        public void actionPerformed(ActionEvent e) {
            multiPasteAction.actionPerformed(e);
        }
    }

    private static class LocalUndoAction extends TextAction {

        public LocalUndoAction() {
            super("undo"); // NOI18N
        }

        public boolean isEnabled() {
            // The enabled state follows the global undo system action, not an undo manager of this
            // document.
            return (SystemAction.get(UndoAction.class)).isEnabled();
        }

        public void actionPerformed(ActionEvent e) {
            (SystemAction.get(UndoAction.class)).actionPerformed(e);
        }
    }

    private static class LocalRedoAction extends TextAction {

        public LocalRedoAction() {
            super("redo"); // NOI18N
        }

        public boolean isEnabled() {
            // Like LocalUndoAction, the enabled state and the work both come from the global redo
            // system action.
            return (SystemAction.get(RedoAction.class)).isEnabled();
        }

        public void actionPerformed(ActionEvent e) {
            (SystemAction.get(RedoAction.class)).actionPerformed(e);
        }
    }

    @Override
    public Caret createCaret() {
        // Each call returns a new caret, so each text component gets its own drag and cursor
        // state.
        return new FastaCaret();
    }

    @Override
    protected EditorUI createEditorUI() {
        return new FastaEditorUI();
    }
}
