/*
 * Adapts the platform's standard editor to the sequence viewer: it supplies the viewer's own UI
 * and caret, and rewrites the inherited action table so that undo, redo, delete, cut, copy and
 * paste act through the viewer's line model rather than on document text. createActions walks the
 * default actions and swaps matching ones for shared static instances, each created lazily on
 * first request and then reused by every kit. The delete and clipboard actions take a read lock,
 * find the leaf line under the caret and take its container. If the container offers the needed
 * capability, the edit runs inside the document's editViewer call. Enablement is worked out on
 * demand from the last focused editor component, so it follows whichever viewer has focus.
 */
package org.taldavik.modules.seqviewer;

import java.awt.event.ActionEvent;
import java.awt.event.MouseEvent;
import java.beans.PropertyChangeListener;
import java.util.logging.Logger;

import javax.swing.Action;
import javax.swing.SwingUtilities;
import javax.swing.text.Caret;
import javax.swing.text.Document;
import javax.swing.text.JTextComponent;
import javax.swing.text.TextAction;

import org.biojava.utils.ChangeVetoException;
import org.taldavik.ibe.seqviewer.ViewerCookie;
import org.taldavik.ibe.seqviewer.lines.LineContainer;
import org.taldavik.ibe.seqviewer.lines.LineEditable;
import org.taldavik.ibe.seqviewer.lines.LineTransferable;
import org.taldavik.modules.seqformat.source.SeqEditSupport;
import org.taldavik.modules.seqviewer.lines.ViewLine;
import org.netbeans.api.editor.EditorRegistry;
import org.netbeans.editor.ActionFactory;
import org.netbeans.editor.BaseAction;
import org.netbeans.editor.BaseKit;
import org.netbeans.editor.EditorUI;
import org.netbeans.editor.Utilities;
import org.netbeans.editor.ext.ToolTipSupport;
import org.netbeans.lib.editor.hyperlink.spi.HyperlinkType;
import org.netbeans.modules.editor.NbEditorKit;
import org.netbeans.modules.editor.NbEditorKit.NbBuildToolTipAction;
import org.netbeans.modules.editor.NbEditorUtilities;
import org.openide.actions.RedoAction;
import org.openide.actions.ReplaceAction;
import org.openide.actions.UndoAction;
import org.openide.util.NbBundle;
import org.openide.util.actions.SystemAction;
import org.openide.windows.TopComponent;

/**
 * Editor kit for Sequence Viewer component.
 */

public class ViewerKit extends NbEditorKit {
    
    /** Generated serial version UID. */
    private static final long serialVersionUID = 200809121032001l;
    /** Logger. */
    private static final Logger logger = Logger.getLogger(ViewerKit.class.getName());
    
    /** Text action for Undo. */
    private static TextAction undoAction;
    /** Text action for Redo. */
    private static TextAction redoAction;
    /** Action for Delete Next action. */
    private static BaseAction deleteNextAction;
    /** Action for Delete Previous action. */
    private static BaseAction deletepreviousAction;
    /** Generic empty action, for no-action cases. */
    private static Action emptyAction;
    /** Action for Cut action. */
    private static Action cutAction;
    /** Action for Copy action. */
    private static Action copyAction;
    /** Action for Paste action. */
    private static Action pasteAction;
    
    public ViewerKit() {
    }

    /** 
     * Get the content type is supports.
     */
    public String getContentType() {
        // Content type reported to Swing's editor-kit machinery for documents edited with this
        // kit.
        return "text/biology-seq-viewer";
    }
    
    /**
     * Create new instance of ViewerEditorUI to represent the UI of the component.
     */
    @Override
    protected EditorUI createEditorUI() {
        // The superclass calls this when a component is installed; Utilities.getEditorUI later
        // returns this UI for the component, and ToolTipAction reads its tool-tip support from it.
        return new ViewerEditorUI();
    }
    
    /**
     * Create instance of <code>ViewerCaret</code>.
     */
    @Override
    public Caret createCaret() {
        // Swing installs this caret on each component that uses the kit; the actions below and the
        // status bar read its dot and mark to locate the line and the selection.
        return new ViewerCaret();
    }
    
