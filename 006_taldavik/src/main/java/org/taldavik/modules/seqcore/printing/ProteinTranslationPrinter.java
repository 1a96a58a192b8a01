/*
 * Turns one sequence into the text of a single translation frame and stores it in seqText, with
 * seqLength, for the inherited line printing to lay out. For nucleic input, print trims the
 * sequence to whole codons starting at frameOffset and translates them with the universal code or
 * the CodesSettings table. It can reshape the result through Tools, then renders one residue per
 * three columns. Protein input is rendered directly according to the mode. printBlocs reads
 * seqLength and frameOffset, so print has to run first.
 */
package org.taldavik.modules.seqcore.printing;

import java.io.PrintWriter;

import org.biojava.bio.BioException;
import org.biojava.bio.seq.DNATools;
import org.biojava.bio.seq.ProteinTools;
import org.biojava.bio.seq.RNATools;
import org.biojava.bio.seq.Sequence;
import org.biojava.bio.seq.io.SymbolTokenization;
import org.biojava.bio.symbol.AlphabetManager;
import org.biojava.bio.symbol.IllegalAlphabetException;
import org.biojava.bio.symbol.IllegalSymbolException;
import org.biojava.bio.symbol.Symbol;
import org.biojava.bio.symbol.SymbolList;
import org.biojava.bio.symbol.SymbolListViews;
import org.taldavik.modules.seqcore.sequences.geneticcodes.CodesSettings;
import org.taldavik.modules.seqcore.sequences.geneticcodes.Tools;

/**
 * <p>Title: ProteinTranslationPrinter</p>
 * <p>Description: Allows the display of a protein translation of a sequence
 * seen by a SimpleSeqPrinter.
 */
