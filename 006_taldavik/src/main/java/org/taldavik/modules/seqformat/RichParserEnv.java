/*
 * Parser environment that keeps ParserEnv's behaviour but makes its two binding factories return
 * the rich source and sequence binding types. It stays abstract, so a concrete subclass must still
 * supply the rest.
 */
package org.taldavik.modules.seqformat;

import org.mellavio.modules.seqformat.ParserEnv;
import org.mellavio.modules.seqformat.SeqDataObject;
import org.mellavio.modules.seqformat.model.Binding;
import org.mellavio.modules.seqformat.source.SeqElement;
import org.mellavio.modules.seqformat.source.SrcElement;
import org.mellavio.modules.seqformat.srcgen.SrcText;
import org.taldavik.modules.seqformat.source.RichSeqElement;
import org.taldavik.modules.seqformat.srcgen.RichSeqBinding;
import org.taldavik.modules.seqformat.srcgen.RichSrcBinding;

public abstract class RichParserEnv extends ParserEnv {

  public RichParserEnv(SeqDataObject dataObject) {
    super(dataObject);
  }

  /**
   * Creates source binding.
   */
  protected Binding.Source createSrcBindingFormat(SrcElement srcElement,
      SrcText format)
  {
    return new RichSrcBinding(srcElement, format);
  }

  /**
   * Creates seq binding.
   */
  protected Binding.Seq createSeqBindingFormat(SeqElement seqElement,
      SrcText format)
  {
    // The cast requires every sequence element passed here to be a RichSeqElement; any other
    // SeqElement throws ClassCastException.
    return new RichSeqBinding((RichSeqElement) seqElement, format);
  }
}
