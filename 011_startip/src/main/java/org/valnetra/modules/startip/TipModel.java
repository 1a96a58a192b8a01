package org.valnetra.modules.startip;

/**
 * Tip model.
 */
public interface TipModel {
    /**
     * A tip.
     */
    public interface Tip {
        /**
         * Retrieves the name of the tip.
         * @return the name
         */
        public String getTipName();

        /**
         * Retrieves the actual tip.
         * @return the tip
         */
        public Object getTip();
    }

    /**
     * Retrieves the tip count.
     * @return the tip count
     */
    public int getTipCount();
    
    /**
     * Retrieves the tip at the specified index.
     * @param index the index
     * @return the tip
     */
    public Tip getTipAt(final int index);

    /**
     * Adds a tip.
     */
    public void add(Tip tip);
}
