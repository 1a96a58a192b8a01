package org.taldavik.modules.seqformat.source;

import java.io.IOException;
import java.util.logging.Logger;

import org.mellavio.modules.seqformat.model.ElementImpl;
import org.mellavio.modules.seqformat.source.Element;
import org.mellavio.modules.seqformat.source.SrcEditSupport;
import org.mellavio.modules.seqformat.source.SrcException;
import org.biojava.utils.ChangeVetoException;
import org.biojavax.bio.seq.RichSequence;
import org.taldavik.ibe.seqcore.sequences.AtomicModifiable;

/**
 * A support class for editing sequences.
 * 
 * @see SrcEditSupport
 * @see RichSequence
 */
public class SeqEditSupport {
  private static final Logger logger =
          Logger.getLogger(SeqEditSupport.class.getName());

  /**
   * Invokes an atomic operation on a sequence.
   *
   * @param seq The sequence.
   * @param run The atomic operation to call.
   *
   * @throws IOException Thrown if an exception has taken place.
   */
  public static void invokeAtomicOnSequence(RichSequence seq,
          final BioExceptionalRunnable run) throws IOException {
    try {
      // Sequences that are not AtomicModifiable run the operation directly, with no locking or
      // change suspension.
      if (!(seq instanceof AtomicModifiable)) {
        try {
          run.run();
        } catch (ChangeVetoException e) {
          throw new IOException(e);
        }

        return;
      }

      AtomicModifiable modifable = (AtomicModifiable) seq;
      Element srcEl = null;

      ElementImpl eli;
      // With no element cookie, srcEl stays null and is still passed to invokeAtomicAsUser.
      if ((eli = modifable.getCookie(ElementImpl.class)) !=
              null) {
        srcEl = eli.getElement();
      } else {
        logger.info("Atomic on sequence invoked with a null element.");
      }
      // The write lock is taken before the change state is altered and is released last in the
      // finally block.
      final Object lock = modifable.masterWriteLock();
      SrcEditSupport.ExceptionalRunnable ertmp = new SrcEditSupport.ExceptionalRunnable() {
        @Override
        public final void run() throws SrcException {
          try {
            run.run();
          } catch (ChangeVetoException e) {
            throw new SrcException(e);
          }
        }
      };

      try {
        // The modified flag is cleared and change events are suspended while the edit runs, then
        // set once afterwards, so listeners see a single change.
        modifable.setModified(false);
        modifable.suspendChanges(true);
        SrcEditSupport.invokeAtomicAsUser(srcEl, ertmp);
      } finally {
        modifable.suspendChanges(false);
        try {
          // A veto on the final modified flag is ignored so that the lock is still released.
          modifable.setModified(true);
        } catch (ChangeVetoException e) {
        }
        modifable.releaseWriteLock(lock);
      }
    } catch (IOException e) {
      // Every IOException is logged and rethrown with the original as its cause.
      IOException ioe = new IOException(e.getMessage());
      ioe.initCause(e);
      logger.severe("Exception catched by support for editing sequences");
      throw ioe;
    }
  }

  /**
   * An exceptional runnable that may throw a ChangeVetoException.
   */
  public interface BioExceptionalRunnable {
    /**
     * Run an operation.
     *
     * @throws ChangeVetoException If an exception has taken place.
     */
    public void run() throws ChangeVetoException;
  }
}
