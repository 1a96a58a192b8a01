/*
 * Represents a whole FASTA file as a source whose members are its records, which are listed
 * through its Impl. The SeqProvider cookie gives the sequences of all records in order. The
 * SeqModifier cookie refuses every change, so edits go to the record elements instead.
 */
package org.taldavik.modules.fasta.source;

import org.mellavio.modules.biocore.sequences.Identifier;
import org.mellavio.modules.biocore.sequences.SeqProvider;
import org.mellavio.modules.seqformat.source.SrcElement;
import org.biojava.bio.seq.Sequence;
import org.taldavik.ibe.seqcore.sequences.SeqModifier;
import org.openide.nodes.Node;

/**
 * The source of a FASTA file; its members are the FASTA records.
 */
public class FastaSrcElement extends SrcElement {

    private static final long serialVersionUID = 200311161205000L;

    private transient SeqModifier modifier;

    /** One sequence per record, in the order of the records. */
    private transient SeqProvider provider = new SeqProvider.ElementLevel() {
        public final Sequence[] getSequences() {
            // Each call asks the implementation again, so the list follows the current parse; a
            // record without symbols gives a null entry.
            FastaSeqElement[] elements = getAllFastaSeqElements();
            Sequence[] sequences = new Sequence[elements.length];
            for (int i = 0; i < sequences.length; i++) {
                sequences[i] = elements[i].getSequence();
            }
            return sequences;
        }
    };

    public FastaSrcElement(Impl impl) {
        super(impl);
    }

    @Override
    public <T extends Node.Cookie> T getCookie(Class<T> type) {
        if (SeqProvider.class == type) {
            return type.cast(provider);
        } else if (SeqModifier.class == type) {
            // The file as a whole is never modified; the records are.
            if (modifier == null) {
                // Built once and reused: canModify is always false and ModifySequences does
                // nothing.
                modifier = new SeqModifier() {
                    public final boolean canModify(int fmt) {
                        return false;
                    }

                    public final void ModifySequences(Transformer cmd) {
                    }
                };
            }
            return type.cast(modifier);
        }
        return super.getCookie(type);
    }

    public FastaSeqElement[] getAllFastaSeqElements() {
        return ((Impl) getSourceImpl()).getAllFastaSeqElements();
    }

    public FastaSeqElement getSeqElement(Identifier id) {
        // The lookup by identifier is left to the implementation, including what it gives when no
        // record matches.
        return ((Impl) getSourceImpl()).getSeqElement(id);
    }

    /** The implementation behind a FASTA source. */
    public interface Impl extends SrcElement.Impl {

        FastaSeqElement[] getAllFastaSeqElements();

        FastaSeqElement getSeqElement(Identifier id);
    }
}
