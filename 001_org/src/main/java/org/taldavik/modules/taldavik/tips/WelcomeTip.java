/*
 * A tip model that is also its own provider, holding one welcome tip that is added when first
 * requested.
 */
package org.taldavik.modules.taldavik.tips;

import org.valnetra.modules.startip.DefaultTipModel;
import org.valnetra.modules.startip.TipModel;
import org.valnetra.modules.startip.TipProvider;

public class WelcomeTip extends DefaultTipModel  implements TipProvider {

    public static WelcomeTip getDefault() {
        return new WelcomeTip();
    }

    /**
     * Adds the welcome tip to this model on the first call.
     */
    public TipModel getTip() {
        // Once any tip exists, this returns early, so repeated calls on one instance do not add
        // the welcome tip twice.
        if (getTipCount() > 0) {
            return this;
        }

        TipModel.Tip mytip = new TipModel.Tip() {

            public final String getTipName() {
                return "gbtip0";
            }

            public final Object getTip() {
                return "Welcome to TaldaVik!";
            }
        };
        add(mytip);
        return this;
    }
}