    /**
     * Builds the kit's action table from the inherited one, by type: undo and redo become the
     * local delegating actions, delete-previous and delete-next become DeleteDelegateAction,
     * replace is mapped to the disabled empty action, and cut, copy and paste become
     * TransferAction. Any other action is kept unchanged.
     */
    @Override
    protected Action[] createActions() {
        Action[] defaultActions = super.createActions();
        // Parallel array: slot i holds the replacement for defaultActions[i], so the inherited
        // order and count are kept.
        Action[] modiActions = new Action[defaultActions.length];
        for (int stepAct_ = 0; stepAct_ < defaultActions.length; stepAct_++) {
            if (defaultActions[stepAct_] instanceof ActionFactory.UndoAction) {
                modiActions[stepAct_] = getUndoAction();
            }
            else if (defaultActions[stepAct_] instanceof ActionFactory.RedoAction) {
                modiActions[stepAct_] = getRedoAction();
            }
            else if (defaultActions[stepAct_] instanceof DeleteCharAction) {
                // Both delete directions come from the same inherited class, so the NAME value
                // decides which cached replacement goes into this slot.
                TextAction delAction = (TextAction) defaultActions[stepAct_];
                String actionName = (String) delAction.getValue(Action.NAME);
                BaseAction act = null;
                if ("delete-previous".equals(actionName)) {
                    // Created once into a static field; later kits, and later calls of
                    // createActions, reuse the same instance.
                    if (deletepreviousAction == null) {
                        deletepreviousAction = new DeleteDelegateAction("delete-previous");
                    }
                    act = deletepreviousAction;
                }
                else if ("delete-next".equals(actionName)) {
                    if (deleteNextAction == null) {
                        deleteNextAction = new DeleteDelegateAction("delete-next");
                    }
                    act = deleteNextAction;
                }
                modiActions[stepAct_] = act;
            }
            else if (defaultActions[stepAct_] instanceof ReplaceAction) {
                // Replace stays in the table but is mapped to the empty action, whose isEnabled is
                // always false, so it cannot run on the viewer.
                modiActions[stepAct_] = getEmptyAction();
            }
            else if (defaultActions[stepAct_] instanceof ReplaceAction) {
                modiActions[stepAct_] = getEmptyAction();
            }
            // Cut
            else if (defaultActions[stepAct_] instanceof CutAction) {
                // Each clipboard action is swapped for a shared TransferAction that works on the
                // line container under the caret instead of on the selected text.
                modiActions[stepAct_] = getTransferAction("cut-to-clipboard");
            }
            // Copy
            else if (defaultActions[stepAct_] instanceof CopyAction) {
                modiActions[stepAct_] = getTransferAction("copy-to-clipboard");
            }
            // Paste
            else if (defaultActions[stepAct_] instanceof PasteAction) {
                modiActions[stepAct_] = getTransferAction("paste-from-clipboard");
            }
            // Unchanged
            else {
                modiActions[stepAct_] = defaultActions[stepAct_];
            }
        }
        // augmentList lets the appended tooltip action replace any earlier action registered under
        // the same name, so this tooltip builder is the one used for the viewer.
        return TextAction.augmentList(modiActions, new Action[]{new ToolTipAction()});
    }
    
    /**
     * The platform builds its editor tips only for the file's own editor document, so the viewer's
     * document shows the tip of its hyperlink provider for the site or feature under the mouse.
     */
    static class ToolTipAction extends NbBuildToolTipAction {

        /**
         * Falls back to the platform behaviour when no mouse event has been recorded or the
         * document is not a ViewerDocument. Otherwise it maps the last mouse point to a model
         * offset and asks a new ViewerHyperLinkProvider for the go-to-declaration tip inside
         * doc.render, so the lookup runs under the document's render access.
         */
        @Override
        public void actionPerformed(ActionEvent evt, JTextComponent target) {
            final ToolTipSupport tts = Utilities.getEditorUI(target).getToolTipSupport();
            MouseEvent event = tts.getLastMouseEvent();
            if (event == null || !(target.getDocument() instanceof ViewerDocument)) {
                super.actionPerformed(evt, target);
                return;
            }
            final ViewerDocument doc = (ViewerDocument) target.getDocument();
            // viewToModel gives the document offset nearest the pixel point; this is the offset
            // the provider resolves to a site or feature.
            final int offset = target.viewToModel(event.getPoint());
            doc.render(new Runnable() {
                public void run() {
                    String tip = new ViewerHyperLinkProvider().getTooltipText(doc, offset, HyperlinkType.GO_TO_DECLARATION);
                    // Only a non-empty tip is set, so the support keeps its current text when the
                    // provider has nothing for this offset.
                    if (tip.length() > 0) {
                        tts.setToolTipText(tip);
                    }
                }
            });
        }
    }

