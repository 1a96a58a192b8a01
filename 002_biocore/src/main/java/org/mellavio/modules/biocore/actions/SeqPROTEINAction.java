package org.mellavio.modules.biocore.actions;

/**
 * An action on protein sequences.
 */
public abstract class SeqPROTEINAction extends SequenceProviderAction {

    @Override
    protected int getSequenceFormat() {
        // Only the protein bit. Nucleic sequences are rejected.
        return 0x80000;
    }
}