class ProteinTranslationPrinter
        extends LinePrinter
        implements SeqPrinter.Impl {

    //----- Fields ----------------------------------------------------------

    /** offset of the translation frame (0-2). */
    protected int frameOffset = 0;


    //----- Constructors ----------------------------------------------------

    /**
     * Construct a protein translation printer for the first frame.
     */
    public ProteinTranslationPrinter(PrintWriter out) {
        super(out);
    }

    /**
     * Construct a protein translation printer for sequences with a predefined frame.
     *
     * @param frame - specifies a translation frame (1-3)
     */
    public ProteinTranslationPrinter(PrintWriter out, int frame) {
        // Maps the one-based frame to a zero-based offset, so frame 3 gives frameOffset 2; a frame
        // outside 1 to 3 throws IllegalArgumentException.
        this(out);
        if (frame > 0 && frame <= 3)
            frameOffset = frame - 1;
        else
            throw new IllegalArgumentException();
    }

    //----- methods ---------------------------------------------------------

    @Override
    public void initPrinter() {

    }


    @Override
    public void resetPrinter() {
        super.resetPrinter();
    }


    @Override
    protected void printBlocs(String frag)
            throws SeqPrinterInterruptException {
        // In reverse layout the bloc shift is (seqLength - frameOffset) % 3 rather than a leading
        // pad; seqLength 10 with frameOffset 0 gives a shift of 1.
        if (reversePrinting)
            print(utilities.SegmentString(frag, getBlocSize(),
                    ((seqLength - frameOffset) % 3), true));
        else {
            // shift the blocs to align them with the frame
            if (frameOffset == 1)
                print(" ");
            if (frameOffset == 2)
                print("  ");
            // The translated text starts at the frame's first codon, so the one or two spaces
            // printed above stand in for the bases skipped by frameOffset.
            print(utilities.SegmentString(frag, getBlocSize(),
                    0, false));
        }

    }


    @Override
    public void print(Sequence seq)
            throws SeqPrinterInterruptException {
        SymbolList s = seq;
        seqLength = seq.length();
        Symbol gap = AlphabetManager.getGapSymbol();
        ProteinTools.ter();
        if (seqLength == 0) // do nothing
            return;
        if (seq.getAlphabet() != ProteinTools.getAlphabet() &&
                seq.getAlphabet() != ProteinTools.getTAlphabet())
            try {
                // DNA becomes RNA because the translation calls below work on RNA codons.
                if (seq.getAlphabet() == DNATools.getDNA())
                    s = DNATools.toRNA(seq);
                int start = frameOffset + 1;

                // subList is one-based and inclusive, and end drops trailing bases that do not
                // fill a codon: length 10 with frameOffset 1 keeps bases 2 to 10, and with
                // frameOffset 2 keeps bases 3 to 8.
                int end = s.length() - (s.length() - frameOffset) % 3;
                // Fewer than three bases remain in the frame, for example length 2 with
                // frameOffset 2 gives start 3 and end 2; seqText is left as it was.
                if (end < start)
                    return;
                s = s.subList(start, end);
                SymbolList prot;
                if (CodesSettings.isCodeUniversal())
                    prot = RNATools.translate(s);
                else {
                    SymbolList codons = SymbolListViews.windowedSymbolList(s, 3);
                    prot = SymbolListViews.translate(codons, CodesSettings.getCurrentTranslationTable());
                }
                Object o;
                // Setting 20 takes precedence over setting 21, and only the ORF transform also
                // receives the trimmed RNA.
                if (utilities.isTrue(o = getValue(20)))
                    prot = Tools.createORFSymbolList(s, prot);
                else if (utilities.isTrue(o = getValue(21)))
                    prot = Tools.createCRSymbolList(prot);

                StringBuilder pseq = new StringBuilder(seqLength);
                // With setting 10 true the whole protein goes through the alternate tokenization
                // and the method returns without three-column spacing.
                if (utilities.isTrue(o = getValue(10))) {
                    try {
                        seqText = ProteinTools.getTAlphabet().getTokenization("alternate").
                                tokenizeSymbolList(prot);
                        return;
                    } catch (BioException e) {
                        SeqPrinterInterruptException spie =
                                new SeqPrinterInterruptException("alternate tokenization not found");
                        spie.initCause(e);
                        throw spie;
                    }
                } else
                    try {
                    SymbolTokenization aa = ProteinTools.getTAlphabet().getTokenization("token");
                    for (int r = 1; r < prot.length() + 1; r++) {
                        Symbol tmp = prot.symbolAt(r);
                        // Each insert lands at the end of the builder, which already holds 3 * (r
                        // - 1) characters, so protein MK becomes "M  K  ", each residue over its
                        // codon's first base.
                        int pos = 3 * (r - 1);
                        if (tmp == gap)
                            pseq.insert(pos, '.');
                        else
                            pseq.insert(pos, aa.tokenizeSymbol(tmp).charAt(0));
                        pseq.insert(pos + 1, ' ');
                        pseq.insert(pos + 2, ' ');
                    }
                } catch (BioException e) {
                    SeqPrinterInterruptException spie =
                            new SeqPrinterInterruptException("alternate tokenization not found");
                    spie.initCause(e);
                    throw spie;
                }
                seqText = pseq.toString();
            } catch (IllegalAlphabetException ex) {
                SeqPrinterInterruptException spie = new SeqPrinterInterruptException();
                spie.initCause(ex);
                throw spie;
            } catch (IllegalSymbolException ex) {
                SeqPrinterInterruptException spie = new SeqPrinterInterruptException();
                spie.initCause(ex);
                throw spie;
            }


        // plain protein printing
        else {
            // Mode 0 writes the plain one-letter string, mode 2 needs a line size divisible by 3,
            // and any other mode throws IllegalStateException.
            int m = getMode();
            if (m == 0)
                seqText = seq.seqString();
            else if (m == 2) {
                if ((getLineSize() % 3) != 0)
                    throw new IllegalStateException("line size incompatible with printing");
                                    try {
                        seqText = ProteinTools.getTAlphabet().getTokenization("alternate").
                                tokenizeSymbolList(s);
                    } catch (BioException e) {
                        SeqPrinterInterruptException spie =
                                new SeqPrinterInterruptException("alternate tokenization not found");
                        spie.initCause(e);
                        throw spie;
                    }
            } // else throw Exception
            else
                throw new IllegalStateException("undefined mode in protein printer");
        }
    }

}
