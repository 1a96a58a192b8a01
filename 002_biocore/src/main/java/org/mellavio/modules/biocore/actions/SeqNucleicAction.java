package org.mellavio.modules.biocore.actions;

/**
 * An action on DNA or RNA sequences.
 */
public abstract class SeqNucleicAction extends SequenceProviderAction {

    @Override
    protected int getSequenceFormat() {
        // The DNA and RNA bits. Protein sequences are rejected.
        return 0x60000;
    }
}
