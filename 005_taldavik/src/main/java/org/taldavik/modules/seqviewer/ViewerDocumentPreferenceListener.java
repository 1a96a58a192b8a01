/*
 * Updates a ViewerDocument when viewer preferences change. A "lineWidth" change makes it recompute
 * its width, and a "DrawSpace" change re-renders its lines through renderViewer. All other keys
 * are ignored.
 */
package org.taldavik.modules.seqviewer;

import java.util.prefs.PreferenceChangeEvent;
import java.util.prefs.PreferenceChangeListener;

final class ViewerDocumentPreferenceListener implements PreferenceChangeListener{
    final ViewerDocument document;

    ViewerDocumentPreferenceListener(ViewerDocument d) {
        super();
        document = d;
    }

    public final void preferenceChange(PreferenceChangeEvent pce) {
        if ("lineWidth".equals(pce.getKey())){
            document.updateWidth();
        }else if ("DrawSpace".equals(pce.getKey())) {
            document.renderViewer(new Runnable() {

                public final void run() {
                    document.renderLines();
                }
            });
        }
    }
}
