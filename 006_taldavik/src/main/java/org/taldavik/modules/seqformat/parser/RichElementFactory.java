/*
 * An element factory that can also turn a RichSequence into parser info.
 */
package org.taldavik.modules.seqformat.parser;

import org.mellavio.modules.seqformat.parser.ElementFactory;
import org.biojavax.bio.seq.RichSequence;

public interface RichElementFactory extends ElementFactory {
  public RichSeqInfo createSeq(RichSequence s);
}
