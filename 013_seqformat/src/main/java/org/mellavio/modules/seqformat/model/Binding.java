package org.mellavio.modules.seqformat.model;

import java.util.Collection;

import org.mellavio.modules.biocore.sequences.Identifier;
import org.mellavio.modules.seqformat.source.MultiPropertyChangeEvent;
import org.mellavio.modules.seqformat.source.SrcException;

/**
 * The link of a model element to its text; a marker.
 */
public interface Binding {

    /** The binding of a sequence element. */
    interface Seq extends Binding {

        /** Writes the new name into the text. */
        void changeName(Identifier id) throws SrcException;
    }

    /** The binding of a source. */
    interface Source extends Binding {

        /**
         * Holds the source's sequence members. ObjectCollection calls its changeMembers before
         * storing the new array, so a throw leaves the members as they were.
         */
        Container getSeqElementContainer();
    }

    /** The ordered member bindings of a source. */
    interface Container {

        /** Writes added members into the text or deletes removed ones. */
        void changeMembers(MultiPropertyChangeEvent evt) throws SrcException;

        /** Replaces the member bindings without touching the text. */
        void updateChildren(Collection newMembers);
    }
}