    /**
     * Get an empty action.
     * Used to hide actions that should not be availble but cannot removed.
     */
    public static Action getEmptyAction() {
        // One shared instance: isEnabled always returns false, setEnabled and listener calls are
        // ignored, and actionPerformed does nothing, so any slot filled with it stays inert.
        if (emptyAction == null) {
            emptyAction = new Action() {
                public final void actionPerformed(ActionEvent ae) {
                }
                @Override
                public final Object getValue(String key) {
                    return null;
                }
                @Override
                public final void putValue(String key, Object value) {
                }
                public final void setEnabled(boolean enabled) {
                }
                public final boolean isEnabled() {
                    return false;
                }
                public final void addPropertyChangeListener(
                PropertyChangeListener pl) {
                }
                public final void removePropertyChangeListener(
                PropertyChangeListener pl) {
                }
            };
            emptyAction.putValue(Action.NAME, "empty");
        }
        return emptyAction;
    }
    
    /**
     * Get an action for undo.
     * Delegates to the system undo action.
     */
    public static Action getUndoAction() {
        // Lazily created and shared through a static field, like the other replacement actions.
        if (undoAction == null) {
            undoAction = new LocalUndoAction();
        }
        return undoAction;
    }
    
    /** Undo action. */
    static class LocalUndoAction extends TextAction {
        
        /**
         * Takes BaseKit's undo action name, so it sits under the same name as the inherited action
         * it replaces.
         */
        public LocalUndoAction() {
            super(BaseKit.undoAction);
        }
        
        @Override
        public boolean isEnabled() {
            // Enablement mirrors the system UndoAction rather than any state of this component.
            return SystemAction.get(UndoAction.class).isEnabled();
        }
        public void actionPerformed(ActionEvent evt) {
            // When fired from a text component whose viewer exposes a SequenceViewerSupport, the
            // viewer document is told to reset its caret after the next edit, and that next edit
            // is the undo triggered below.
            Object obj = evt.getSource();
            if (obj instanceof JTextComponent) {
                JTextComponent comp = (JTextComponent) obj;
                SequenceViewerComponent viewComp = SequenceViewerComponent.getViewerComponent(comp);
                SequenceViewerSupport viewSupp = (SequenceViewerSupport) viewComp.getLookup().lookup(ViewerCookie.class);
                if (viewSupp != null) {
                    // Reset caret after undoing the edit
                    ViewerDocument viewdoc = (ViewerDocument) viewSupp.getDocument();
                    viewdoc.resetCaretAfterNextEdit(-1);
                }
               
            }
            // Delegation happens in every case, including when the source is not a text component
            // or no viewer support is found.
            SystemAction.get(UndoAction.class).actionPerformed(evt);
        }
    }
    
    /**
     * Get an action for redo.
     * Delegates to the system redo action.
     */
    public static Action getRedoAction() {
        // Lazily created and shared through a static field.
        if (redoAction == null) {
            redoAction = new LocalRedoAction();
        }
        return redoAction;
    }

    /** Redo action. */
    static class LocalRedoAction extends TextAction {
        
        public LocalRedoAction() {
            super(BaseKit.redoAction);
        }
        
        @Override
        public boolean isEnabled() {
            // Enablement mirrors the system RedoAction; unlike undo, no caret reset is requested
            // before delegating.
            return SystemAction.get(RedoAction.class).isEnabled();
        }
        public void actionPerformed(ActionEvent evt) {
            SystemAction.get(RedoAction.class).actionPerformed(evt);
        }
    }
    
