package org.mellavio.modules.seqformat.parser;

import org.mellavio.modules.seqformat.source.SrcCookie;
import org.mellavio.modules.seqformat.source.SrcElement;
import org.openide.util.Task;

/**
 * Parses the text of a source into its model.
 */
public interface SeqParser extends SrcCookie {

    /**
     * Requests a parse. Without {@code force} an unchanged, already parsed text is not parsed
     * again; with {@code notify} the parsing listeners of the data object are told.
     */
    Task parse(int priority, boolean force, boolean notify);

    /** The model implementation of the source; null before the first parse. */
    SrcElement.Impl getSourceImpl();

    int getStatus();

    boolean isValid();
}
