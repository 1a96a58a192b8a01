package org.taldavik.modules.fasta.editor;

import java.util.prefs.Preferences;

import javax.swing.event.ChangeEvent;
import javax.swing.text.JTextComponent;

import org.netbeans.api.editor.mimelookup.MimeLookup;
import org.netbeans.api.editor.mimelookup.MimePath;
import org.netbeans.editor.StatusBar;
import org.netbeans.modules.editor.NbEditorUI;
import org.openide.util.Lookup;

/**
 * Editor UI of FASTA documents with its own status bar.
 */
public class FastaEditorUI extends NbEditorUI {

    private StatusBar statusBar;

    public FastaEditorUI() {
        super();
    }

    /** Creates the status bar lazily. */
    @Override
    public StatusBar getStatusBar() {
        if (statusBar == null) {
            statusBar = new FastaStatusBar(this);
        }
        return statusBar;
    }

    @Override
    protected void installUI(JTextComponent c) {
        // only waits until the component lock is free
        synchronized (getComponentLock()) {
        }
        super.installUI(c);

        String mimeType = "text/biology-seq-fasta";
        Preferences preferences;
        MimePath mimePath = MimePath.parse(mimeType);
        Lookup mimeLookup = MimeLookup.getLookup(mimePath);
        // Writes into the shared FASTA MIME preferences, so turning off the limit line affects
        // every FASTA editor, not just this one.
        preferences = (Preferences) mimeLookup.lookup(Preferences.class);
        // disable vertical text limit line
        preferences.putBoolean("text-limit-line-visible",
                false);
    }

    @Override
    public void stateChanged(ChangeEvent evt) {
        super.stateChanged(evt);
    }
}
