/*
 * Finds dimer and hairpin structures in the selected sequences and writes them to an output tab.
 * performSeqAction names and opens the tab, prints a header, then queues the mapping on the event
 * dispatch thread. There, each supported, unambiguous sequence is paired with itself in a
 * StemGenerator at a temperature of 37 and a rounding of 50. Ambiguous sequences produce one
 * shared warning instead. Each generator reports through its own MappingPrinter, which finds the
 * tab again by title and prints the primary sequence, then every structure with free energy below
 * -2, numbered and classed, with its loop type where it is recognised.
 */
package org.taldavik.modules.seqcore.actions.oligo;

import java.io.PrintWriter;
import java.util.Iterator;
import java.util.Set;

import javax.swing.SwingUtilities;

import org.mellavio.modules.biocore.actions.SeqDNAAction;
import org.mellavio.modules.biocore.sequences.RichIdentifier;
import org.biojava.bio.seq.DNATools;
import org.biojava.bio.seq.Sequence;
import org.biojava.bio.seq.impl.SimpleSequence;
import org.biojava.bio.symbol.SymbolList;
import org.taldavik.ibe.taldavik.output.IOProviderex;
import org.taldavik.ibe.taldavik.util.NumberFormat;
import org.taldavik.modules.seqcore.printing.RepresentationPrinter;
import org.taldavik.modules.seqcore.printing.SeqPrinter;
import org.taldavik.modules.seqcore.printing.SeqPrinterFactory;
import org.taldavik.modules.seqcore.printing.SeqPrinterInterruptException;
import org.taldavik.modules.seqcore.sequences.SeqUtilities;
import org.taldavik.modules.seqcore.sequences.structure.DimerStem;
import org.taldavik.modules.seqcore.sequences.structure.SimpleStemLoop;
import org.taldavik.modules.seqcore.sequences.structure.StemGenerator;
import org.openide.ErrorManager;
import org.openide.nodes.Node;
import org.openide.util.HelpCtx;
import org.openide.util.NbBundle;
import org.openide.windows.InputOutput;

/**
 * Maps dimers, hairpins and other secondary structures of the selected
 * sequences and displays the results in an output tab.
 */
public class DimersNHairpinsAction extends SeqDNAAction {

    protected int getMinLength() {
        return 8;
    }

    protected int getMaxLength() {
        return 100;
    }

    public HelpCtx getHelpCtx() {
        return HelpCtx.DEFAULT_HELP;
    }

    public String getName() {
        return NbBundle.getMessage(DimersNHairpinsAction.class, "LBL_DimersNHairpins");
    }

    protected int mode() {
        return 7;
    }

    protected String iconResource() {
        return "org/taldavik/modules/seqcore/resources/hairpin.gif";   // NOI18N
    }

    protected void performSeqAction(Node activatedNode, final Sequence[] sequences, boolean groupOfSequences) {
        // A single sequence names the tab after the node, a group after its first sequence; the
        // same title, kept in mapperTitle, lets each MappingPrinter reopen this very tab.
        String winTitle =	windowTitle(!groupOfSequences ?
                activatedNode.getName() : sequences[0].getName());

        winTitle += " (" + NbBundle.getMessage(DimersNHairpinsAction.class, "LBL_DimersNHairpins")+ ")";

        InputOutput io = IOProviderex.getDefault().getIO(winTitle, false);
        io.select();
        io.setFocusTaken(false);
        // Copied into a final local so that the anonymous Runnable can hand it to each
        // MappingPrinter.
        final String mapperTitle = winTitle;

        PrintWriter out = io.getOut();
        // Only the header is written now, and this writer is closed before any mapping runs; the
        // listeners later fetch a writer from the tab again.
        try {
            SeqPrinter printer = SeqPrinterFactory.MakeSimpleSeqPrinter(out);
            // An interrupted header print is ignored, and the mapping is still queued.
            try {
                printer.printHeader();
            } catch (SeqPrinterInterruptException e) {
            }
        } finally {
            out.close();
        }

        // Map the structures later on the event dispatch thread
        SwingUtilities.invokeLater(new Runnable() {

            // Runs on the event dispatch thread after performSeqAction returns; degenPrinted makes
            // sure the ambiguity warning is written once, however many sequences are skipped.
            public final void run() {
                boolean degenPrinted = false;
                for (int i = 0; i < sequences.length; i++) {
                    if (isSupported(sequences[i])) {
                        // Ambiguous sequences are never mapped: with three selected sequences, two
                        // of them ambiguous, one warning appears and only the third is mapped.
                        if (SeqUtilities.isAmbiguous(sequences[i])) {
                            if (!degenPrinted) {
                                degenPrinted = true;
                                final String msg = NbBundle.getMessage(DimersNHairpinsAction.class, "MES_degenerated") + "\n";
                                PrintWriter out = io.getOut();
                                out.println(msg);
                                out.println();
                            }
                        } else {
                            // Each sequence gets its own listener and generator, and the same
                            // sequence is passed as both inputs so that it is paired with itself.
                            MappingPrinter printerThread = new MappingPrinter(mapperTitle);
                            StemGenerator sgenerator = new StemGenerator(sequences[i], sequences[i], printerThread);
                            // These fixed values go straight to mapDimerStemStructure; the
                            // structures come back through mappingDone, not as a return value.
                            double rounding = 50d;
                            double temperature = 37d;
                            sgenerator.mapDimerStemStructure(temperature, rounding);
                        }
                    }
                }
            }
        });
    }

