package org.taldavik.modules.fasta.parser;

import org.mellavio.modules.seqformat.source.SrcElement;
import org.taldavik.modules.fasta.model.FastaWrapperFactory;
import org.taldavik.modules.fasta.source.FastaSeqElement;

/**
 * Wraps the FASTA record implementations of the model into FastaSeqElements. A singleton.
 */
public class FastaDefaultWrapper implements FastaWrapperFactory {

    private static FastaDefaultWrapper instance;

    /**
     * The instance is created on first use. synchronized makes concurrent first calls still get
     * the same one.
     */
    public static synchronized FastaDefaultWrapper getInstance() {
        if (instance == null) {
            instance = new FastaDefaultWrapper();
        }
        return instance;
    }

    /** Each call gives a new wrapper. */
    public FastaSeqElement wrapSeqElement(FastaSeqElement.Impl impl, SrcElement ses) {
        return new FastaSeqElement(impl, ses);
    }
}
