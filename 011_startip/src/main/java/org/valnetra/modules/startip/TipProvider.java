package org.valnetra.modules.startip;

/**
 * A Provider that implies a TipModel.
 */
public interface TipProvider {
    /**
     * Retrieves the TipModel object from a provider.
     * @return the tip model
     */
    public TipModel getTip();
}