    /**
     * Listener called once the mapping is done. Displays the primary sequence
     * and a summary of the structures found.
     */
    final class MappingPrinter implements StemGenerator.MapperListener {
        /**
         * Tab title used to find the output tab again once the mapping is done.
         */
        private String title;

        /** Creates a new instance */
        MappingPrinter(String title) {
            this.title = title;
        }

        /** Listener to the mapping done event. */
        public final void mappingDone(StemGenerator.MappingStructureEvent mapperEvent) {
            // The tab is looked up again by title, because the writer used in performSeqAction was
            // already closed.
            InputOutput io = IOProviderex.getDefault().getIO(title, false);
            io.select();
            io.setFocusTaken(false);

            PrintWriter out = io.getOut();
            try {
                SeqPrinter printer = SeqPrinterFactory.MakeSimpleSeqPrinter(out, false, true, true, false, false);

                // The cast assumes the event was fired by a StemGenerator, whose primary sequence
                // heads the output.
                StemGenerator mapper = (StemGenerator) mapperEvent.getSource();
                try {
                    // print parent sequence
                    Sequence seq = mapper.getPrimarySequence();
                    String displayName;
                    RichIdentifier rid = RichIdentifier.create(seq);
                    // The heading is the sequence's display name, a bullet separator and the dimer
                    // and hairpin label, printed over the primary sequence's symbols.
                    displayName = rid.getDisplayName() + "  \u2022  ";
                    displayName = displayName + NbBundle.getMessage(DimersNHairpinsAction.class, "NAM_dimerhairpins");
                    SimpleSequence resultant = new SimpleSequence(seq, null, displayName, null);
                    printer.print(resultant);
                } catch (SeqPrinterInterruptException e) {
                    // If the primary sequence cannot be printed, the error is reported and no
                    // structures are listed.
                    ErrorManager.getDefault().notify(e);
                    return;
                }

                // print structures
                Set structures = mapperEvent.getStructureSet();

                Iterator s = structures.iterator();
                // Structure lines go through a RepresentationPrinter on the same writer, so they
                // follow the heading in order.
                RepresentationPrinter out2 = new RepresentationPrinter(out);

                // Stays zero when no structure passes the filters below, which triggers the notice
                // at the end.
                int count = 0;

                while (s.hasNext()) {
                    DimerStem dimerhairpin = (DimerStem) s.next();
                    // A stem of length 1 is skipped before anything is counted.
                    if (dimerhairpin.length() == 1) {
                        continue;
                    }
                    int length = dimerhairpin.length();

                    int bulges = 0;
                    int mismatches = 0;
                    // Each loop position adds one bulge for a forward bulge and one for a backward
                    // bulge, so up to two, plus one mismatch if it has any.
                    for (int l = 0; l < length; l++) {
                        SimpleStemLoop loop = dimerhairpin.loopAt(l);
                        if (loop.hasForwardBulge()) {
                            bulges++;
                        }
                        if (loop.hasBackwardBulge()) {
                            bulges++;
                        }
                        if (loop.hasMismatches()) {
                            mismatches++;
                        }
                    }
                    // The mismatch count is halved by integer division, so three mismatching loops
                    // report 1 and a single one reports 0.
                    mismatches = mismatches / 2;

                    double temperature = dimerhairpin.getTemperature();
                    double salt = dimerhairpin.getSalt();
                    // Free energy uses the temperature and salt read back from the stem itself.
                    double freeEnergy = dimerhairpin.getFreeEnergy(temperature, salt);
                    // Only structures below -2 are kept: -2.5 is shown, while -2 or -1.8 is
                    // skipped.
                    if (freeEnergy >= -2) {
                        continue;
                    }

                    // Counting only after both filters keeps the printed numbering consecutive,
                    // with no gaps.
                    count++;
                    int loopLength = dimerhairpin.LoopSize();

                    String nature;
                    // A stem with no loop, no bulges and no mismatches left after halving is
                    // labelled a palindrome; anything else is labelled a dimer.
                    if (loopLength == 0 && bulges == 0 && mismatches == 0) {
                        nature = NbBundle.getMessage(DimersNHairpinsAction.class, "WRD_palindrome");
                    } else {
                        nature = NbBundle.getMessage(DimersNHairpinsAction.class, "WRD_dimer");
                    }

                    String en = NumberFormat.format(freeEnergy, 2, -1);
                    String title = count + ". " + nature;
                    String lengthStr = NbBundle.getMessage(DimersNHairpinsAction.class, "WRD_length");
                    // The length shown is one more than length(), so a stem reporting 7 is printed
                    // as length 8.
                    title += " " + lengthStr + " = " + (length + 1);
                    // Mismatch and bulge counts are appended only when they are non-zero.
                    if (mismatches != 0) {
                        String mismStr = NbBundle.getMessage(DimersNHairpinsAction.class, "WRD_mismatches");
                        title += "; " + mismStr +
                                " = " + mismatches;
                    }
                    if (bulges != 0) {
                        String bulgeStr = NbBundle.getMessage(DimersNHairpinsAction.class, "WRD_bulge");
                        title += "; " + bulgeStr +
                                " = " + bulges;
                    }

                    out2.println(title);
                    en = "   " + NbBundle.getMessage(DimersNHairpinsAction.class, "WRD_freeenergy") + " = " + en + " ";
                    en += NbBundle.getMessage(DimersNHairpinsAction.class, "WRD_kcalpermol");
                    out2.println(en);
                    out2.println("");

                    // The stem's own representation follows the title, the energy line and a blank
                    // line.
                    out2.print(dimerhairpin);
                    out2.println("");

                    // Stays null unless the loop matches one of the recognised three or four
                    // symbol patterns, and in that case a label and the hairpin drawing are added.
                    String loopinfo = null;
                    if (loopLength == 3) {
                        SymbolList loop = dimerhairpin.LoopSequence();
                        // symbolAt is one-based, so positions 1 and 3 are the ends of a
                        // three-symbol loop; GTA matches whatever its middle symbol is.
                        if (loop.symbolAt(1) == DNATools.g() &&
                                loop.symbolAt(3) == DNATools.a()) {
                            loopinfo = NbBundle.getMessage(DimersNHairpinsAction.class, "LBL_triloop");
                        }
                    } else if (loopLength == 4) {
                        SymbolList loop = dimerhairpin.LoopSequence();
                        // The first pattern needs G at 1, A or G at 3 and A at 4, with position 2
                        // free, as in GCAA. The second is tried only when the first fails: GCAT
                        // fails the first at position 4, then matches the second, which needs G at
                        // 1, A at 3 and C, G or T at 4.
                        if (loop.symbolAt(1) == DNATools.g() &&
                                (loop.symbolAt(3) == DNATools.a() ||
                                loop.symbolAt(3) == DNATools.g()) &&
                                loop.symbolAt(4) == DNATools.a()) {
                            loopinfo = NbBundle.getMessage(DimersNHairpinsAction.class, "LBL_tetraloopa");
                        } else if (loop.symbolAt(1) == DNATools.g() &&
                                loop.symbolAt(3) == DNATools.a() &&
                                (loop.symbolAt(4) == DNATools.c() ||
                                loop.symbolAt(4) == DNATools.g() ||
                                loop.symbolAt(4) == DNATools.t())) {
                            loopinfo = NbBundle.getMessage(DimersNHairpinsAction.class, "LBL_tetraloopb");
                        }
                    }

                    // Only recognised loops get the extra label and the hairpin drawing.
                    if (loopinfo != null) {
                        out2.println(loopinfo);
                        out2.println("");
                        out2.print(dimerhairpin.HairpinRepresentation());
                        out2.println("");
                    }
                }

                // When the set was empty or every structure was filtered out, a single notice
                // takes the place of the list.
                if (count == 0) {
                    out2.println(NbBundle.getMessage(DimersNHairpinsAction.class, "MES_sorrynostructure"));
                }
            } finally {
                // The finally block closes the writer on every path, including the early return
                // after a failed primary print.
                out.close();
            }
        }
    }
}
