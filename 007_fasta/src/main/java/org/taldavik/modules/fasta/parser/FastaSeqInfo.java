/*
 * Carries one parsed FASTA record into the document model. The parser fills it with an identifier
 * and the body symbols. Updating the matching element applies the base data first, then the
 * symbols.
 */
package org.taldavik.modules.fasta.parser;

import org.mellavio.modules.biocore.sequences.Identifier;
import org.mellavio.modules.seqformat.model.SeqModel;
import org.mellavio.modules.seqformat.parser.SeqInfo;
import org.mellavio.modules.seqformat.source.Element;
import org.mellavio.modules.seqformat.source.SrcException;
import org.taldavik.modules.fasta.model.FastaSeqElementImpl;
import org.taldavik.modules.fasta.model.FastaSymbolList;

/**
 * One parsed FASTA record: its identifier, ranges and symbols.
 */
public class FastaSeqInfo extends SeqInfo {

    private final FastaSymbolList sym;

    public FastaSeqInfo(Identifier id, FastaSymbolList sym) {
        super(id);
        this.sym = sym;
    }

    public FastaSymbolList getSymbols() {
        return sym;
    }

    @Override
    public void updateElement(SeqModel.Updater u, Element e) throws SrcException {
        // The element must give a FastaSeqElementImpl cookie for the symbols to be set after the
        // base update.
        super.updateElement(u, e);
        ((FastaSeqElementImpl) e.getCookie(FastaSeqElementImpl.class)).setSymbols(sym);
    }
}
