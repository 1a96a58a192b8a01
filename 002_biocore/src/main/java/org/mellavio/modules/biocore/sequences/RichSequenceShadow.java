/*
 * Makes a rich sequence serializable by writing a Form in its place and building a new shadow from
 * that Form when it is read back. Form keeps the namespace name, name, accession, version,
 * description, identifier and alphabet name as separate fields, and the rest of the sequence as
 * GenBank text. readResolve parses that text with BioJava's stream reader. It then puts the stored
 * identity on a new shadow and copies the parsed contents onto it. So the identity comes from the
 * separate fields, not from the GenBank record.
 */
package org.mellavio.modules.biocore.sequences;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InvalidObjectException;
import java.io.ObjectStreamException;
import java.io.Serializable;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;

import org.biojava.bio.BioException;
import org.biojava.bio.seq.io.SymbolTokenization;
import org.biojava.bio.symbol.AlphabetManager;
import org.biojava.bio.symbol.FiniteAlphabet;
import org.biojava.bio.symbol.SimpleSymbolList;
import org.biojava.bio.symbol.SymbolList;
import org.biojavax.Namespace;
import org.biojavax.RichObjectFactory;
import org.biojavax.SimpleNamespace;
import org.biojavax.bio.seq.RichSequence;
import org.biojavax.bio.seq.RichSequenceIterator;
import org.biojavax.bio.seq.SimpleRichSequence;
import org.biojavax.bio.seq.io.GenbankFormat;
import org.biojavax.bio.seq.io.RichSequenceBuilderFactory;
import org.biojavax.bio.seq.io.RichStreamReader;

/**
 * A rich sequence that can be serialized. It is written as a {@link Form}:
 * the identity fields, the alphabet name and the sequence in GenBank format
 * (symbols, features, notes, comments, references); reading rebuilds a new
 * shadow from them. Made by RichSequenceFactory.createRichSequenceShadow.
 */
final class RichSequenceShadow extends SimpleRichSequence implements SerializableRichSequence {

    static final long serialVersionUID = 1L;

    RichSequenceShadow(RichIdentifier id, SymbolList syms) {
        // A null name from the identifier becomes the empty string. Form relies on this when it
        // checks for an empty name before writing GenBank.
        super(id.getNamespace(), id.getName() == null ? "" : id.getName(), id.getAccession(),
                id.getVersion(), syms, 0.0);
    }

    /**
     * Serialization writes the Form instead of this object, so none of the sequence's own fields
     * are written directly. If the GenBank text cannot be built, the error shows up here as an
     * InvalidObjectException.
     */
    private Object writeReplace() throws ObjectStreamException {
        return new Form(this);
    }

    /** The serial form of a shadow. */
    private static final class Form implements Serializable {

        static final long serialVersionUID = 1L;

        private final String namespace;
        private final String name;
        private final String accession;
        private final int version;
        private final String description;
        private final String identifier;
        private final String alphabet;
        private final String genbank;

        /**
         * The identity fields are read from the live sequence before any GenBank text is built.
         * This keeps the stored name as it is, even when the text is written under another name.
         */
        Form(RichSequenceShadow seq) throws ObjectStreamException {
            namespace = seq.getNamespace().getName();
            name = seq.getName();
            accession = seq.getAccession();
            version = seq.getVersion();
            description = seq.getDescription();
            identifier = seq.getIdentifier();
            alphabet = seq.getAlphabet().getName();
            // GenBank needs a name on the LOCUS line; the real identity is kept above
            RichSequence text = seq;
            // Example: a sequence with name "" is written from a temporary sequence named
            // "untitled" that carries the same symbols and copied contents. readResolve ignores
            // that name and uses the stored empty one.
            if (name.isEmpty()) {
                text = new SimpleRichSequence(seq.getNamespace(), "untitled", "untitled", 0,
                        seq.getInternalSymbolList(), 0.0);
                RichSequenceFactory.copyContents(seq, text);
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            try {
                // The GenBank text is written to memory. The IOException is wrapped because
                // writeReplace may only throw ObjectStreamException.
                RichSequence.IOTools.writeGenbank(out, text, seq.getNamespace());
            } catch (IOException ex) {
                throw (InvalidObjectException) new InvalidObjectException(
                        "Cannot write the sequence as GenBank").initCause(ex);
            }
            // The text is decoded as UTF-8 here. Reading it back goes through a StringReader, so
            // no charset is needed on that side.
            genbank = new String(out.toByteArray(), StandardCharsets.UTF_8);
        }

        private Object readResolve() throws ObjectStreamException {
            try {
                // The namespace is got from RichObjectFactory by its stored name, not rebuilt from
                // scratch.
                Namespace ns = (Namespace) RichObjectFactory.getObject(
                        SimpleNamespace.class, new Object[]{namespace});
                // The parser needs the "token" tokenization of the stored alphabet. An alphabet
                // that is not finite makes this cast fail with a RuntimeException, which the catch
                // below turns into InvalidObjectException.
                SymbolTokenization tok = ((FiniteAlphabet) AlphabetManager.alphabetForName(alphabet))
                        .getTokenization("token");
                RichSequenceIterator it = new RichStreamReader(
                        new BufferedReader(new StringReader(genbank)), new GenbankFormat(), tok,
                        RichSequenceBuilderFactory.FACTORY, ns);
                // Only the first record is read, since the text holds the single sequence that
                // Form wrote.
                RichSequence parsed = it.nextRichSequence();
                RichIdentifier id = RichIdentifier.create(ns, name, accession, version);
                id.setDescription(description);
                id.setIdentifier(identifier);
                // The identity comes from the stored fields and the symbols from the parsed
                // sequence. They are copied into a new SimpleSymbolList before the shadow is
                // built.
                RichSequenceShadow shadow = new RichSequenceShadow(id, new SimpleSymbolList(parsed));
                shadow.setDescription(description);
                shadow.setIdentifier(identifier);
                // The contents are copied after the identity is set, so the new shadow keeps the
                // stored name, description and identifier.
                RichSequenceFactory.copyContents(parsed, shadow);
                return shadow;
            } catch (BioException | RuntimeException ex) {
                // BioException and any runtime error are both reported as InvalidObjectException,
                // with the original kept as the cause.
                throw (InvalidObjectException) new InvalidObjectException(
                        "Cannot read the sequence back from GenBank").initCause(ex);
            }
        }
    }
}
