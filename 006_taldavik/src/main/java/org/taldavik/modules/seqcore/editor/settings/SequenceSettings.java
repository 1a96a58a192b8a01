/*
 * Stores sequence-editor options in the module's NetBeans preferences and falls back to the
 * DEFAULT constants when a key is unset. These options are parsing delay, error count, line width,
 * letter case, autoparsing limit, a supplier string and a REBASE prototype flag. One shared
 * instance is created when the class loads, and its constructor subscribes to BioSettings so that
 * an autoparsing-limit change made there is copied here. setParsingLimit in turn pushes the value
 * back to BioSettings. Other code can watch for option changes through a direct listener or a
 * weakly held one.
 */
package org.taldavik.modules.seqcore.editor.settings;

import java.util.prefs.PreferenceChangeEvent;
import java.util.prefs.PreferenceChangeListener;
import java.util.prefs.Preferences;

import org.mellavio.modules.biocore.options.BioSettings;
import org.openide.util.HelpCtx;
import org.openide.util.NbBundle;
import org.openide.util.NbPreferences;
import org.openide.util.WeakListeners;

public class SequenceSettings  {

    public static final String PROP_PARSING_DELAY = "parsingDelay"; //NOI18N
    public static final int DEFAULT_PARSING_DELAY = 1000;

    public static final String PROP_PARSING_ERRORS = "parsingErrors"; //NOI18N
    public static final int DEFAULT_PARSING_ERRORS = 20;

    public static final String PROP_LINE_WIDTH = "lineWidth"; //NOI18N
    public static final int DEFAULT_LINE_WIDTH = 80;

    public static final String PROP_CAPITAL_LETTERS = "capitalLetters"; //NOI18N
    public static final boolean DEFAULT_CAPITAL_LETTERS = true;

    public static final String PROP_PARSING_LIMIT = "autoparsingLimit";      //NOI18N
    public static final int DEFAULT_PARSING_LIMIT = 5*1000*1000;

    public static final String PROP_RESUPPLIERS = "resuppliers";        //NOI18N
    public static final String DEFAULT_RESUPPLIERS = "NFBMRSECIJKOQUVXY";

    public static final String PROP_REBASE_PROTOTYPES = "rebaseprototypes";        //NOI18N
    public static final boolean DEFAULT_REBASE_PROTOTYPES = true;




    
    private static final SequenceSettings instance;

    static  {
        // Created in the static initializer, so getDefault returns this same object for every
        // caller once the class is loaded.
        instance = new SequenceSettings();
    }

    /**
     * prefListener is set by an instance field initializer, which runs before this body even
     * though it is declared further down, so it is not null here.
     */
    public SequenceSettings() {

        // listen autoparsing limit changes
        BioSettings.attachListernerWeakly(prefListener);
    }

    /** Getter for the singleton instance */
    public static SequenceSettings getDefault() {
        return instance;
    }
    
    /**
     * The preferences hold pl only weakly through WeakListeners, so the caller must keep a strong
     * reference to pl or it may be collected and stop receiving events.
     */
    public static void attachListernerWeakly(final PreferenceChangeListener pl) {
        SequenceSettings instance = SequenceSettings.getDefault();
        java.util.prefs.Preferences prefs =  instance.prefs();
        prefs.addPreferenceChangeListener(
                (PreferenceChangeListener)WeakListeners.create(PreferenceChangeListener.class, pl, prefs));
    }

    
    
    public HelpCtx getHelpCtx () {
        return new HelpCtx("org.taldavik.modules.seqcore.editor.settings.SequenceSettings"); // NOI18N
    }

    public String displayName () {
        return NbBundle.getMessage(SequenceSettings.class,"CTL_Seq_Options"); //NOI18N
    }

    public void addPreferenceChangeListener(final PreferenceChangeListener pl) {
         prefs().addPreferenceChangeListener(pl);
    }

