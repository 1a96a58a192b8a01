/*
 * Sets the circular flag of a RichSequence as one edit run through SeqEditSupport's atomic
 * wrapper. If that edit fails, the error is logged at INFO under a localized message and rethrown
 * as an unchecked exception.
 */
package org.taldavik.modules.seqformat.nodes;

import java.io.IOException;
import java.util.logging.Level;

import org.biojava.utils.ChangeVetoException;
import org.biojavax.bio.seq.RichSequence;
import org.taldavik.modules.seqformat.source.SeqEditSupport;
import org.openide.util.NbBundle;

final class CircularSetter  implements Runnable {
  final RichSequence sequence;
  final Boolean circular;

  // The owner is the object that created this task; it is not used here.
  CircularSetter(Object owner, RichSequence sequence, Boolean circular) {
    this.sequence = sequence;
    this.circular = circular;
  }

  @Override
  public final void run() {
    try {
      SeqEditSupport.invokeAtomicOnSequence(sequence,
              new SeqEditSupport.BioExceptionalRunnable() {
              private CircularSetter setter = CircularSetter.this;

            @Override
            public final void run() throws ChangeVetoException {
              // The Boolean is unboxed here, so a null circular value fails with a
              // NullPointerException inside the edit.
              this.setter.sequence.setCircular(setter.circular.booleanValue());
            }
          });
    } catch (IOException e) {
      String mess = e.getLocalizedMessage();
      // When the cause has no text, the localized prefix is used alone. Otherwise the cause's text
      // is appended after ": ", giving "prefix: detail".
      if ((mess == null) || (mess.length() == 0)) {
        mess = NbBundle.getMessage(RichSeqElementNode.class, "MES_cannotchangeseq");
      } else {
        mess = NbBundle.getMessage(RichSeqElementNode.class, "MES_cannotchangeseq") + ": " + mess;
      }
      RichSeqElementNode.logger.log(Level.INFO, mess, e);
      // Runnable.run cannot throw checked exceptions, so the IOException is wrapped in an
      // IllegalStateException and reaches whoever runs this task.
      throw new IllegalStateException(mess, e);
    }
  }
}
