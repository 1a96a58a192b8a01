package org.taldavik.modules.fasta.srcgen;

import java.io.Writer;

import javax.swing.text.Document;

import org.mellavio.modules.seqformat.source.Element;
import org.mellavio.modules.seqformat.source.SrcException;
import org.mellavio.modules.seqformat.srcgen.SeqBinding;
import org.mellavio.modules.seqformat.srcgen.SrcText;
import org.taldavik.modules.fasta.model.FastaBinding;
import org.taldavik.modules.fasta.model.FastaSymbolList;
import org.taldavik.modules.fasta.source.FastaSeqElement;
import org.taldavik.modules.seqformat.srcgen.RichSeqFormatter;

/**
 * The text of one FASTA record; changes of the name or the symbols rewrite the whole record.
 */
public class FastaSeqBinding extends SeqBinding implements FastaBinding.Seq {

    public FastaSeqBinding(FastaSeqElement element, SrcText source) {
        super(element, source);
    }

    /**
     * FastaSeqElement.clone gives an in-memory copy with no source, so changing the copy leaves
     * the element untouched.
     */
    protected Element cloneElement() {
        return (Element) ((FastaSeqElement) getElement()).clone();
    }

    /**
     * Prints a copy holding the new symbols: the element itself is given them only after this
     * call.
     */
    public void changeSymbols(FastaSymbolList sym) throws SrcException {
        // With the generator off, nothing is printed and the record's text stays as it is.
        if (!source.isGeneratorEnabled()) {
            return;
        }
        FastaSeqElement copy = (FastaSeqElement) cloneElement();
        copy.setSymbols(sym);
        regenerateWhole(copy, true);
    }

    /**
     * Every write goes through a RichSeqFormatter, whatever the document or offset.
     */
    protected Writer findFormatWriter(Document document, int offset, Writer target) {
        return new RichSeqFormatter(target);
    }

    /** The name is in the header line, so the record is printed again. */
    protected void regenerateName(Element element) throws SrcException {
        regenerateWhole(element, true);
    }
}
