package org.taldavik.modules.seqcore.printing;

import java.io.PrintWriter;

import org.openide.util.NbBundle;

/**
 * <p>Title: SeqPrinterFactory</p>
 * <p>Description: This class is designed to facilitate the creation
 * of SequencePrinter objects with the correct settings activated
 * depending on the situation.
 * </p>
 */
public class SeqPrinterFactory {

    //----- methods ---------------------------------------------------------

    /**
     * Returns a printer capable of printing open reading frames on a
     * Six frames view
     */
    public static SeqPrinter MakeORFPrinter(PrintWriter out) {
        // The cast relies on Make6FramesTranslator always building a SequencePrinter; the ORF flag
        // and description are layered on top of the six-frame settings.
        SequencePrinter orf = (SequencePrinter) Make6FramesTranslator(out);
        // Key 20 is the flag ProteinTranslationPrinter checks to turn each translated frame into
        // an ORF view.
        orf.setValue(20, true);
        // Overrides the six-frame description set by Make6FramesTranslator.
        orf.setValue(1, NbBundle.getMessage(
                SeqPrinterFactory.class, "DES_orfprinter"));
        return orf;
    }

    /**
     * Returns a six frames translation printer in CR mode.
     */
    public static SeqPrinter MakeCRPrinter(PrintWriter out) {
        SequencePrinter cr = (SequencePrinter) Make6FramesTranslator(out);
        // Key 21 is the flag ProteinTranslationPrinter checks when key 20 is not set; if both were
        // set, the ORF view would win.
        cr.setValue(21, true);
        cr.setValue(1, NbBundle.getMessage(
                SeqPrinterFactory.class, "DES_crprinter"));
        return cr;
    }

    /** Returns a standard six frames translation printer. */
    public static SeqPrinter Make6FramesTranslator(PrintWriter out) {
        SequencePrinter fft = new SequencePrinter(out);
        fft.setValue(13, true);
        fft.setValue(14, true);
        fft.setValue(15, true);
        fft.setValue(16, true);
        fft.setValue(17, true);
        fft.setValue(18, true);
        fft.setValue(19, true);
        fft.setValue(1, NbBundle.getMessage(
                SeqPrinterFactory.class, "DES_translator_6f"));
        // Every setting is made before initPrinter, so initialisation sees the final values.
        fft.initPrinter();
        return fft;
    }

    /** Returns a standard three frames translation printer. */
    public static SeqPrinter Make3FramesTranslator(PrintWriter out) {
        SequencePrinter tft = new SequencePrinter(out);
        tft.setValue(13, true);
        tft.setValue(14, true);
        // Unlike the six-frame printer, this one sets key 15 to false and leaves keys 17 and 18 at
        // their defaults.
        tft.setValue(15, false);
        tft.setValue(16, true);
        tft.setValue(19, true);
        tft.setValue(1, NbBundle.getMessage(
                SeqPrinterFactory.class, "DES_translator_3f"));
        tft.initPrinter();
        return tft;
    }

    /** Returns a standard single frame translation printer. */
    public static SeqPrinter MakeSingleFrameTranslator(PrintWriter out) {
        SequencePrinter std = new SequencePrinter(out);
        // Key 13 is false here, where the three- and six-frame printers set it true.
        std.setValue(13, false);
        std.setValue(14, true);
        std.setValue(16, true);
        std.setValue(19, true);
        std.setValue(1, NbBundle.getMessage(
                SeqPrinterFactory.class, "DES_translator_1f"));
        std.initPrinter();
        return std;
    }

    /** Returns a single line printer. */
    public static SeqPrinter MakeSummarySeqPrinter(PrintWriter out) {
        SimpleSeqPrinter single = new SimpleSeqPrinter(out);
        // Here initPrinter runs before the values are set, the reverse of the translators, so it
        // cannot see keys 23 or 19.
        single.initPrinter();
        // Key 23 makes SimpleSeqPrinter.print write only the title and summary; with key 19 false,
        // no blank line follows them.
        single.setValue(23, true);
        single.setValue(19, false);
        return single;
    }

    /** Returns a simple sequence printer. */
    public static SeqPrinter MakeSimpleSeqPrinter(PrintWriter out) {
        SimpleSeqPrinter sp = new SimpleSeqPrinter(out);
        // Plain printers keep the default settings; only initialisation is needed.
        sp.initPrinter();
        return sp;
    }

    /**
     * Returns a simple sequence printer. The parameters are used to
     * reset the printing settings on an as needed basis.
     *
     * @param title  whether or not to print the title
     * @param summary whether or not to print the summary
     * @param numbering whether or not to print the line numbering
     * @param segmented whether or not blocs of nucleotides are used
     * @param codonSpacing whether or not blocs of aminoacides are
     * inserted (costless in term of number of characters otherwise)
     */
    public static SeqPrinter MakeSimpleSeqPrinter(PrintWriter out, boolean title,
            boolean summary, boolean numbering, boolean segmented, boolean codonSpacing) {
        SimpleSeqPrinter sp = new SimpleSeqPrinter(out, title, summary, numbering,
                segmented, codonSpacing);
        sp.initPrinter();
        return sp;
    }

    /** Returns a simple restriction map printer. */
    public static SeqPrinter MakeSimpleREMapPrinter(PrintWriter out) {
        RestrictionMapPrinter rm = new RestrictionMapPrinter(out);
        // Key 0 is the printing mode, and 0 selects plain text in ProteinTranslationPrinter.
        rm.setValue(0, new Integer(0));
        rm.setValue(3, true);
        rm.setValue(19, true);
        rm.setValue(2, new Integer(2));
        rm.setValue(5, true);
        rm.setValue(1, NbBundle.getMessage(
                SeqPrinterFactory.class, "DES_AllSiteMap"));
        rm.initPrinter();
        return rm;
    }
}
