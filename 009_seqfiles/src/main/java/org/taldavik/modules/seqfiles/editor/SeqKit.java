/*
 * Builds the editor kit for sequence files under a MIME type given at construction, and swaps four
 * inherited actions for versions that go through the platform or check the editor lock. Undo and
 * redo delegate to the global undo and redo system actions. Cut and paste first read the editor
 * locking action's state and stop with a status message and a beep when it is off. The replacement
 * actions are lazily created statics shared by every kit, and the kit also supplies its own editor
 * UI.
 */
package org.taldavik.modules.seqfiles.editor;

import java.awt.Toolkit;
import java.awt.event.ActionEvent;

import javax.swing.Action;
import javax.swing.text.JTextComponent;
import javax.swing.text.TextAction;

import org.taldavik.modules.seqfiles.ui.EditorLockingStateAction;
import org.netbeans.editor.ActionFactory;
import org.netbeans.editor.BaseKit;
import org.netbeans.editor.EditorUI;
import org.netbeans.modules.editor.NbEditorKit;
import org.openide.actions.RedoAction;
import org.openide.actions.UndoAction;
import org.openide.awt.StatusDisplayer;
import org.openide.util.NbBundle;
import org.openide.util.actions.SystemAction;

public class SeqKit
extends NbEditorKit
{
    private static final long serialVersionUID = 200809111009001L;
    
    /**
     * Returned by getContentType, so each kit reports the type it was created for; the value is
     * fixed for the kit's lifetime.
     */
    private final String mimeType;

    public SeqKit(String mt) {
        super();
        mimeType = mt;
    }
    
       public String getContentType() {
      return mimeType;
   }
   
    
    /**
     * Walks the inherited actions in order and replaces them by type, so the result keeps the same
     * length and positions; an action that matches none of the four types is copied unchanged.
     */
    protected Action[] createActions() {
        Action[] actions = super.createActions();
        Action[] result = new Action[actions.length];
        for (int i = 0; i < actions.length; i++) {
            if (actions[i] instanceof ActionFactory.UndoAction) {
                result[i] = getUndoAction();
            } else if (actions[i] instanceof ActionFactory.RedoAction) {
                result[i] = getRedoAction();
            } else if (actions[i] instanceof BaseKit.CutAction) {
                result[i] = getClipboardAction(BaseKit.cutAction);
            } else if (actions[i] instanceof BaseKit.PasteAction) {
                result[i] = getClipboardAction(BaseKit.pasteAction);
            } else {
                result[i] = actions[i];
            }
        }
        return result;
    }
    
    
      /**
       * Static, so once created, one undo action is shared by all kits.
       */
      private static TextAction undoAction;

      private static class LocalUndoAction extends TextAction {
          public LocalUndoAction() {
              super("undo");
          }
          /**
           * The enabled state mirrors the global undo action, so the editor shows undo as
           * available exactly when the platform does.
           */
          public boolean isEnabled() {
              return ((UndoAction) SystemAction.get(UndoAction.class)).isEnabled();
          }
          public void actionPerformed(ActionEvent evt) {
              ((UndoAction) SystemAction.get(UndoAction.class)).actionPerformed(evt);
          }
      }

      public static Action getUndoAction() {
          if (undoAction == null) undoAction = new LocalUndoAction();
          return undoAction;
      }
      
      
      private static TextAction redoAction;

      private static class LocalRedoAction extends TextAction {
          public LocalRedoAction() {
              super("redo");
          }
          public boolean isEnabled() {
              return ((RedoAction) SystemAction.get(RedoAction.class)).isEnabled();
          }
          public void actionPerformed(ActionEvent evt) {
              ((RedoAction) SystemAction.get(RedoAction.class)).actionPerformed(evt);
          }
      }

      public static Action getRedoAction() {
          if (redoAction == null) redoAction = new LocalRedoAction();
          return redoAction;
      }
      
      
      
      private static Action cutAction;
      private static Action pasteAction;

      /**
       * Only the cut and paste keys map to an action and any other key yields null; createActions
       * only ever passes these two keys.
       */
      private static Action getClipboardAction(String key) {
          if (BaseKit.cutAction.equals(key)) {
              if (cutAction == null) cutAction = new LocalCutAction();
              return cutAction;
          }
          if (BaseKit.pasteAction.equals(key)) {
              if (pasteAction == null) pasteAction = new LocalPasteAction();
              return pasteAction;
          }
          
          return null;
      }

      /**
       * Cut is refused while the locking state is off, because cutting removes text; the message
       * key is looked up against SequenceEditorSupport.
       */
      static class LocalCutAction extends BaseKit.CutAction {
          
          private LocalCutAction() {}
          
          public void actionPerformed(ActionEvent evt, JTextComponent target) {
            
            boolean allows = ((EditorLockingStateAction) SystemAction.get(EditorLockingStateAction.class)).getBooleanState();
            if (!allows) {
              StatusDisplayer.getDefault().setStatusText(NbBundle.getMessage(SequenceEditorSupport.class, "MES_cannotmodify"));
              Toolkit.getDefaultToolkit().beep();
              return; // do nothing
            }
            super.actionPerformed(evt, target);
          }
      }

      /**
       * Paste goes through the same lock check as cut before the clipboard text is inserted.
       */
      static class LocalPasteAction extends BaseKit.PasteAction {

          public LocalPasteAction() {
              super(false);
          }
        
        public void actionPerformed(ActionEvent evt, JTextComponent target) {
          
          boolean allows = ((EditorLockingStateAction) SystemAction.get(EditorLockingStateAction.class)).getBooleanState();
          if (!allows) {
            StatusDisplayer.getDefault().setStatusText(NbBundle.getMessage(SequenceEditorSupport.class, "MES_cannotmodify"));
            Toolkit.getDefaultToolkit().beep();
            return; // do nothing
          }
          super.actionPerformed(evt, target);
        }      
      }
      
      
      // METHODS from NbEditorKit overridden to provide a subclass of the plaintext NbEditorUI
    
    protected EditorUI createEditorUI() {
        // Returns the sequence editor UI, whose status bar holds only the main cell.
        return new SeqEditorUI();
    }
    
}
