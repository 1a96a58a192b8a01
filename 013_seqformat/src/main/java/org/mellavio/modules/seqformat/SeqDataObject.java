/*
 * Declares what the sequence format code needs from a data object: its parsed source, primary file
 * and editor, cookie lookup, parsing listeners with event firing, and the current element
 * selection.
 */
package org.mellavio.modules.seqformat;

import java.util.Collection;

import org.mellavio.modules.seqformat.parser.ParserMessage;
import org.mellavio.modules.seqformat.parser.Parsing;
import org.mellavio.modules.seqformat.source.SeqElement;
import org.mellavio.modules.seqformat.source.SrcElement;
import org.openide.filesystems.FileObject;
import org.openide.nodes.Node;
import org.openide.text.CloneableEditorSupport;

/**
 * A data object whose file is a sequence source.
 */
public interface SeqDataObject extends Node.Cookie {

    SrcElement getSource();

    FileObject getPrimaryFile();

    /**
     * ParserEnv falls back to this editor when no editor support has been reported to it.
     */
    CloneableEditorSupport getEditor();

    <T extends Node.Cookie> T getCookie(Class<T> type);

    void addParsingListener(Parsing.Listener l);

    void removeParsingListener(Parsing.Listener l);

    /** Tells the parsing listeners that {@code obj} was parsed. */
    void fireEvent(SeqDataObject obj, Object request, Collection<ParserMessage> messages);

    void fireElementSelectionChange(SeqElement el);

    SeqElement getElementSelected();
}
