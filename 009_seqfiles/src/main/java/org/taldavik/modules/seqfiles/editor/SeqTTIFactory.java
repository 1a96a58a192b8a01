/*
 * Supplies a typed-text interceptor that refuses typed characters in sequence editor windows while
 * the editor locking action's state is off. Each MIME path gets a new stateless interceptor. Only
 * the pre-insert check acts, applying the same lock test as the deletion, break, cut and paste
 * checks.
 */
package org.taldavik.modules.seqfiles.editor;

import java.awt.Toolkit;

import javax.swing.text.BadLocationException;
import javax.swing.text.JTextComponent;

import org.taldavik.modules.seqfiles.ui.EditorLockingStateAction;
import org.netbeans.api.editor.mimelookup.MimePath;
import org.netbeans.modules.editor.NbEditorUtilities;
import org.netbeans.spi.editor.typinghooks.TypedTextInterceptor;
import org.openide.awt.StatusDisplayer;
import org.openide.util.NbBundle;
import org.openide.util.actions.SystemAction;
import org.openide.windows.TopComponent;

public class SeqTTIFactory
implements TypedTextInterceptor.Factory
{
    
     public TypedTextInterceptor createTypedTextInterceptor(MimePath mimePath)
  {
    return new LockingTypedTextInterceptor();
  }
  
    private static final class LockingTypedTextInterceptor
    implements TypedTextInterceptor
    {
        /**
         * @return true if insertion should be forbidden.
         */
        public final boolean beforeInsert(Context arg0) throws BadLocationException
        {
            JTextComponent target = arg0.getComponent();
            // Text components outside a sequence editor window fall through to false, and typing
            // goes ahead.
            TopComponent tc = NbEditorUtilities.getTopComponent(target);
            if (tc instanceof SequenceEditorSupport.SequenceEditorComponent) {
                // The state is read on each keystroke, so toggling the lock takes effect at once;
                // a true state lets the character through.
                boolean allows = ((EditorLockingStateAction) SystemAction.get(EditorLockingStateAction.class)).getBooleanState();
                if (!allows) {

                    // Set a status text, beep, and don't do anything.
                    StatusDisplayer.getDefault().setStatusText(NbBundle.getMessage(SeqTTIFactory.class, "MES_cannotmodify"));
                    Toolkit.getDefaultToolkit().beep();
                }
                // True cancels the insertion of the typed text.
                return !allows;
            }
            return false;
        }
        public final void insert(MutableContext arg0) throws BadLocationException
        {
            // do nothing
        }
        public final void afterInsert(Context arg0) throws BadLocationException
        {
            // do nothing
        }
        public final void cancelled(Context arg0)
        {
            // do nothing
        }
    }
    
    
    
}
