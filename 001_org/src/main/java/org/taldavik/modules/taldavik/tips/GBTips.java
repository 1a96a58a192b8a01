/*
 * A tip provider that gathers numbered tip names and descriptions from the resource bundle into a
 * Properties object. It then hands that object to a TipLoader to build the model.
 */
package org.taldavik.modules.taldavik.tips;

import java.util.MissingResourceException;
import java.util.Properties;

import org.openide.util.NbBundle;
import org.valnetra.modules.startip.TipLoader;
import org.valnetra.modules.startip.TipModel;
import org.valnetra.modules.startip.TipProvider;

public class GBTips implements TipProvider {

    public static GBTips getDefault() {
        return new GBTips();
    }

    /** Creates a new instance of GBTips */
    private GBTips() {
    }

    public TipModel getTip() {

        Properties props = new Properties();

        int cnt = 0;
        try {
            // Reads tip.1, tip.2 and so on until a missing key throws MissingResourceException and
            // ends the loop. Both texts are read before either is stored, so a tip whose
            // description is missing is dropped whole.
            while(++cnt > 0) {
                String name = NbBundle.getMessage(GBTips.class, "tip." + cnt + ".name");
                String descr = NbBundle.getMessage(GBTips.class, "tip." + cnt + ".description");
                props.setProperty("tip." + cnt + ".name", name);
                props.setProperty("tip." + cnt + ".description", descr);
            }
        } catch(MissingResourceException e) {
        }

        TipLoader loader = new TipLoader();
        return loader.load(props);
    }
}
