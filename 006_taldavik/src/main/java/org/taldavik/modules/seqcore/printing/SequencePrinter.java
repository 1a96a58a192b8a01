/*
 * Lays out one sequence entry as a stack of line printers built on MultiLinePrinter. The
 * constructor seeds numbered value slots from the shared printer settings. initPrinter reads
 * numbered flags and attaches protein translation, nucleic, reverse complement and reverse frame
 * printers to match them. print writes the name line and then the sequence lines for each call.
 * Values live in numbered slots that are read and written with getValue and setValue, and some are
 * moved from this printer to the attached ones. After the first initPrinter call, later calls
 * return at once, so flags changed after that have no effect.
 */
package org.taldavik.modules.seqcore.printing;

import java.io.PrintWriter;

import org.mellavio.modules.biocore.sequences.RichIdentifier;
import org.biojava.bio.seq.Sequence;
import org.taldavik.modules.seqcore.printing.settings.SeqPrinterSettings;
import org.taldavik.modules.seqcore.sequences.SeqUtilities;

final class SequencePrinter extends MultiLinePrinter 
    implements SeqPrinter.Impl {
    
    /**
     * Set at the end of the first initPrinter call. From then on, the attached printers are never
     * rebuilt.
     */
    private boolean initialized = false;
    
    public SequencePrinter(final PrintWriter writer) {
        super(writer);
        
        setValue(0, new Integer(1));
        
        final SeqPrinterSettings ps = SeqPrinterSettings.getDefault();
        
        // Slots 8, 9 and 6 are set here only when segmentation is on. Slot 0 is set to 1 in either
        // case.
        if (ps.isSegment()) {
            setValue(8, ps.isSegment());
            
            setValue(9, new Integer(3));
            final int linesize = ps.getLineSize();
            
            // keep the line size a multiple of the codon length
            if (linesize % 3 != 0) {
                // Example: a line size of 62 becomes 62 - 2 = 60. A line size already divisible by
                // 3 leaves slot 6 untouched.
                setValue(6, new Integer(linesize - linesize % 3));
            }
        }
    }
    
    @Override
    public final void initPrinter() {
        if (!initialized) {
            
            boolean doubleStranded = false;
            boolean proteinic = false;
            boolean reverse = false;
            
            // Slots 13 to 15 must hold a Boolean or null. Null keeps the false default, and any
            // other type fails on the cast.
            Object o = getValue(13);
            if (o != null) {
                doubleStranded = ((Boolean) o).booleanValue();
            }
            o = getValue(14);
            if (o != null) {
                proteinic = ((Boolean) o).booleanValue();
            }
            o = getValue(15);
            if (o != null) {
                reverse = ((Boolean) o).booleanValue();
            }
            
            // Double-stranded mode attaches frames 3, 2 and 1 in that order. Single-stranded mode
            // attaches only frame 1.
            if (proteinic) {
                if (doubleStranded) {
                    Attach(new ProteinTranslationPrinter(getWriter(), 3));
                    Attach(new ProteinTranslationPrinter(getWriter(), 2));
                    Attach(new ProteinTranslationPrinter(getWriter(), 1));
                } else {
                    Attach(new ProteinTranslationPrinter(getWriter(), 1));
                }
            }
            
            // isTrue treats null as false, so the nucleic printers are added only when slot 16 is
            // explicitly true.
            if (utilities.isTrue((o = getValue(16)))) {
                final NucleicPrinterImpl DNAPrinter = new NucleicPrinterImpl(getWriter());
                
                boolean DNACounter = false;
                o = getValue(4);
                if (utilities.isTrue(o)) {
                    // Flags 4 and 5 move from this printer to the nucleic printer: they are set
                    // there and cleared here. The local flags remember them so the reverse
                    // complement printer can get the same ones.
                    DNAPrinter.setValue(4, true);
                    this.setValue(4, false);
                    DNACounter = true;
                }
                
                boolean RNACounter = false;
                o = getValue(5);
                if (utilities.isTrue(o)) {
                    DNAPrinter.setValue(5, true);
                    this.setValue(5, false);
                    RNACounter = true;
                }
                
                Attach(DNAPrinter);
                
                // The reverse complement printer sits inside the nucleic branch, so it needs slot
                // 16 as well as slot 17 to be true.
                if (utilities.isTrue((o = this.getValue(17)))) {
                    final ReverseComplementPrinter RevPrinter = new ReverseComplementPrinter(getWriter());
                    
                    if (utilities.isTrue(DNACounter)) {
                        RevPrinter.setValue(4, true);
                    }
                    if (utilities.isTrue(RNACounter)) {
                        RevPrinter.setValue(5, true);
                    }
                    
                    Attach(RevPrinter);
                }
                
            }
            
            // Reverse frames are attached last. Frame 1 is attached whenever reverse is on, and
            // frames 2 and 3 only when double-stranded.
            if (reverse) {
                Attach(new ReverseFramePrinter(getWriter(), 1));
                if (doubleStranded) {
                    Attach(new ReverseFramePrinter(getWriter(), 2));
                    Attach(new ReverseFramePrinter(getWriter(), 3));
                }
            }
            
            // Slot 2 is handed to the first attached printer and then cleared on this one.
            setFirstPrinter(2, getValue(2));
            this.setValue(2, null);
            
            initialized = true;
            
        }
    }
    
    @Override
    public final void print(final Sequence sequence) throws SeqPrinterInterruptException {
        resetPrinter();
        seqLength = sequence.length();
        
        
        // An empty sequence writes only the name line, the summary and a blank line. It skips
        // adjustFrontSize, printAll and marks 4 to 7.
        if (seqLength == 0) { // if the sequence is empty
            
            mark(0);
            mark(2);
            // name line
            final RichIdentifier id = RichIdentifier.create(sequence);
            print(id.getDisplayName());
            println(SeqUtilities.summary(sequence));
            mark(3);
            println(""); // line between each entry
            mark(1);
            
            return;
            
        } else {
            
            // The front size is adjusted before printAll. The name line is written between
            // printAll and printAllLines.
            adjustFrontSize(); // adjusts the side space for the current sequence
            
            printAll(sequence);
            
            mark(0);
            mark(2);
            // name line
            final RichIdentifier id = RichIdentifier.create(sequence);
            print(id.getDisplayName());
            println(SeqUtilities.summary(sequence));
            mark(3);
            mark(4);
            mark(5);
            mark(6);
            
            // print all the sequences
            printAllLines();
            
            mark(7);
            println(""); // line between each entry
            mark(1);
            
            return;
        }
    }
    
}
