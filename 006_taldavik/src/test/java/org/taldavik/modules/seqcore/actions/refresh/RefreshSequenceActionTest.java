/*
 * Runs the refresh action on a node that holds EditedSequence, a test double that starts flagged
 * as corrupted and records in plain flags the calls made on it. The test waits until the flags
 * settle. It then checks that the features were ordered, the sequence was marked modified, the
 * corruption flag was cleared, and both the write lock and the change suspension were released.
 */
package org.taldavik.modules.seqcore.actions.refresh;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.biojava.bio.seq.DNATools;
import org.biojava.utils.ChangeVetoException;
import org.biojavax.RichObjectFactory;
import org.biojavax.bio.seq.SimpleRichSequence;
import org.junit.Test;
import org.openide.nodes.Node;
import org.taldavik.ibe.seqcore.sequences.AtomicModifiable;
import org.taldavik.ibe.seqcore.sequences.Orderable;
import org.taldavik.ibe.seqcore.sequences.SeqNodes;
import org.taldavik.ibe.seqcore.sequences.WriteLockable;

public class RefreshSequenceActionTest {

    /** An editable sequence of a file, flagged corrupted, that records the refresh. */
    static final class EditedSequence extends SimpleRichSequence implements AtomicModifiable, Orderable {
        /**
         * The flags are volatile so that the polling test thread sees writes made on any other
         * thread.
         */
        volatile boolean modified, corrupted = true, ordered, suspended, locked;

        EditedSequence() throws Exception {
            // Builds an 8-nt DNA sequence named s, version 1, in the default namespace, with no
            // features given.
            super(RichObjectFactory.getDefaultNamespace(), "s", "s", 1, DNATools.createDNA("acgtacgt"), null);
        }

        public void orderFeatures() {
            ordered = true;
        }

        public void setModified(boolean modified) {
            this.modified = modified;
        }

        public boolean isModified() {
            return modified;
        }

        public boolean isChangeSuspended() {
            return suspended;
        }

        public void suspendChanges(boolean suspend) {
            suspended = suspend;
        }

        /**
         * The lock token is the sequence itself. releaseWriteLock ignores the token and only
         * clears the flag, and masterWriteLock takes this same lock.
         */
        public Object writeLock() {
            locked = true;
            return this;
        }

        public Object masterWriteLock() {
            return writeLock();
        }

        public void releaseWriteLock(Object o) throws ChangeVetoException {
            locked = false;
        }

        public void readLock() {
        }

        public void releaseReadLock() {
        }

        public boolean isWriteLocked() {
            return locked;
        }

        public void addWriteLockable(WriteLockable lockable) {
        }

        public void removeWriteLockable(WriteLockable lockable) {
        }

        public void commit() {
        }

        public boolean isCorrupted() {
            return corrupted;
        }

        public void setCorrupted(boolean corrupted) {
            this.corrupted = corrupted;
        }

        public void restore() {
        }

        public <T extends Node.Cookie> T getCookie(Class<T> cookie) {
            return null;
        }
    }

    @Test
    public void refreshOrdersFeaturesMarksModifiedAndClearsCorruption() throws Exception {
        EditedSequence seq = new EditedSequence();
        assertTrue(SeqNodes.perform(RefreshSequenceAction.class, SeqNodes.node("file", seq)));
        // Polls at most 50 times, 100 ms apart (5 s in total), and stops early once corruption is
        // cleared and the lock is released. Without this wait, the checks below could run before
        // work that finishes after perform returns.
        for (int i = 0; i < 50 && (seq.corrupted || seq.locked); i++) {
            Thread.sleep(100);
        }
        assertTrue(seq.ordered);
        assertTrue(seq.modified);
        assertFalse(seq.corrupted);
        assertFalse(seq.locked || seq.suspended);
    }
}
