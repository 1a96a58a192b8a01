package org.taldavik.modules.fasta.editor;

import java.beans.PropertyChangeEvent;
import java.util.prefs.PreferenceChangeEvent;
import java.util.prefs.PreferenceChangeListener;

import org.taldavik.modules.seqcore.editor.settings.SequenceSettings;
import org.openide.cookies.EditorCookie;

/** Reacts to a change of the editor's document.*/
final class DocumentChangeTask implements Runnable {
    private PropertyChangeEvent propertyEvent;
    /**
     * Shared across tasks: it keeps the one listener and whether it is registered with the
     * settings.
     */
    final FastaEditorSupport.DocumentPropertyListener state;

    DocumentChangeTask(FastaEditorSupport.DocumentPropertyListener state, PropertyChangeEvent evt) {
        this.state = state;
        this.propertyEvent = evt;
    }

    /**
     * Each task handles one document property event.
     */
    public final void run() {

        // Only document property changes from an observable editor cookie matter; all other events
        // are ignored.
        if (propertyEvent.getSource() instanceof EditorCookie.Observable) {
            String property = propertyEvent.getPropertyName();
            // PROP_DOCUMENT fires both when the document opens and when it closes, and
            // isDocumentLoaded below tells the two apart.
            if (property.equals((EditorCookie.Observable.PROP_DOCUMENT))) {

                // create a listener on first document open to reflect any parsing errors
                if (state.listener == null) {
                    // The listener is created once and reused, so each remove call gets the same
                    // instance that was added.
                    state.listener = new PreferenceChangeListener() {
                        public final void preferenceChange(PreferenceChangeEvent evt) {
                            // Only the "parsingErrors" preference is passed on; other keys are
                            // ignored.
                            if ("parsingErrors".equals(evt.getKey())) { // NOI18N
                                state.getSupport().settingsChanged(evt);
                            }
                        }
                    };
                }

                /* whether the document is being opened or closed, listener
                 * to any parsing errors is added or removed
                 */
                SequenceSettings settings = SequenceSettings.getDefault();
                // Opening adds the listener, and closing removes it only if it was added, so it is
                // never removed without being added.
                if (state.getSupport().isDocumentLoaded()) {
                    settings.addPreferenceChangeListener(state.listener);
                    // The flag records the registration so a later close removes the listener.
                    state.registered = true;
                } else if (state.registered) {
                    settings.removePreferenceChangeListener(state.listener);
                    // Cleared so a second close does not remove the listener again.
                    state.registered = false;
                }
            }
        }
    }

}
