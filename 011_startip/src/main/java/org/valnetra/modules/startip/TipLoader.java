package org.valnetra.modules.startip;

import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

/**
 * Builds a TipModel from properties named tip.N.name and tip.N.description.
 */
public class TipLoader {

    public TipLoader() {}

    /**
     * Reads tip.1, tip.2, ... until the first missing description.
     * @param props the properties holding the tips
     * @return the tip model, possibly empty
     */
    public TipModel load(Properties props) {
        List<TipModel.Tip> tips = new ArrayList<TipModel.Tip>();
        // Numbering starts at 1 and a gap ends the list: tip.1, tip.2 and tip.4 give two tips.
        for (int i = 1; ; i++) {
            String description = props.getProperty("tip." + i + ".description");
            if (description == null) {
                break;
            }
            // The name may be missing; only the description ends the list.
            tips.add(new LoadedTip(props.getProperty("tip." + i + ".name"), description));
        }
        // Empty model when tip.1.description is absent.
        return new DefaultTipModel(tips);
    }

    /**
     * The name may be null; the tip text never is.
     */
    private static final class LoadedTip implements TipModel.Tip {
        private final String name;
        private final String tip;

        LoadedTip(String name, String tip) {
            this.name = name;
            this.tip = tip;
        }

        @Override
        public String getTipName() {
            return name;
        }

        @Override
        public Object getTip() {
            return tip;
        }
    }
}
