/*
 * Supplies the FASTA element implementations to the generic sequence model: a FastaSrcElementImpl
 * for the source and a FastaSeqElementImpl for each record.
 */
package org.taldavik.modules.fasta.model;

import org.mellavio.modules.seqformat.model.DefaultSeqModel;
import org.mellavio.modules.seqformat.model.SeqElementImpl;
import org.mellavio.modules.seqformat.model.SeqModel;
import org.mellavio.modules.seqformat.model.SrcElementImpl;
import org.mellavio.modules.seqformat.source.SrcElement;

public class DefaultFastaModel extends DefaultSeqModel {

    public DefaultFastaModel(SeqModel.Env env) {
        super(env);
    }

    /**
     * The new record is wrapped through the model's wrapper factory, which must be a
     * FastaWrapperFactory, before its parent is set to the source element.
     */
    protected SeqElementImpl createSeqElementFormat(SrcElement src_elem) {
        FastaSeqElementImpl fasta_elem = new FastaSeqElementImpl(this);
        ((FastaWrapperFactory) getWrapperFactory()).wrapSeqElement(fasta_elem, src_elem);
        fasta_elem.setParent(src_elem);
        return fasta_elem;
    }

    protected SrcElementImpl createSourceFormat() {
        return new FastaSrcElementImpl(this);
    }

}
