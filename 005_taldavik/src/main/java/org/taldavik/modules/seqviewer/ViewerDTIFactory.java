/*
 * Supplies, for any MIME path, a deleted-text interceptor that leaves every deletion alone. A new
 * instance is created on each request; its remove, afterRemove and cancelled callbacks do nothing.
 */
package org.taldavik.modules.seqviewer;

import javax.swing.text.BadLocationException;

import org.netbeans.api.editor.mimelookup.MimePath;
import org.netbeans.spi.editor.typinghooks.DeletedTextInterceptor;

public class ViewerDTIFactory implements DeletedTextInterceptor.Factory {

    public DeletedTextInterceptor createDeletedTextInterceptor(MimePath mimePath) {
        return new NoOpDeletedTextInterceptor();
    }

    static final class NoOpDeletedTextInterceptor implements DeletedTextInterceptor {

        private NoOpDeletedTextInterceptor() {
        }

        /**
         * Returning false lets the removal go ahead; true would cancel it.
         */
        public boolean beforeRemove(Context context) throws BadLocationException {
            return false;
        }

        public void remove(Context context) throws BadLocationException {
        }

        public void afterRemove(Context context) throws BadLocationException {
        }

        public void cancelled(Context context) {
        }
    }
}
