/*
 * Lets a transfer handler expose the DataExchangeSupport that judges drop imports.
 */
package org.taldavik.ibe.taldavik.datatransfer;

public interface ActiveComponentDrag {
    public DataExchangeSupport handleSupport();
}
