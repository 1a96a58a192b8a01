/*
 * Supplies a typed-break interceptor that refuses line-break insertion in sequence editor windows
 * while the editor locking action's state is off. A new interceptor is made for each MIME path and
 * keeps no state. Only its pre-insert check acts; the remaining hooks are empty.
 */
package org.taldavik.modules.seqfiles.editor;

import java.awt.Toolkit;

import javax.swing.text.BadLocationException;
import javax.swing.text.JTextComponent;

import org.taldavik.modules.seqfiles.ui.EditorLockingStateAction;
import org.netbeans.api.editor.mimelookup.MimePath;
import org.netbeans.modules.editor.NbEditorUtilities;
import org.netbeans.spi.editor.typinghooks.TypedBreakInterceptor;
import org.openide.awt.StatusDisplayer;
import org.openide.util.NbBundle;
import org.openide.util.actions.SystemAction;
import org.openide.windows.TopComponent;

public class SeqTBIFactory
implements TypedBreakInterceptor.Factory
{
    
    public TypedBreakInterceptor createTypedBreakInterceptor(MimePath mimePath)
    {
        return new LockingTypedBreakInterceptor();
    }
    
    private static final class LockingTypedBreakInterceptor
    implements TypedBreakInterceptor
    {
        /**
         * @return true if insertion should be forbidden.
         */
        public final boolean beforeInsert(Context arg0) throws BadLocationException
        {
            JTextComponent target = arg0.getComponent();
            // Only text components inside a sequence editor window are checked; anything else
            // returns false and the break goes in.
            TopComponent tc = NbEditorUtilities.getTopComponent(target);
            if (tc instanceof SequenceEditorSupport.SequenceEditorComponent) {
                // The state is read at each break, so the lock applies from the next keystroke
                // after toggling; true means editing is allowed.
                boolean allows = ((EditorLockingStateAction) SystemAction.get(EditorLockingStateAction.class)).getBooleanState();
                if (!allows) {
                    StatusDisplayer.getDefault().setStatusText(NbBundle.getMessage(SeqTBIFactory.class, "MES_cannotmodify"));
                    Toolkit.getDefaultToolkit().beep();
                }
                // True stops the insertion, so a locked editor gets the status message and beep
                // but no new line.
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
