package org.mellavio.modules.seqformat.model;

/**
 * Marker of the factories that wrap model implementations into elements.
 */
public interface WrapperFactory {
}
