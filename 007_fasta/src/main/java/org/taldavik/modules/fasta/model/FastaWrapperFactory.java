/*
 * Adds to the generic wrapper factory one method that wraps a FASTA sequence element
 * implementation together with its source element.
 */
package org.taldavik.modules.fasta.model;

import org.mellavio.modules.seqformat.model.WrapperFactory;
import org.mellavio.modules.seqformat.source.SrcElement;
import org.taldavik.modules.fasta.source.FastaSeqElement;

public interface FastaWrapperFactory extends WrapperFactory {
    
    public FastaSeqElement wrapSeqElement(FastaSeqElement.Impl impl, SrcElement ses);
}
