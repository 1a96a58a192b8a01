/*
 * Represents one FASTA record, a header identifier plus a symbol list. The record is either backed
 * by a parsed source through an Impl or held in memory by the nested Memory class. Callers reach
 * the record as a sequence through the SeqProvider cookie and change its symbols through the
 * SeqModifier cookie, whose edits are queued on the modifier processor and run as an atomic user
 * edit. print turns the record back into FASTA text. Cloning makes a detached in-memory copy,
 * which the source generator prints.
 */
package org.taldavik.modules.fasta.source;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;

import org.mellavio.modules.biocore.sequences.RichIdentifier;
import org.mellavio.modules.biocore.sequences.RichSequenceFactory;
import org.mellavio.modules.biocore.sequences.SeqProvider;
import org.mellavio.modules.biocore.sequences.SeqType;
import org.mellavio.modules.seqformat.source.Element;
import org.mellavio.modules.seqformat.source.ElementPrinter;
import org.mellavio.modules.seqformat.source.ElementPrinterInterruptException;
import org.mellavio.modules.seqformat.source.SeqElement;
import org.mellavio.modules.seqformat.source.SrcEditSupport;
import org.mellavio.modules.seqformat.source.SrcElement;
import org.mellavio.modules.seqformat.source.SrcException;
import org.biojava.bio.BioException;
import org.biojava.bio.seq.Sequence;
import org.biojavax.bio.seq.RichSequence;
import org.taldavik.ibe.taldavik.dialogs.Dialogs;
import org.taldavik.ibe.seqcore.sequences.SeqModifier;
import org.taldavik.modules.fasta.model.FastaSymbolList;
import org.taldavik.modules.seqcore.editor.settings.SequenceSettings;
import org.taldavik.modules.seqformat.source.RichSeqElementPrinter;
import org.openide.nodes.Node;
import org.openide.util.NbBundle;

/**
 * One record of a FASTA source: an identifier (the header line) and its symbols.
 */
public class FastaSeqElement extends SeqElement implements Cloneable {

    static final long serialVersionUID = 200311161203000L;

    /**
     * Made on the first request for the SeqModifier cookie and reused after that; being transient,
     * it is left out of serialization.
     */
    private transient SeqModifier modifier;

    /**
     * Element-level provider that exposes exactly one sequence, this record's own.
     */
    private transient SeqProvider provider = new SeqProvider.ElementLevel() {
        // Builds a fresh sequence on each call; the array holds a null entry when the record has
        // no symbols.
        public final Sequence[] getSequences() {
            return new Sequence[] { FastaSeqElement.this.getSequence() };
        }
    };

    public FastaSeqElement() {
        // An in-memory record attached to no source.
        this(new Memory(), null);
    }

    /** A record in memory made from a sequence; a null sequence gives an empty record. */
    public FastaSeqElement(Sequence s) {
        this(new Memory(s), null);
    }

    public FastaSeqElement(Impl impl, SrcElement src) {
        super(impl, src);
    }

    public FastaSymbolList getSymbols() {
        // Delegates to the implementation, so the result is whatever the parsed model or the
        // memory copy holds at the moment.
        return ((Impl) getSeqImpl()).getSymbols();
    }

    public void setSymbols(FastaSymbolList s) throws SrcException {
        ((Impl) getSeqImpl()).setSymbols(s);
    }

    /** The record as a sequence named by its header, or null without symbols. */
    public RichSequence getSequence() {
        // Without symbols there is no sequence; otherwise a new one is built on each call from the
        // enriched identifier and the current symbols.
        FastaSymbolList sym = getSymbols();
        if (sym == null) {
            return null;
        }
        return RichSequenceFactory.createSimpleRichSequence(
                RichIdentifier.enrich(getIdentifier()), sym);
    }

    @Override
    public <T extends Node.Cookie> T getCookie(Class<T> type) {
        // Only SeqProvider and SeqModifier are answered here; every other cookie type goes to the
        // base element.
        if (SeqProvider.class == type) {
            return type.cast(provider);
        } else if (SeqModifier.class == type) {
            if (modifier == null) {
                modifier = new SeqModifier() {
                    public final boolean canModify(int fmt) {
                        // In-memory records are never modifiable.
                        if (impl == null || impl instanceof Element.Memory || getSymbols() == null) {
                            return false;
                        }
                        // The formats are a bit mask, and the record qualifies when it shares a
                        // bit with its own alphabet's format: with a record format of 0b0100, a
                        // mask of 0b0110 gives a nonzero AND and qualifies, while 0b0011 gives
                        // zero.
                        return (fmt & SeqType.getFormatFromAlphabet(getSymbols().getAlphabet())) != 0;
                    }

                    public final void ModifySequences(final Transformer cmd) {
                        // The header is kept; only the symbols are replaced.
                        final SrcEditSupport.ExceptionalRunnable task = new SrcEditSupport.ExceptionalRunnable() {
                            public final void run() throws SrcException {
                                Sequence[] to;
                                try {
                                    // The transformer gets only this record's sequence; a
                                    // BioException shows a status message and leaves the symbols
                                    // unchanged.
                                    to = cmd.Transform(new Sequence[] { getSequence() });
                                } catch (BioException e) {
                                    Dialogs.notifyStatus(NbBundle.getMessage(FastaSeqElement.class, "ERR_modifier"));
                                    return;
                                }
                                // Only the first result is used; a null or empty result leaves the
                                // record as it was.
                                if (to != null && to.length > 0 && to[0] != null) {
                                    // The new symbols are set through the element, inside the
                                    // atomic edit set up below.
                                    setSymbols(new FastaSymbolList(to[0]));
                                }
                            }
                        };
                        // The edit is queued on the modifier processor, so ModifySequences returns
                        // before the text changes; the tests wait on that processor before they
                        // read the document.
                        SeqModifier.Processor.get().post(new Runnable() {
                            public final void run() {
                                try {
                                    // An IOException from the atomic edit becomes a status message
                                    // and is not thrown on.
                                    SrcEditSupport.invokeAtomicAsUser(FastaSeqElement.this, task);
                                } catch (IOException e) {
                                    Dialogs.notifyStatus(NbBundle.getMessage(FastaSeqElement.class, "ERR_modifier"));
                                }
                            }
                        });
                    }
                };
            }
            return type.cast(modifier);
        }
        return super.getCookie(type);
    }

