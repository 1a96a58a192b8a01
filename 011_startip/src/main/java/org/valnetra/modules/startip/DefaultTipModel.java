package org.valnetra.modules.startip;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

/**
 * Default tip model.
 */
public class DefaultTipModel implements TipModel {
    /**
     * The tips.
     */
    private final List<TipModel.Tip> tips = new ArrayList<TipModel.Tip>();
    
    /**
     * Creates an empty DefaultTipModel.
     */
    public DefaultTipModel() {}
    
    /**
     * Creates a DefaultTipModel with the Tips in given array.
     * @param tips the Tips to be stored in the model
     */
    public DefaultTipModel(TipModel.Tip[] tips) {
        // Arrays.asList only wraps the array; the collection constructor then copies its elements
        // into this model's own list, so later writes to the array do not change the model.
        this(Arrays.asList(tips));
    }
    
    /**
     * Creates a DefaultTipModel holding tips in given collection.
     * @param tips the collection of Tips to be stored in the model
     */
    public DefaultTipModel(Collection<TipModel.Tip> tips) {
        this.tips.addAll(tips);
    }
    
    @Override
    public TipModel.Tip getTipAt(int index) {
        return tips.get(index);
    }

    @Override
    public int getTipCount() {
        return tips.size();
    }

    @Override
    public void add(TipModel.Tip tip) {
        tips.add(tip);
    }
    
    public void remove(TipModel.Tip tip) {
        // Removes only the first equal tip; a tip not in the model is ignored.
        tips.remove(tip);
    }

    public TipModel.Tip[] getTips() {
        // Returns a new array each call, so changing it never alters the model.
        return tips.toArray(new TipModel.Tip[tips.size()]);
    }
    
    public void setTips(TipModel.Tip[] tips) {
        // Clearing first makes this a replace rather than an append.
        this.tips.clear();
        this.tips.addAll(Arrays.asList(tips));
    }
}
