/*
 * Stores the sequence printing options in the module's NetBeans preferences. Each getter reads a
 * value with its default, and each setter writes one. Listeners added here are registered on the
 * same preferences node. The class keeps no fields of its own, so the shared instance from
 * getDefault is only an access point, and values persist through the preferences store.
 */
package org.taldavik.modules.seqcore.printing.settings;

import java.util.ResourceBundle;
import java.util.prefs.PreferenceChangeListener;
import java.util.prefs.Preferences;

import org.openide.DialogDisplayer;
import org.openide.NotifyDescriptor;
import org.openide.util.HelpCtx;
import org.openide.util.NbBundle;
import org.openide.util.NbPreferences;

public class SeqPrinterSettings {
    
    // Property definitions
    public static final String PROP_LINE_SIZE = "lineSize";         //NOI18N
    /**
     * Used by getLineSize while nothing is stored. setLineSize refuses anything below 20.
     */
    public static final int DEFAULT_LINE_SIZE = 60;
    
    public static final String PROP_LCOUNTER = "LCounter";           //NOI18N
    public static final boolean DEFAULT_LCOUNTER = true;
    
    public static final String PROP_RCOUNTER = "RCounter";           //NOI18N
    public static final boolean DEFAULT_RCOUNTER = false;
    
    public static final String PROP_AAACODE = "AaaCode";             //NOI18N
    public static final boolean DEFAULT_AAACODE = false;
    
    public static final String PROP_SEGMENTATION = "Segment";           //NOI18N
    public static final boolean DEFAULT_SEGMENT = true;
    
    public static final String PROP_LADDER = "Ladder";         //NOI18N
    public static final int DEFAULT_LADDER = 1;
    
    /**
     * Created when the class loads. Every caller of getDefault gets this same instance.
     */
    private static SeqPrinterSettings defaultInstance = new SeqPrinterSettings();
    
    public static SeqPrinterSettings getDefault() {
        return defaultInstance;
    }
    
    /**
     * Listeners are added to the module preferences node, so they hear changes to any key stored
     * there, not just one property.
     */
    public void addPreferenceChangeListener(final PreferenceChangeListener l) {
        final Preferences p = NbPreferences.forModule(SeqPrinterSettings.class);
        p.addPreferenceChangeListener(l);
    }
    
    
    public void removePreferenceChangeListener(final PreferenceChangeListener l) {
        final Preferences p = NbPreferences.forModule(SeqPrinterSettings.class);
        p.removePreferenceChangeListener(l);
    }
    
    
    public String displayName() {
        return NbBundle.getMessage(SeqPrinterSettings.class, "CTL_SeqEditing_Option");
    }
    
    public HelpCtx getHelpCtx() {
        return new HelpCtx(SeqPrinterSettings.class);
    }
    
    public void setLineSize(final int size) {
        // Sizes below 20 show a warning dialog and return without storing anything. For example,
        // 15 leaves the previous value in place, while 20 and above are stored unchanged.
        if (size < 20) {
            final ResourceBundle bundle = NbBundle.getBundle(SeqPrinterSettings.class);
            DialogDisplayer.getDefault().notify(
                new NotifyDescriptor.Message(bundle.getString("MSG_linesize"), NotifyDescriptor.WARNING_MESSAGE));
            
            return;
        }
        
        final Preferences p = NbPreferences.forModule(SeqPrinterSettings.class);
        p.putInt(PROP_LINE_SIZE, size);
    }
    
    public int getLineSize() {
        final Preferences p = NbPreferences.forModule(SeqPrinterSettings.class);
        // Returns 60 until a value has been stored.
        return p.getInt(PROP_LINE_SIZE, DEFAULT_LINE_SIZE);
    }
    
    public void setLCounter(final boolean bool) {
        final Preferences p = NbPreferences.forModule(SeqPrinterSettings.class);
        p.putBoolean(PROP_LCOUNTER, bool);
    }
    
    public boolean isLCounter() {
        final Preferences p = NbPreferences.forModule(SeqPrinterSettings.class);
        return p.getBoolean(PROP_LCOUNTER, DEFAULT_LCOUNTER);
    }
    
    public void setRCounter(final boolean bool) {
        final Preferences p = NbPreferences.forModule(SeqPrinterSettings.class);
        p.putBoolean(PROP_RCOUNTER, bool);
    }
    
    public boolean isRCounter() {
        final Preferences p = NbPreferences.forModule(SeqPrinterSettings.class);
        return p.getBoolean(PROP_RCOUNTER, DEFAULT_RCOUNTER);
    }
    
    public void setAaaCode(final boolean bool) {
        final Preferences p = NbPreferences.forModule(SeqPrinterSettings.class);
        p.putBoolean(PROP_AAACODE, bool);
    }
    
    public boolean isAaaCode() {
        final Preferences p = NbPreferences.forModule(SeqPrinterSettings.class);
        return p.getBoolean(PROP_AAACODE, DEFAULT_AAACODE);
    }
    
    public void setSegment(final boolean bool) {
        final Preferences p = NbPreferences.forModule(SeqPrinterSettings.class);
        p.putBoolean(PROP_SEGMENTATION, bool);
    }
    
    public boolean isSegment() {
        final Preferences p = NbPreferences.forModule(SeqPrinterSettings.class);
        return p.getBoolean(PROP_SEGMENTATION, DEFAULT_SEGMENT);
    }
    
    public void setLadder(final int  ladder) {
        // Accepted values are the indices of ladderType, 0 to 6. A value of -1 or 7 throws
        // IllegalArgumentException before anything is written.
        if(ladder < 0 || ladder >= ladderType.length) throw new IllegalArgumentException();
        final Preferences p = NbPreferences.forModule(SeqPrinterSettings.class);
        p.putInt(PROP_LADDER, ladder);
    }
    
    public int getLadder() {
        final Preferences p = NbPreferences.forModule(SeqPrinterSettings.class);
        // Returns 1 until a value has been stored.
        return p.getInt(PROP_LADDER, DEFAULT_LADDER);
    }
    
    /**
     * Its length bounds setLadder, and each entry equals its own index.
     */
    public static final int[] ladderType = new int[]{0, 1, 2, 3, 4, 5, 6};
    
}