    @Override
    public Object clone() {
        // The copy has no source and shares the same symbol list object, since
        // Memory(FastaSeqElement) takes the list by reference.
        return new FastaSeqElement(new Memory(this), null);
    }

    /** Prints the record: '>' and the header line, then the symbols in lines of the set width. */
    @Override
    public void print(ElementPrinter p) throws ElementPrinterInterruptException {
        // The marks bracket the element, the header and the body, so the printer can record where
        // each part lies in the output.
        p.mark(this, ElementPrinter.ELEMENT_BEGIN);
        p.print(">");
        p.mark(this, ElementPrinter.HEADER_BEGIN);
        p.print(RichIdentifier.enrich(getIdentifier()).getDescriptionLine());
        p.mark(this, ElementPrinter.HEADER_END);
        p.print("\n");
        p.mark(this, ElementPrinter.BODY_BEGIN);
        FastaSymbolList sym = getSymbols();
        // A record without symbols prints an empty body, which is an empty line after the header.
        String s = sym == null ? "" : sym.seqString();
        SequenceSettings settings = SequenceSettings.getDefault();
        if (settings.isCapitalLetters()) {
            s = s.toUpperCase();
        }
        // A width of zero or less is treated as one, so the loop below always advances.
        int width = Math.max(1, settings.getLineWidth());
        // The capacity is the symbols plus about one newline per full line.
        StringBuilder body = new StringBuilder(s.length() + s.length() / width);
        // With 'TTTT' and width 3 the chunks start at 0 and 3, giving 'TTT\nT'. A newline goes
        // before every chunk but the first, and the last newline is printed after BODY_END.
        for (int i = 0; i < s.length(); i += width) {
            if (i > 0) {
                body.append('\n');
            }
            body.append(s, i, Math.min(s.length(), i + width));
        }
        p.print(body.toString());
        p.mark(this, ElementPrinter.BODY_END);
        p.print("\n");
        p.mark(this, ElementPrinter.ELEMENT_END);
    }

    /** The record as FASTA text; the ordering actions rebuild the document from it. */
    @Override
    public String toString() {
        StringWriter sw = new StringWriter();
        PrintWriter pw = new PrintWriter(sw);
        // An interrupt from the printer is swallowed, and the text printed up to that point is
        // returned.
        try {
            print(new RichSeqElementPrinter(pw));
        } catch (ElementPrinterInterruptException e) {
        }
        pw.close();
        return sw.toString();
    }

    /** The implementation behind a FASTA record. */
    public static interface Impl extends SeqElement.Impl {

        FastaSymbolList getSymbols();

        void setSymbols(FastaSymbolList s) throws SrcException;
    }

    /** A FASTA record held in memory only. */
    public static class Memory extends SeqElement.Memory implements Impl {

        static final long serialVersionUID = 200311161204000L;

        /**
         * Stays null when the record was made without a sequence.
         */
        private FastaSymbolList symbols;

        public Memory() {
        }

        public Memory(Sequence s) {
            // Both the identifier and the symbols come from the sequence; with a null sequence
            // both stay null.
            super(s == null ? null : RichIdentifier.create(s));
            symbols = s == null ? null : new FastaSymbolList(s);
        }

        public Memory(FastaSeqElement e) {
            super(e);
            symbols = e.getSymbols();
        }

        public FastaSymbolList getSymbols() {
            return symbols;
        }

        public void setSymbols(FastaSymbolList s) {
            FastaSymbolList old = symbols;
            symbols = s;
            // Listeners get a "sequence" change carrying the old and the new list.
            firePropertyChange("sequence", old, s);
        }

        /**
         * On deserialization the memory implementation is wrapped in a new element with no source.
         */
        public Object readResolve() {
            return new FastaSeqElement(this, null);
        }
    }
}
