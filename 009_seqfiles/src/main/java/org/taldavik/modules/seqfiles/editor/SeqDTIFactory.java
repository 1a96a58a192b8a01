/*
 * Supplies a deletion interceptor that refuses text removal in sequence editor windows while the
 * editor locking action's state is off. The factory makes a new, stateless interceptor for each
 * MIME path. Only the interceptor's pre-removal check does anything; its other hooks are empty.
 */
package org.taldavik.modules.seqfiles.editor;

import java.awt.Toolkit;

import javax.swing.text.BadLocationException;
import javax.swing.text.JTextComponent;

import org.taldavik.modules.seqfiles.ui.EditorLockingStateAction;
import org.netbeans.api.editor.mimelookup.MimePath;
import org.netbeans.modules.editor.NbEditorUtilities;
import org.netbeans.spi.editor.typinghooks.DeletedTextInterceptor;
import org.openide.awt.StatusDisplayer;
import org.openide.util.NbBundle;
import org.openide.util.actions.SystemAction;
import org.openide.windows.TopComponent;

public class SeqDTIFactory implements DeletedTextInterceptor.Factory
{
    public DeletedTextInterceptor createDeletedTextInterceptor(MimePath mimePath)
    {
        return new LockingDeletedTextInterceptor();
    }
    
    private static final class LockingDeletedTextInterceptor
    implements DeletedTextInterceptor
    {
        /**
         * @return true if removal should be forbidden.
         */
        public final boolean beforeRemove(Context ctx) throws BadLocationException
        {
            JTextComponent target = ctx.getComponent();
            // Components outside a sequence editor window are never blocked, so the check only
            // affects this module's editors.
            TopComponent tc = NbEditorUtilities.getTopComponent(target);
            if (tc instanceof SequenceEditorSupport.SequenceEditorComponent) {
                // The locking action's boolean state is read on each deletion, so toggling it
                // takes effect at once; true lets the removal through.
                boolean allows = ((EditorLockingStateAction) SystemAction.get(EditorLockingStateAction.class)).getBooleanState();
                if (!allows) {
                    StatusDisplayer.getDefault().setStatusText(NbBundle.getMessage(SeqDTIFactory.class, "MES_cannotmodify"));
                    Toolkit.getDefaultToolkit().beep();
                }
                // Returning true cancels the removal, after the status message and beep have told
                // the user why.
                return !allows;
            }
            return false;
        }
        public final void remove(Context arg0) throws BadLocationException
        {
            // do nothing
        }
        public final void afterRemove(Context arg0) throws BadLocationException
        {
            // do nothing
        }
        public final void cancelled(Context arg0)
        {
            // do nothing
        }
    }
    
    
    
    
}
