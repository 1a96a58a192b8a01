/*
 * Keeps the preference listener held by a preferences bridge in step with whether the bridge's
 * editor has a loaded document. Each run first checks that the event is a document-property change
 * from an observable editor cookie. It then creates the bridge's listener if there is none yet.
 * Finally it adds the listener to the default sequence settings when the document is loaded, or
 * removes it when the document is not. The listener passes only changes to the parsingErrors key
 * on to the editor support.
 */
package org.taldavik.modules.seqfiles.editor;

import java.beans.PropertyChangeEvent;
import java.util.prefs.PreferenceChangeEvent;
import java.util.prefs.PreferenceChangeListener;

import org.taldavik.modules.seqcore.editor.settings.SequenceSettings;
import org.openide.cookies.EditorCookie;

/**
 * Task executed when the property change event has reached the EditorSupport.
 * Registers or unregisters the preference listener depending on whether the
 * document is loaded.
 */
final class DocumentPropertyTask
implements Runnable
{
    final SequenceEditorSupport.PreferencesBridge bridge;
    private PropertyChangeEvent propertyEvent;
    
    DocumentPropertyTask(SequenceEditorSupport.PreferencesBridge bridge, PropertyChangeEvent ev) {
        this.bridge = bridge;
        propertyEvent = ev;
    }
    public final void run() {
        Object source = propertyEvent.getSource();
        // Events from other sources or for other properties return early, so unrelated changes
        // never touch the registration.
        if (!(source instanceof EditorCookie.Observable)) {
            return;
        }
        String property = propertyEvent.getPropertyName();
        if (!property.equals(EditorCookie.Observable.PROP_DOCUMENT)) {
            return;
        }
        if (bridge.prefListener == null) {
            bridge.prefListener = new PreferenceChangeListener() {
                private DocumentPropertyTask owner;
                {
                    owner = DocumentPropertyTask.this;
                }
                public final void preferenceChange(PreferenceChangeEvent event) {
                    if ("parsingErrors".equals(event.getKey())) {
                        SequenceEditorSupport.preferenceChanged(owner.bridge.editor, event);
                    }
                }
            };
            
        }
        SequenceSettings set = SequenceSettings.getDefault();
        if (bridge.editor.isDocumentLoaded()) {
            set.addPreferenceChangeListener(bridge.prefListener);
            bridge.listening = true;
        }
        else {
            // The listening flag guards removal, so an unload that comes before any load does not
            // try to remove a listener that was never added.
            if (bridge.listening) {
                set.removePreferenceChangeListener(bridge.prefListener);
                bridge.listening = false;
            }
        }
        
        
    }
}
