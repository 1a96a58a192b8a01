/*
 * Reads and writes the sequence viewer's settings in the module's NbPreferences node, one key per
 * setting, with a default returned whenever a key is unset. Nothing is cached: every getter reads
 * the node and every setter writes to it. Changes therefore reach other code only through
 * preference-change listeners registered on that node. One shared instance is exposed through
 * getDefault.
 */
package org.taldavik.modules.seqviewer.options;

import java.util.prefs.PreferenceChangeListener;
import java.util.prefs.Preferences;

import org.taldavik.modules.seqviewer.lines.DNALine;
import org.openide.util.HelpCtx;
import org.openide.util.NbBundle;
import org.openide.util.NbPreferences;
import org.openide.util.WeakListeners;

/**
 * Settings of the sequence viewer, stored in the module's preferences.
 */
public class ViewerSettings {

    /**
     * These are preference key names; renaming one leaves values already stored under the old name
     * unread.
     */
    public static final String PROP_LINE_WIDTH = "lineWidth"; //NOI18N
    public static final int DEFAULT_LINE_WIDTH = 80;
    /**
     * This lower bound is applied by setLineWidth only; getLineWidth returns whatever is stored.
     */
    public static final int MIN_LINE_WIDTH = 40;

    public static final String PROP_CAPITAL_LETTERS = "capitalLetters"; //NOI18N
    public static final boolean DEFAULT_CAPITAL_LETTERS = false;

    public static final String PROP_COMP = "comp"; //NOI18N
    public static final boolean DEFAULT_COMP = false;
    
    public static final String PROP_LADDER = "ladder"; //NOI18N
    public static final boolean DEFAULT_LADDER = false;

    public static final String PROP_LADDERTYPE = "LadderType"; //NOI18N
    /**
     * This is an index into DNALine.ladderTypeArray; getLadderType returns it without the range
     * check that setLadderType applies.
     */
    public static final int DEFAULT_LADDERTYPE = 4;
    
    public static final String PROP_DRAWSPACE = "DrawSpace"; //NOI18N
    public static final boolean DEFAULT_DRAWSPACE = true;
    
    public static final String PROP_DRAWRELADDER = "RELadder"; //NOI18N
    public static final boolean DEFAULT_DRAWRELADDER = false;
   

    /**
     * Created when the class loads; the class keeps no state of its own, so any instance would
     * behave the same.
     */
    private static ViewerSettings instance = new ViewerSettings();
    
    public static ViewerSettings getDefault() {
        return instance;
    }

    public static void attachListernerWeakly(PreferenceChangeListener l) {
        ViewerSettings.getDefault();
        Preferences preferences = NbPreferences.forModule(ViewerSettings.class);
        // The node holds the listener only weakly, so the caller must keep its own strong
        // reference or notifications stop once the listener is collected; the wrapper then removes
        // itself from the node.
        preferences.addPreferenceChangeListener(WeakListeners.create(PreferenceChangeListener.class, l, preferences));
    }
    
    public String displayName() {
        return NbBundle.getMessage(ViewerSettings.class, "CTL_viewOptions"); //NOI18N
    }

    public HelpCtx getHelpCtx() {
        return HelpCtx.DEFAULT_HELP;
    }
    
    /**
     * This is a strong registration, unlike attachListernerWeakly: the listener stays until
     * removePreferenceChangeListener is called with the same object.
     */
    public void addPreferenceChangeListener(PreferenceChangeListener l) {
        NbPreferences.forModule(ViewerSettings.class).addPreferenceChangeListener(l);
    }

    public void removePreferenceChangeListener(PreferenceChangeListener l) {
        NbPreferences.forModule(ViewerSettings.class).removePreferenceChangeListener(l);
    }

    public void setLineWidth(int lineWidth) {
        // Values below the minimum are raised to it rather than rejected; for example, 25 stores
        // 40. There is no upper cap.
        if (lineWidth < ViewerSettings.MIN_LINE_WIDTH)
            lineWidth = ViewerSettings.MIN_LINE_WIDTH;
        NbPreferences.forModule(ViewerSettings.class).putInt(PROP_LINE_WIDTH, lineWidth);
    }

    public int getLineWidth() {
        int lineWidth = NbPreferences.forModule(ViewerSettings.class).getInt(PROP_LINE_WIDTH, DEFAULT_LINE_WIDTH);
        return lineWidth;
    }

    public void setCapitalLetters(boolean capital) {
        NbPreferences.forModule(ViewerSettings.class).putBoolean(PROP_CAPITAL_LETTERS, capital);
    }

    public boolean isCapitalLetters() {
        return NbPreferences.forModule(ViewerSettings.class).getBoolean(PROP_CAPITAL_LETTERS, DEFAULT_CAPITAL_LETTERS);
    }
    
    public void setComp(boolean comp){
         NbPreferences.forModule(ViewerSettings.class).putBoolean(PROP_COMP,comp);
    }
    
    public boolean isComp(){
        return NbPreferences.forModule(ViewerSettings.class).getBoolean(PROP_COMP,DEFAULT_COMP);
    }
    
    public void setLadder(boolean ladder){
         NbPreferences.forModule(ViewerSettings.class).putBoolean(PROP_LADDER,ladder);
    }
    
    public boolean isLadder(){
        return NbPreferences.forModule(ViewerSettings.class).getBoolean(PROP_LADDER,DEFAULT_LADDER);
    }

    public void setLadderType(int ladderType){
         // Accepts only valid indexes of DNALine.ladderTypeArray: for an array of length n, only 0
         // to n-1 pass, and anything else throws before the value is stored.
         if (ladderType <0 || ladderType >= DNALine.ladderTypeArray.length) throw new IllegalArgumentException();
        NbPreferences.forModule(ViewerSettings.class).putInt(PROP_LADDERTYPE,ladderType);
    }
    
    public int getLadderType(){
        return NbPreferences.forModule(ViewerSettings.class).getInt(PROP_LADDERTYPE,DEFAULT_LADDERTYPE);
    }
    
    public void setDrawSpace(boolean drawSpace){
        NbPreferences.forModule(ViewerSettings.class).putBoolean(PROP_DRAWSPACE,drawSpace);
    }
    
    public boolean isDrawSpace(){
        return NbPreferences.forModule(ViewerSettings.class).getBoolean(PROP_DRAWSPACE,DEFAULT_DRAWSPACE);
    }
    
    public void setDrawRELadder(boolean drawRELadder){
        NbPreferences.forModule(ViewerSettings.class).putBoolean(PROP_DRAWRELADDER,drawRELadder);
    }
    
    public boolean isDrawRELadder(){
        return NbPreferences.forModule(ViewerSettings.class).getBoolean(PROP_DRAWRELADDER,DEFAULT_DRAWRELADDER);
    }
  
}
