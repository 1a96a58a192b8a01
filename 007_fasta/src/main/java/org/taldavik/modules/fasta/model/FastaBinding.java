package org.taldavik.modules.fasta.model;

import org.mellavio.modules.seqformat.model.Binding;
import org.mellavio.modules.seqformat.source.SrcException;

/** Interface of the binding objects of the FASTA format extension.
 */
public interface FastaBinding extends Binding {

    /** Interface of the binding of the FASTA sequence elements (records).
     */
    public interface Seq extends Binding.Seq {

        /** Setter for the symbols.
         * @param sym the new symbols
         * @exception SrcException when the symbols cannot be changed
         */
        public void changeSymbols(FastaSymbolList sym) throws SrcException;
    }
}
