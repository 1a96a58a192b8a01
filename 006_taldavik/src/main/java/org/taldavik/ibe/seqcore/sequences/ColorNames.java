/*
 * Maps a numeric color index to one of thirty-five fixed color names. It also maps the index to
 * the foreground color stored under that name in the NetBeans editor font and color settings.
 * getColorName is a pure switch, and getForegroundColorValue calls it first and then reads the
 * settings registered for one sequence MIME type. The class holds only constants and static
 * methods, and its private constructor keeps it from being instantiated.
 */
package org.taldavik.ibe.seqcore.sequences;

import java.awt.Color;

import javax.swing.text.AttributeSet;
import javax.swing.text.StyleConstants;

import org.netbeans.api.editor.mimelookup.MimeLookup;
import org.netbeans.api.editor.mimelookup.MimePath;
import org.netbeans.api.editor.settings.FontColorSettings;
import org.openide.util.Lookup;

/**
 * ColorNames class holds names of colors used in different TaldaVik components.
 * 
 *
 */
public class ColorNames {
    /**
     * Each name is the key for a coloring in the font and color settings, and its number matches
     * the index getColorName takes, so color07 belongs to index 7.
     */
    public static final String COLOR01 = "color01";  // NOI18N
    public static final String COLOR02 = "color02";  // NOI18N
    public static final String COLOR03 = "color03";  // NOI18N
    public static final String COLOR04 = "color04";  // NOI18N
    public static final String COLOR05 = "color05";  // NOI18N
    public static final String COLOR06 = "color06";  // NOI18N
    public static final String COLOR07 = "color07";  // NOI18N
    public static final String COLOR08 = "color08";  // NOI18N
    public static final String COLOR09 = "color09";  // NOI18N
    public static final String COLOR10 = "color10";  // NOI18N
    public static final String COLOR11 = "color11";  // NOI18N
    public static final String COLOR12 = "color12";  // NOI18N
    public static final String COLOR13 = "color13";  // NOI18N
    public static final String COLOR14 = "color14";  // NOI18N
    public static final String COLOR15 = "color15";  // NOI18N
    public static final String COLOR16 = "color16";  // NOI18N
    public static final String COLOR17 = "color17";  // NOI18N
    public static final String COLOR18 = "color18";  // NOI18N
    public static final String COLOR19 = "color19";  // NOI18N
    public static final String COLOR20 = "color20";  // NOI18N
    public static final String COLOR21 = "color21";  // NOI18N
    public static final String COLOR22 = "color22";  // NOI18N
    public static final String COLOR23 = "color23";  // NOI18N
    public static final String COLOR24 = "color24";  // NOI18N
    public static final String COLOR25 = "color25";  // NOI18N
    public static final String COLOR26 = "color26";  // NOI18N
    public static final String COLOR27 = "color27";  // NOI18N
    public static final String COLOR28 = "color28";  // NOI18N
    public static final String COLOR29 = "color29";  // NOI18N
    public static final String COLOR30 = "color30";  // NOI18N
    public static final String COLOR31 = "color31";  // NOI18N
    public static final String COLOR32 = "color32";  // NOI18N
    public static final String COLOR33 = "color33";  // NOI18N
    public static final String COLOR34 = "color34";  // NOI18N
    public static final String COLOR35 = "color35";  // NOI18N

    private ColorNames() {
    }


    /**
     * Index 1 to 35 selects the matching constant. Zero, negative numbers and anything above 35
     * fall to the default and give color01, so getColorName(36) returns the same name as
     * getColorName(1).
     */
    public static String getColorName(int colorIndex) {
        String res;
        switch (colorIndex) { 
            case 1: res = COLOR01; break;
            case 2: res = COLOR02; break;
            case 3: res = COLOR03; break;            
            case 4: res = COLOR04; break;
            case 5: res = COLOR05; break;
            case 6: res = COLOR06; break;
            case 7: res = COLOR07; break;
            case 8: res = COLOR08; break;
            case 9: res = COLOR09; break;
            case 10: res = COLOR10; break;
            case 11: res = COLOR11; break;
            case 12: res = COLOR12; break;
            case 13: res = COLOR13; break;
            case 14: res = COLOR14; break;
            case 15: res = COLOR15; break;
            case 16: res = COLOR16; break;
            case 17: res = COLOR17; break;
            case 18: res = COLOR18; break;
            case 19: res = COLOR19; break;
            case 20: res = COLOR20; break;
            case 21: res = COLOR21; break;
            case 22: res = COLOR22; break;
            case 23: res = COLOR23; break;
            case 24: res = COLOR24; break;
            case 25: res = COLOR25; break;
            case 26: res = COLOR26; break;
            case 27: res = COLOR27; break;
            case 28: res = COLOR28; break;
            case 29: res = COLOR29; break;
            case 30: res = COLOR30; break;
            case 31: res = COLOR31; break;
            case 32: res = COLOR32; break;
            case 33: res = COLOR33; break;
            case 34: res = COLOR34; break;
            case 35: res = COLOR35; break;
            // The default branch means this method never fails and never returns null.
            default: res = COLOR01;
        }
        return res;
    }
    
    /**
     * Because the name is resolved first, an out-of-range index yields the color01 foreground
     * rather than an error.
     */
    public static Color getForegroundColorValue(int colorindex) {
        String color = getColorName(colorindex);
        // The settings always come from this single MIME type, whatever sequence the caller is
        // drawing.
        String genericMime = "text/biology-seq-genbank";
        MimePath path = MimePath.parse(genericMime);
        Lookup lookup = MimeLookup.getLookup(path);
        // Requires a FontColorSettings instance registered for this MIME path, because the result
        // is used without a null check.
        FontColorSettings fcs = lookup.lookup(FontColorSettings.class);
        AttributeSet as = fcs.getFontColors(color);
        // The cast assumes the Foreground attribute holds a java.awt.Color; if the attribute set
        // lacks it, getAttribute returns null and so does this method.
        Color c = (Color)as.getAttribute(StyleConstants.Foreground);
        return c;
    }    
    
}
