package org.mellavio.modules.seqformat.source;

/**
 * Names of the element properties; also the bundle anchor of the element property labels.
 */
public interface ElementProperties {

    String PROP_STATUS = "status";
    String PROP_SEQELEMENT = "seqelement";
    /**
     * SeqElement.Memory.setIdentifier fires this name with the old and the new identifier.
     */
    String PROP_SEQNAME = "seqname";
    String PROP_VALID = "valid";
}