    public void removePreferenceChangeListener(final PreferenceChangeListener pl) {
         prefs().removePreferenceChangeListener(pl);
    }

    /**
     * Looked up on every call, so each getter reads the value currently stored rather than a
     * cached copy.
     */
    public java.util.prefs.Preferences prefs() {
        return NbPreferences.forModule(SequenceSettings.class);
    }


    public void setParsingDelay(int delay) {
        // Negative values are rejected with IllegalArgumentException while zero is accepted; the
        // delay, error, width and limit setters all follow this rule.
        if(delay < 0) { throw new IllegalArgumentException(); }
        prefs().putInt(PROP_PARSING_DELAY, delay);
    }
    
    public int getParsingDelay() {
        return prefs().getInt(PROP_PARSING_DELAY, DEFAULT_PARSING_DELAY);
    }

    public void setParsingErrors(int errors) {
        if(errors < 0) { throw new IllegalArgumentException(); }
        prefs().putInt(PROP_PARSING_ERRORS, errors);
    }
    
    public int getParsingErrors() {
        return prefs().getInt(PROP_PARSING_ERRORS, DEFAULT_PARSING_ERRORS);
    }
    
    public void setLineWidth(int width) {
        if(width < 0) { throw new IllegalArgumentException(); }
        prefs().putInt(PROP_LINE_WIDTH, width);
    }
    
    public int getLineWidth() {
        return prefs().getInt(PROP_LINE_WIDTH, DEFAULT_LINE_WIDTH);
    }

    public void setCapitalLetters(boolean capital) {
        prefs().putBoolean(PROP_CAPITAL_LETTERS, capital);
    }
    
    public boolean isCapitalLetters() {
        return prefs().getBoolean(PROP_CAPITAL_LETTERS, DEFAULT_CAPITAL_LETTERS);
    }

    /** takes over autoparsing limit changes made in the BioSettings preferences */
    private final PreferenceChangeListener prefListener = new PreferenceChangeListener() {
        
        @Override
        public final void preferenceChange(final PreferenceChangeEvent evt) {
            // Only the limit key is copied, and only when it differs from the stored value, so a
            // notification carrying the value already held here causes no further write to either
            // store.
            if(PROP_PARSING_LIMIT.equals(evt.getKey())) {
                int currentLimit = getParsingLimit();
                int newLimit = Integer.parseInt(evt.getNewValue());
                if(currentLimit != newLimit) {
                    setParsingLimit(newLimit);
                }
            }
        }
    };


    /**
     * Writes the local preference first and then BioSettings, so both stores end up with the same
     * limit.
     */
    public void setParsingLimit(int limit) {
        if(limit < 0) { throw new IllegalArgumentException(); }
        prefs().putInt(PROP_PARSING_LIMIT, limit);

        BioSettings.getDefault().setParsingLimit(limit);

    }
    
    public int getParsingLimit() {
        return prefs().getInt(PROP_PARSING_LIMIT, DEFAULT_PARSING_LIMIT);
    }

    public void setRESuppliers(final String resuppliers) {
        // Accepts only a string as long as the one currently stored, or as long as the
        // 17-character default when none is stored. Any other length is ignored without error, and
        // null throws NullPointerException at the length check.
        String def = prefs().get(PROP_RESUPPLIERS, DEFAULT_RESUPPLIERS);
        if(def.length() != resuppliers.length() ) {
            return;
        }
        prefs().put(PROP_RESUPPLIERS, resuppliers);
    }
    
    public String getRESuppliers() {
        return prefs().get(PROP_RESUPPLIERS, DEFAULT_RESUPPLIERS);
    }

    public void setREBASEPrototypes(final boolean rebasePrototype) {
        prefs().putBoolean(PROP_REBASE_PROTOTYPES, rebasePrototype);
    }
    
    public boolean isREBASEPrototypes() {
        return prefs().getBoolean(PROP_REBASE_PROTOTYPES, DEFAULT_REBASE_PROTOTYPES);
    }

}
