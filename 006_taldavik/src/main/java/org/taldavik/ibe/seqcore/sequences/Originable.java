/*
 * Lets an object be told which index to use as its origin.
 */
package org.taldavik.ibe.seqcore.sequences;

public interface Originable {
    void setOrigin(int originIndex);
}
