package org.taldavik.ibe.seqcore.sequences;

import org.biojava.utils.ChangeType;
import org.biojava.utils.ChangeVetoException;
import org.openide.nodes.Node;

/**
 * This interface allows atomic modifications including rollbacks.
 * 
 *
 */
public interface AtomicModifiable {

    /**
     * Shared no-op instance; its class serves as the source class of the MODIFIED change type
     * below, and it should not be used as a real object since several methods throw
     * UnsupportedOperationException.
     */
    Object support = new AtomicModifiable() {
        @Override public final boolean isModified() {return false;}
        @Override public final void setModified(boolean b) {}

        // Reports changes as always suspended, so code that checks this before firing events does
        // nothing for this instance.
        @Override public final boolean isChangeSuspended() {return true;}
        @Override public final void suspendChanges(boolean b) {}
        // Unlike releaseWriteLock, which does nothing, acquiring any write lock on this instance
        // always throws.
        @Override public final Object writeLock() throws ChangeVetoException {throw new UnsupportedOperationException("Lock not supported.");}
        @Override public final void releaseWriteLock(Object o) throws ChangeVetoException{}
        @Override public final Object masterWriteLock() {throw new UnsupportedOperationException("Lock not supported.");}
        @Override public final void readLock() {}
        @Override public final void releaseReadLock() {}
        @Override public final boolean isWriteLocked() {throw new UnsupportedOperationException("Not supported.");}
        @Override public final void commit() {}
        @Override public final boolean isCorrupted() {return false;}
        @Override public final void setCorrupted(boolean corrupted) {}
        @Override public final <T extends Node.Cookie> T getCookie(Class<T> cookie) {throw new UnsupportedOperationException("Not supported.");}
        @Override public final void restore() {}
        @Override public final void addWriteLockable(WriteLockable lockable) {throw new UnsupportedOperationException("Not supported.");}
        @Override public final void removeWriteLockable(WriteLockable lockable) {throw new UnsupportedOperationException("Not supported.");}
    };

    /**
     * Built from the class of the support instance, so every implementation fires the same
     * MODIFIED type.
     */
    ChangeType MODIFIED = new ChangeType(
            "sequence modified",
            support.getClass(),
            "MODIFIED");
    
     /**
     * Sets modified flag on of the object.
     * 
     * @param modified the new status of the modified flag
     */
    void setModified(boolean modified);
    
    /**
     * Gets the status of the modified flag.
     * 
     * @return the status of the modified flag
     */
    boolean isModified();
    
    /**
     * Returns true if changes of this object are suspended.
     */
    boolean isChangeSuspended();

    /**
     * Suspends changes for this object.
     * 
     * @param suspend new status o changes suspension.
     */
    void suspendChanges(boolean suspend);

    /**
     * Acquires write lock of this object or throws an exception if there is another write lock.
     */
    Object writeLock() throws ChangeVetoException;

    /**
     * Acquires write lock of the top parent of this object or throws an exception if this cannot be done.
     */
    Object masterWriteLock() throws ChangeVetoException;

    /**
     * Releases the write lock.
     * @param o the master lock
     */
    void releaseWriteLock(Object o) throws ChangeVetoException;

    /**
     * Acquires read lock of this object.
     */
    void readLock();

    /**
     * Releases the read lock.
     */
    void releaseReadLock();

    /**
     * Returns whether a write lock is currently held on this object.
     */
    boolean isWriteLocked();
    
    /**
     * Add *WriteLockable* that need to be write locked when the write lock of this *AtomicModifiable* is acquired.
     * @param lockable the writeLockable being added
     */
    void addWriteLockable(WriteLockable lockable);
    
    /**
     * Remove the lockable from lockables that need to be write lock when the write lock of this *AtomicModifiable* is acquired.
     * @param lockable the writeLockable being removed
     */
    void removeWriteLockable(WriteLockable lockable);

    /**
     * Commits all chages.
     */
    void commit();

    /**
     * Gets the corrupted flag.
     * @return the corrupted flag
     */
    boolean isCorrupted();

    /**
     * Sets the corrupted flag.
     * @param corrupted new corruped flag
     */
    void setCorrupted(boolean corrupted);

     /**
     * Restores this object to the version after the last commit.
     */
    void restore();
    
    /**
     * Gets the cookie provided by this object.
     * 
     * @param cookie class of the cookie
     */
    <T extends Node.Cookie> T getCookie(Class<T> cookie);
}
