package org.mellavio.modules.biocore.actions;

/**
 * An action on DNA, RNA or protein sequences.
 */
public abstract class SeqALLAction extends SequenceProviderAction {

    @Override
    protected int getSequenceFormat() {
        // DNA, RNA and protein bits of the format mask together.
        return 0xE0000;
    }
}
