package org.mellavio.modules.bistro.services;

import org.mellavio.modules.bistro.dataflow.FlowException;

/**
 * An exception thrown when a Service Name is used multiple times.
 * This is used by parsers, execution and other libs to verify conmfig
 * files
 *
 * 
 */
public class DuplicateProcessorNameException extends FlowException {

    /**
     * Carries only a message; the duplicated name should be part of it.
     */
    public DuplicateProcessorNameException(String the_message) {
        super(the_message);
    }
}
