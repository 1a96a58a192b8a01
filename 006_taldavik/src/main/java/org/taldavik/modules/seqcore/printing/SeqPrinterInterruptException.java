package org.taldavik.modules.seqcore.printing;

/**
 * <p>Title: SeqPrinterInterruptException</p>
 * <p>Description: this exception is thrown when a printing task is interrupted or fails.
 */
public class SeqPrinterInterruptException extends Exception {
    /**
     * Fixed so serialized forms stay compatible across builds of this class.
     */
    static final long serialVersionUID = 200410141038000L;

    /**
     * Construct an exception with a null detail message
     */
    public SeqPrinterInterruptException() {
        // Used when the cause is attached afterwards through initCause or an annotation.
        super();
    }

    /**
     * Construct an exception with a specified detail message
     */
    public SeqPrinterInterruptException(String s) {
        super(s);
    }

}
