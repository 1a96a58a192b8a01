package org.mellavio.modules.biotoolbar;

import java.util.prefs.PreferenceChangeListener;
import java.util.prefs.Preferences;

import org.openide.util.NbPreferences;

/**
 * The <code>QuerySettings</code> class contains properties for the current
 * settings of selections made in the database center.
 */
public class QuerySettings {

    /**
     * A value of type <code>String</code> for the property
     * <code>bioinformationcenter</code>.
     */
    public static final String PROP_BIOINFORMATIONCENTER = "bioinformationcenter";
    /**
     * Used when no value is stored. It must match a center folder name, or the toolbar falls back
     * to the first center.
     */
    public static final String DEFAULT_CENTER = "NCBI";

    /**
     * A value of type <code>String</code> for the property <code>search</code>.
     */
    public static final String PROP_SEARCH = "search";
    /**
     * Used when no value is stored. It is compared against search display names.
     */
    public static final String DEFAULT_SEARCH = "PubMed";
    
    /**
     * A single shared instance. The Preferences node is looked up again on every call.
     */
    private static QuerySettings querysettings = new QuerySettings();

    /**
     * Returns the QuerySettings object for this module.
     *
     * @return The default QuerySettings object.
     */
    public static QuerySettings getDefault() {
        return querysettings;
    }

    private QuerySettings() {
    }

    /**
     * Listeners receive changes for both keys, including those made through
     * setBioinformationcenter and setSearch.
     */
    public void addPreferenceChangeListener(
            PreferenceChangeListener settingListener) {
        prefs().addPreferenceChangeListener(settingListener);
    }

    public void removePreferenceChangeListener(
            PreferenceChangeListener settingListener) {
        prefs().removePreferenceChangeListener(settingListener);
    }

    public String getBioinformationCenter() {
        return prefs().get(PROP_BIOINFORMATIONCENTER, DEFAULT_CENTER);
    }

    public void setBioinformationcenter(String center) {
        prefs().put(PROP_BIOINFORMATIONCENTER, center);
    }
    
    public String getSearch() {
        return prefs().get(PROP_SEARCH, DEFAULT_SEARCH);
    }
    
    public void setSearch(String search) {
        prefs().put(PROP_SEARCH, search);
    }
    
    private Preferences prefs() {
        return NbPreferences.forModule(QuerySettings.class);
    }
}
