package org.mellavio.modules.biocore.options;

import java.util.prefs.PreferenceChangeListener;
import java.util.prefs.Preferences;

import org.openide.util.NbPreferences;
import org.openide.util.WeakListeners;

/**
 * Preferences for MellaVio
 * @depend - - - NbPreferences
 */
public class BioSettings {

    public static final String PROP_PARSING_LIMIT = "autoparsingLimit"; //NOI18N
    public static final int DEFAULT_PARSING_LIMIT = 5000000;

    /**
     * One shared instance, and every read and write goes to the same module preferences node.
     */
    private static final BioSettings bioSettings = new BioSettings();

    public static BioSettings getDefault() {
        return bioSettings;
    }

    /**
     * Utility method for attaching PreferenceChangeListener listeners
     * weakly. Replaces a cumbersome code for listening to preferences changes
     * which also required maintaing a hard references for a listener also in an
     * instance that is registering listener. For automatic removal of the
     * listener, use WeakListener class
     * @param p PreferenceChangeListener listener
     */
    public static void attachListernerWeakly(PreferenceChangeListener p) {
        // The wrapper holds p only weakly, so callers must keep their own strong reference or
        // notifications stop once p is collected.
        BioSettings settings = getDefault();

        Preferences prefs = settings.prefs();
        prefs.addPreferenceChangeListener(
                (PreferenceChangeListener) WeakListeners.create(
                PreferenceChangeListener.class, p, prefs));
    }

    /**
     * MellaVio private prefs node in classpath below ('/') the default
     */
    private Preferences prefs() {
        return NbPreferences.forModule(BioSettings.class);
    }

    /**
     * Sets the configured file size limit below which sequences get parsed
     * into memory.
     * @param limit
     */
    public void setParsingLimit(int limit) {
        // Zero is accepted, and it means no file passes the size check.
        if (limit < 0) {
            throw new IllegalArgumentException();
        }
        prefs().putInt(PROP_PARSING_LIMIT, limit);
    }

    /**
     * Returns the configured file size limit below which sequences get parsed
     * into memory.
     * @return parsing limit
     */
    public int getParsingLimit() {
        // Falls back to 5000000 when nothing has been stored yet.
        return prefs().getInt(PROP_PARSING_LIMIT, DEFAULT_PARSING_LIMIT);
    }
}
