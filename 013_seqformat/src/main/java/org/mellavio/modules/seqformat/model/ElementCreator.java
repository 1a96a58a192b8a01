package org.mellavio.modules.seqformat.model;

import org.mellavio.modules.seqformat.source.SrcElement;

/**
 * Creates new bound sequence elements of a source.
 */
public interface ElementCreator {

    /**
     * DefaultSeqModel binds the result before returning it.
     */
    ElementImpl createSeqElement(SrcElement parent);
}
