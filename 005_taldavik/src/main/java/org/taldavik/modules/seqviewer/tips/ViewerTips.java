/*
 * Supplies start-up tips for the sequence viewer by copying numbered tip.N.name and
 * tip.N.description entries from its resource bundle into a Properties object, which TipLoader
 * turns into a TipModel.
 */
package org.taldavik.modules.seqviewer.tips;

import java.util.MissingResourceException;
import java.util.Properties;

import org.openide.util.NbBundle;
import org.valnetra.modules.startip.TipLoader;
import org.valnetra.modules.startip.TipModel;
import org.valnetra.modules.startip.TipProvider;

public class ViewerTips implements TipProvider {

    public static ViewerTips getDefault() {
        return new ViewerTips();
    }
    
    private ViewerTips() {}
    
    public TipModel getTip() {
        Properties props = new Properties();
        try {
            // Counts up from 1 until NbBundle throws MissingResourceException for the first
            // missing key, so tips must be numbered without gaps.
            for (int i = 1; i > 0; i++) {
                String name = NbBundle.getMessage(ViewerTips.class, "tip." + i + ".name");
                String desc = NbBundle.getMessage(ViewerTips.class, "tip." + i + ".description");
                props.setProperty("tip." + i + ".name", name);
                props.setProperty("tip." + i + ".description", desc);
            }
        } catch (MissingResourceException mre) {
            // no more tips
        }
        return new TipLoader().load(props);
    }

}
