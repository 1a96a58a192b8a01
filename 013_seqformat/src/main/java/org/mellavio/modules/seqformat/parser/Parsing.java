package org.mellavio.modules.seqformat.parser;

import java.util.Collection;
import java.util.EventListener;
import java.util.EventObject;

import org.mellavio.modules.seqformat.SeqDataObject;

/**
 * Parsing notifications.
 */
public final class Parsing {

    private Parsing() {
    }

    /** Told after each notifying parse of a data object. */
    public interface Listener extends EventListener {

        void objectParsed(Event e);
    }

    /** An editor that parses its document itself. */
    public interface Parsable {

        void parseDocument(int mode, boolean force);
    }

    /** A finished parse; the source is the data object. */
    public static class Event extends EventObject {

        private static final long serialVersionUID = 1L;

        private final transient Collection<ParserMessage> messages;

        public Event(SeqDataObject source, Object request, Collection<ParserMessage> messages) {
            super(source);
            this.messages = messages;
        }

        public Collection<ParserMessage> getMessages() {
            return messages;
        }
    }
}
