package org.mellavio.modules.seqformat.source;

/**
 * Thrown by a printer to stop printing.
 */
public class ElementPrinterInterruptException extends Exception {

    private static final long serialVersionUID = 1L;

    /**
     * ElementBinding.print catches this and uses the text printed before it was thrown.
     */
    public ElementPrinterInterruptException() {
    }
}
