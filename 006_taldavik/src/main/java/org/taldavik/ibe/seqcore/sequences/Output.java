/*
 * Prints sequences and their protein translations to a named output tab on a background thread.
 * translation copies the caller's array and posts one task to a single-threaded RequestProcessor.
 * The task chooses a printer by frame mode, wraps each sequence as a new SimpleRichSequence
 * (reverse-complemented for mode -1) and prints it. For FASTA printers it also prints one
 * translation per requested frame.
 */
package org.taldavik.ibe.seqcore.sequences;

import java.io.PrintWriter;

import org.mellavio.modules.biocore.sequences.RichIdentifier;
import org.mellavio.modules.biocore.sequences.RichSequenceFactory;
import org.biojava.bio.seq.Sequence;
import org.biojava.bio.symbol.SymbolList;
import org.biojavax.RichObjectFactory;
import org.biojavax.bio.seq.RichSequence;
import org.biojavax.bio.seq.SimpleRichSequence;
import org.taldavik.ibe.taldavik.output.IOProviderex;
import org.taldavik.modules.seqcore.printing.FASTAPrinter;
import org.taldavik.modules.seqcore.printing.SeqPrinter;
import org.taldavik.modules.seqcore.printing.SeqPrinterFactory;
import org.taldavik.modules.seqcore.printing.SeqPrinterInterruptException;
import org.taldavik.modules.seqcore.sequences.SequenceFactory;
import org.openide.util.NbBundle;
import org.openide.util.RequestProcessor;
import org.openide.windows.InputOutput;

/**
 * Output for TaldaVik.
 * 
 *
 */
public class Output {
    private Output() {
    }
    
    /**
     * With a throughput of one, posted tasks run one after another in posting order, so two
     * translation calls never interleave their output.
     */
    private static RequestProcessor requestProcessor = new RequestProcessor("output", 1); // NOI18N
    
    /**
     * Returns at once, because the work runs later on the processor. Any exception other than
     * SeqPrinterInterruptException ends the task for all remaining sequences.
     */
    public static void translation(final Sequence[] pSeqArr,
                            final int frames,
                            final String name) {
        // Only 1, 3, 6 and -1 are meant here; with assertions off, other values are not rejected
        // and fall to single-frame printing.
        assert((frames == 1) || (frames==3) || (frames==6) || (frames==-1));
        // Copying the array keeps later changes to the caller's slots out of the queued task,
        // although the Sequence objects themselves are shared.
        final Sequence[] seqArr = new Sequence[pSeqArr.length];
        System.arraycopy(pSeqArr, 0, seqArr, 0, pSeqArr.length);
        Runnable t = new Runnable() {
            @Override
            public final void run() {
                InputOutput io = IOProviderex.getDefault().getIO(name); // NOI18N
                io.select();
                io.setFocusTaken(false);
                PrintWriter writer = io.getOut();
                try {
                    SeqPrinter translator;
                    // Cases 1 and -1 and the default all build the same single-frame translator.
                    switch (frames) {
                        case 1 : translator = SeqPrinterFactory.MakeSingleFrameTranslator(writer); break;
                        case 3 : translator = SeqPrinterFactory.Make3FramesTranslator(writer); break;
                        case 6 : translator = SeqPrinterFactory.Make6FramesTranslator(writer); break;
                        case -1: translator = SeqPrinterFactory.MakeSingleFrameTranslator(writer); break;
                        default: translator = SeqPrinterFactory.MakeSingleFrameTranslator(writer); break;
                    }
                    
                    // If the printer's description is empty, each description is just desc;
                    // otherwise base X and desc Y give "X of Y".
                    String base = translator.getDescription();
                    for (int i=0; i<seqArr.length; i++) {
                        try {
                            RichIdentifier ri = RichIdentifier.create(seqArr[i]);
                            String name = ri.getDisplayName();
                            String desc = "";
                            // In reverse-complement mode, the text from bundle key MES_rcmessage
                            // and " of " are put before the original description.
                            if (frames == -1) {
                                desc = NbBundle.getMessage(Output.class, "MES_rcmessage") + " of ";
                            }
                            desc = desc + ri.getDescription();
                            
                            SymbolList symbols;
                            if (frames != -1) {
                                symbols = seqArr[i];
                            } else {
                                symbols = RichSequenceFactory.getReverseComplement(seqArr[i]);
                            }
                            
                            // Builds a new sequence in the default namespace with the display
                            // name, an empty accession and version 0, so the printer sees the
                            // symbols without the original's annotations.
                            final SimpleRichSequence rseq = new SimpleRichSequence(RichObjectFactory.getDefaultNamespace(), name, "", 0, symbols, null); // NOI18N

                            // The translator is reused for every sequence; each description is
                            // built from the printer's own description, not the previous one.
                            translator.setDescription(base.isEmpty() ? desc : base + " of " + desc);
                            // A SeqPrinterInterruptException here or in the translations below
                            // skips only the rest of this sequence, and the loop goes on with the
                            // next one.
                            translator.print(rseq);
                            if (translator instanceof FASTAPrinter ) {
                                // Mode 3 asks for frame arguments 1, 2 and 3, and mode 6 adds -1,
                                // -2 and -3, so each frame becomes one FASTA record.
                                switch (frames) {
                                    case 1:
                                        RichSequence proteinSeq = SequenceFactory.getTranslation(rseq, 1);
                                        ((FASTAPrinter)translator).printFASTA(proteinSeq);
                                        break;
                                    case 3:
                                        proteinSeq = SequenceFactory.getTranslation(rseq, 1);
                                        ((FASTAPrinter)translator).printFASTA(proteinSeq);
                                        
                                        proteinSeq = SequenceFactory.getTranslation(rseq, 2);
                                        ((FASTAPrinter)translator).printFASTA(proteinSeq);
                                        
                                        proteinSeq = SequenceFactory.getTranslation(rseq, 3);
                                        ((FASTAPrinter)translator).printFASTA(proteinSeq);
                                        break;
                                    case 6:
                                        proteinSeq = SequenceFactory.getTranslation(rseq, 1);
                                        ((FASTAPrinter)translator).printFASTA(proteinSeq);
                                        
                                        proteinSeq = SequenceFactory.getTranslation(rseq, 2);
                                        ((FASTAPrinter)translator).printFASTA(proteinSeq);
                                        
                                        proteinSeq = SequenceFactory.getTranslation(rseq, 3);
                                        ((FASTAPrinter)translator).printFASTA(proteinSeq);
                                        
                                        proteinSeq = SequenceFactory.getTranslation(rseq, -1);
                                        ((FASTAPrinter)translator).printFASTA(proteinSeq);
                                        
                                        proteinSeq = SequenceFactory.getTranslation(rseq, -2);
                                        ((FASTAPrinter)translator).printFASTA(proteinSeq);
                                        
                                        proteinSeq = SequenceFactory.getTranslation(rseq, -3);
                                        ((FASTAPrinter)translator).printFASTA(proteinSeq);
                                        break;
                                // Mode -1 lands here, giving its reverse-complemented sequence one
                                // translation with frame argument 1.
                                default:
                                    proteinSeq = SequenceFactory.getTranslation(rseq, 1);
                                    ((FASTAPrinter)translator).printFASTA(proteinSeq);
                                    
                                }
                            }
                        } catch (SeqPrinterInterruptException e) {
                            // nothing to do 
                        }
                    }
                } finally {
                    // The writer is closed in finally, so it is closed even when printing or a
                    // translation throws.
                    writer.close();
                }
            }
        };
        requestProcessor.post(t);
    }
}
