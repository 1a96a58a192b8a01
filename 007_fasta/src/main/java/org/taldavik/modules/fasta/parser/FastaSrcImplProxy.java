package org.taldavik.modules.fasta.parser;

import org.mellavio.modules.biocore.sequences.Identifier;
import org.mellavio.modules.seqformat.parser.SrcImplProxy;
import org.taldavik.modules.fasta.source.FastaSeqElement;
import org.taldavik.modules.fasta.source.FastaSrcElement;

/**
 * Stands for the FASTA source implementation of the model: calls go to the model once it is
 * parsed, else empty results are given.
 */
public class FastaSrcImplProxy extends SrcImplProxy implements FastaSrcElement.Impl {

    private static final long serialVersionUID = 200311161206000L;

    /**
     * A zero-length array has no slots to change, so one instance serves every caller.
     */
    private static final FastaSeqElement[] emptyElements = {};

    public FastaSrcImplProxy() {
    }

    public FastaSeqElement[] getAllFastaSeqElements() {
        FastaSrcElement.Impl delegate = (FastaSrcElement.Impl) safeFindModelDelegate();
        return delegate != null ? delegate.getAllFastaSeqElements() : emptyElements;
    }

    /**
     * null while no model delegate is found.
     */
    public FastaSeqElement getSeqElement(Identifier id) {
        FastaSrcElement.Impl delegate = (FastaSrcElement.Impl) safeFindModelDelegate();
        return delegate != null ? delegate.getSeqElement(id) : null;
    }

    /**
     * Always false for this proxy.
     */
    public boolean isMarked() {
        return false;
    }
}
