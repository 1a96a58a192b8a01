/*
 * A base for nucleic-acid transformer actions that fixes the sequence format they report.
 */
package org.taldavik.modules.seqcore.actions.transformation;

import org.taldavik.ibe.seqcore.actions.SequenceModifierAction;

abstract public class SeqNucleicTransformerAction extends SequenceModifierAction {

    protected int getSequenceFormat() {
        return 393216;
    }
}