    /**
     * Returns the shared instance for one of the three clipboard names, creating it on first use;
     * any other name yields null.
     */
    private static Action getTransferAction(String name) {
        Action retAction = null;
        // cut
        if ("cut-to-clipboard".equals(name)) {
            if (cutAction == null) {
                cutAction = new TransferAction("cut-to-clipboard");
            }
            retAction = cutAction;
        }
        // copy
        else if ("copy-to-clipboard".equals(name)) {
            if (copyAction == null) {
                copyAction = new TransferAction("copy-to-clipboard");
            }
            retAction = copyAction;
        }
        // paste
        else if ("paste-from-clipboard".equals(name)) {
            if (pasteAction == null) {
                pasteAction = new TransferAction("paste-from-clipboard");
            }
            retAction = pasteAction;
        }
        return retAction;
    }
    
    /**
     * Clipboard action that calls cut, copy or paste on the LineTransferable container of the line
     * under the caret. Its NAME value is what isEnabled and actionPerformed branch on.
     */
    public static class TransferAction extends BaseAction {

        public TransferAction(String name) {
            super(name);
            // paste
            if ("paste-from-clipboard".equals(name)) {
                // Paste swaps its NAME for a bundle label, so the paste branches below compare
                // against that label; cut and copy keep their raw names.
                putValue(Action.NAME, NbBundle.getMessage(ViewerKit.class, "LBL_transferpastingname"));
            }

        }
        
        /**
         * Evaluated against the last focused editor component, not the component the action fires
         * on. A write-locked viewer document enables it unconditionally. Otherwise the caret's
         * leaf line is read under a read lock and the container's canCut, canCopy or canPaste
         * decides. No focused component, a document that is not a viewer document, or a container
         * that is not transferable all give false.
         */
        @Override
        public boolean isEnabled() {
            JTextComponent comp = EditorRegistry.lastFocusedComponent();
            if (comp != null) {
                Document doc = comp.getDocument();
                if (doc instanceof ViewerDocument) {
                    ViewerDocument viewerDoc = (ViewerDocument) doc;
                    // Enable this action if document is under write lock
                    if(viewerDoc.isWriteLocked()) {
                        return true;
                    }
                    else {
                        try {
                            viewerDoc.readLock();
                            ViewLine line = LineUtilities.getLeafLine(viewerDoc, comp.getCaret().getDot());
                            LineContainer container = line.getContainer();
                            if (container != null && container instanceof LineTransferable) {
                                String actionName = (String) getValue(Action.NAME);
                                // Cut action is enabled only if the implementing class can cut
                                if ("cut-to-clipboard".equals(actionName)) {
                                    return ((LineTransferable) container).canCut();
                                }
                                // Copy action is enabled only if the implementing class can copy
                                else if ("copy-to-clipboard".equals(actionName)) {
                                    return ((LineTransferable) container).canCopy();
                                }
                                // Paste action is enabled only if the implementing class can paste
                                else if (NbBundle.getMessage(ViewerKit.class, "LBL_transferpastingname").equals(actionName)) {
                                    return ((LineTransferable) container).canPaste();
                                }
                            }
                        }
                        finally {
                            // Released in finally, so the returns inside the try block still
                            // unlock the document.
                            viewerDoc.readUnlock();
                        }
                    }
                }
            }
            return false;
        }
        
        /**
         * Acts only when the component sits in a SequenceViewerComponent. The caret line's
         * container is read under a read lock and, if it is LineTransferable, the operation chosen
         * by NAME runs inside document.editViewer, whose runnable may throw ChangeVetoException.
         */
        public void actionPerformed(ActionEvent ae, final JTextComponent component) {
            TopComponent tc = NbEditorUtilities.getTopComponent(component);
            // This should not happen
            if (!(tc instanceof SequenceViewerComponent)) {
                return;
            }
            final ViewerDocument document = (ViewerDocument) component.getDocument();
            try {
                document.readLock();
                ViewLine line = LineUtilities.getLeafLine(document, component.getCaret().getDot());
                final LineContainer container = line.getContainer();
                // Captured as final so the anonymous runnable passed to editViewer can branch on
                // it.
                final String actionName = (String) getValue(Action.NAME);
                if (container != null && container instanceof LineTransferable) {
                    document.editViewer(new SeqEditSupport.BioExceptionalRunnable() {
                        public final void run() throws ChangeVetoException {
                            // Cut
                            if ("cut-to-clipboard".equals(actionName)) {
                                ((LineTransferable) container).cut();
                            }
                            // Copy
                            else if ("copy-to-clipboard".equals(actionName)) {
                                ((LineTransferable) container).copy();
                            }
                            // Paste
                            else if (NbBundle.getMessage(ViewerKit.class, "LBL_transferpastingname").equals(actionName)) {
                                ((LineTransferable) container).paste();
                            }
                        }
                    });
                }
            }
            finally {
                document.readUnlock();
            }
        }
        
    }
    
