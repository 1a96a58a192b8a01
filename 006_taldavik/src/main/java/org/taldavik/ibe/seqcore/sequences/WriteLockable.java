package org.taldavik.ibe.seqcore.sequences;

/**
 * Interface defining functionality to write-lock sequences.
 */
public interface WriteLockable {

    /**
     * Reports whether writeLockDocument has taken the lock.
     */
    public boolean isWriteLocked();

    public void writeLockDocument();

    public void writeUnlockDocument();

}
