package org.valnetra.modules.startip.plaf;

/**
 * Defines the TipOfTheDay ComponentAddon.
 */
public interface ComponentAddon {
    /**
     * Returns the name of the ComponentUI for which addon can provide
     * defaults. I.e. TipOfTheDayAddon returns <tt>TipOfTheDay</tt>.
     *
     * @return  name of TipOfTheDay UI
     */
    public String getName();

    /**
     * Called with the active addon to register this component's UI defaults.
     */
    public void initialize(LookAndFeelAddons laf);

    /**
     * Called to undo what initialize registered.
     */
    public void uninitialize(LookAndFeelAddons laf);
}
