/*
 * Declares two no-argument operations, open and view, for implementers.
 */
package org.taldavik.ibe.taldavik.actions;

public interface Seeable {
    public void open();
    
    public void view();
}
