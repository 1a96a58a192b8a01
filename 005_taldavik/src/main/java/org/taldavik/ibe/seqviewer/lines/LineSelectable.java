/*
 * Marker interface with no members; implementing it adds no methods.
 */
package org.taldavik.ibe.seqviewer.lines;

public interface LineSelectable {
}