    /**
     * Delete action that asks the caret line's LineEditable container to perform a "delete" edit
     * for the viewer; no text is removed here.
     */
    static class DeleteDelegateAction extends BaseAction {
        
        private DeleteDelegateAction(String name) {
            super(name);
        }
        
        /**
         * Like TransferAction.isEnabled, but the last focused component must also sit in a
         * SequenceViewerComponent, because canEdit takes that component. A write-locked document
         * enables it; otherwise the container's canEdit(viewComp, "delete") decides, and any other
         * case gives false.
         */
        @Override
        public boolean isEnabled() {
            JTextComponent cmp = EditorRegistry.lastFocusedComponent();
            if (cmp != null) {
                TopComponent tc = NbEditorUtilities.getTopComponent(cmp);
                // If it is not sequence viewer, just return
                if (!(tc instanceof SequenceViewerComponent)) {
                    return false;
                }
                SequenceViewerComponent viewComp = (SequenceViewerComponent) tc;
                Document doc = cmp.getDocument();
                if (doc instanceof ViewerDocument) {
                    ViewerDocument viewerDoc = (ViewerDocument) doc;
                    // Enable this action if document is under write lock
                    if(viewerDoc.isWriteLocked()) {
                        return true;
                    }
                    else {
                        try {
                            viewerDoc.readLock();
                            ViewLine line = LineUtilities.getLeafLine(viewerDoc, cmp.getCaret().getDot());
                            LineContainer container = line.getContainer();
                            if (container != null && container instanceof LineEditable) {
                                return ((LineEditable) container).canEdit(viewComp, "delete");
                            }
                        }
                        finally {
                            viewerDoc.readUnlock();
                        }
                    }
                }
            }
            return false;
        }
        
        /**
         * Runs the container's "delete" edit inside editViewer while holding the read lock, then
         * maps the value returned by editLine to a document offset with
         * LineUtilities.getNucleotideOffset and moves the caret there.
         */
        public void actionPerformed(ActionEvent ae, final JTextComponent component) {
            TopComponent tc = NbEditorUtilities.getTopComponent(component);
            // This should not happen
            if (!(tc instanceof SequenceViewerComponent)) {
                return;
            }
            final ViewerDocument document = (ViewerDocument) component.getDocument();
            try {
                document.readLock();
                final SequenceViewerComponent viewComp = (SequenceViewerComponent) tc;
                ViewLine line = LineUtilities.getLeafLine(document, component.getCaret().getDot());
                int delPos = LineUtilities.getSeqPosition(document,
                        Math.min(component.getCaret().getDot(), component.getCaret().getMark()));
                final LineContainer container = line.getContainer();
                if (container != null && container instanceof LineEditable) {
                    document.editViewer(new SeqEditSupport.BioExceptionalRunnable() {
                        public final void run() throws ChangeVetoException {
                            final int l = ((LineEditable) container).editLine(viewComp, "delete");
                            // The caret move is queued with invokeLater, so it runs on the event
                            // thread after the current event has been handled.
                            SwingUtilities.invokeLater(new Runnable() {
                                private int line = l;
                                public final void run() {
                                    int offset= LineUtilities.getNucleotideOffset(document, line);
                                    Caret caret = component.getCaret();
                                    caret.setDot(offset);
                                }
                            });
                            
                        }
                    });
                }
            }
            finally {
                document.readUnlock();
            }
        }
    }
}
