package org.mellavio.modules.biocore.actions;

/**
 * An action on DNA sequences.
 */
public abstract class SeqDNAAction extends SequenceProviderAction {

    @Override
    protected int getSequenceFormat() {
        // Only the DNA bit, so RNA and protein sequences do not enable this action.
        return 0x20000;
    }
}
