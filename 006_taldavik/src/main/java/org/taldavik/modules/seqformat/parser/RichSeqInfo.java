/*
 * Parser info that carries a RichSequence. The identifier derived from the sequence goes to the
 * base SeqInfo, and on update the sequence itself is stored into the element's RichSeqElementImpl.
 */
package org.taldavik.modules.seqformat.parser;

import org.mellavio.modules.biocore.sequences.RichIdentifier;
import org.mellavio.modules.seqformat.model.SeqModel;
import org.mellavio.modules.seqformat.parser.SeqInfo;
import org.mellavio.modules.seqformat.source.Element;
import org.mellavio.modules.seqformat.source.SrcException;
import org.biojavax.bio.seq.RichSequence;
import org.taldavik.modules.seqformat.model.RichSeqElementImpl;

public class RichSeqInfo extends SeqInfo {
  private RichSequence sequence;

  public RichSeqInfo(RichSequence s) {
    super(RichIdentifier.create(s));
    sequence = s;
  }

  @Override
  public void updateElement(SeqModel.Updater update,
          Element element) throws SrcException {
    super.updateElement(update, element);
    // The base update runs first, and then the element must provide a RichSeqElementImpl cookie.
    // If getCookie returns null, the setSequence call fails with a NullPointerException.
    RichSeqElementImpl impl = (RichSeqElementImpl) element.getCookie(RichSeqElementImpl.class);
    impl.setSequence(sequence);
  }
}
