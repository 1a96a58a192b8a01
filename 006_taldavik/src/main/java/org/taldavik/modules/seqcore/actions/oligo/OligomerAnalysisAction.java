/*
 * Prints an analysis report for each selected DNA oligo in an output tab. Each report holds a
 * header and either a self-complementarity note or the reverse complement. It continues with
 * length, base composition, molecular weight, the extinction coefficient with the nmol and µg per
 * OD260 derived from it, and a PCR Tm, then adds warnings for GC content, a missing GC clamp and
 * low complexity. It sets up the tab and writer the same way as OligoTmAction, but uses a second
 * printer only for the reverse complement.
 */
package org.taldavik.modules.seqcore.actions.oligo;

import java.io.PrintWriter;

import org.mellavio.modules.biocore.actions.SeqDNAAction;
import org.mellavio.modules.biocore.sequences.RichIdentifier;
import org.mellavio.modules.biocore.sequences.RichSequenceFactory;
import org.biojava.bio.seq.DNATools;
import org.biojava.bio.seq.Sequence;
import org.biojava.bio.seq.impl.SimpleSequence;
import org.biojava.bio.symbol.Symbol;
import org.biojava.bio.symbol.SymbolList;
import org.taldavik.ibe.taldavik.output.IOProviderex;
import org.taldavik.modules.seqcore.printing.SeqPrinter;
import org.taldavik.modules.seqcore.printing.SeqPrinterFactory;
import org.taldavik.modules.seqcore.printing.SeqPrinterInterruptException;
import org.taldavik.modules.seqcore.sequences.SeqUtilities;
import org.taldavik.modules.seqcore.sequences.physicalproperties.Absorption;
import org.taldavik.modules.seqcore.sequences.physicalproperties.MeltingTemperature;
import org.openide.nodes.Node;
import org.openide.util.HelpCtx;
import org.openide.util.NbBundle;
import org.openide.windows.InputOutput;

public class OligomerAnalysisAction extends SeqDNAAction {
    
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
        return NbBundle.getMessage(OligomerAnalysisAction.class,
                "LBL_OligoAnalysis");                                  //NOI18N
    }
    
    protected int mode() {
        return 7;
    }
    
    protected String iconResource() {
        return "org/taldavik/modules/seqcore/resources/oligoanalysis.gif";
    }

    protected void performSeqAction(final Node node,
            final Sequence[] sequences, final boolean useSequenceName) {
        
        String baseName = windowTitle(!useSequenceName
                ? node.getName() : sequences[0].getName());
        final String ioName = baseName + " (" +
                NbBundle.getMessage(DimersNHairpinsAction.class,
                "LBL_OligoAnalysis") + ")";                        //NOI18N
        InputOutput io = IOProviderex.getDefault().getIO(ioName, false);
        io.select();
        io.setFocusTaken(false);
		        
        PrintWriter out = io.getOut();
        try {
            SeqPrinter printer = SeqPrinterFactory.MakeSimpleSeqPrinter(
                    out, true, true, true, false, false);
            // printer2 differs from printer only in the first factory flag and prints only the
            // reverse complement; both printers write to the same writer.
            SeqPrinter printer2 = SeqPrinterFactory.MakeSimpleSeqPrinter(
                    out, false, true, true, false, false);

            for (int i = 0; i < sequences.length; i++) {
                if (!isSupported(sequences[i])) {
                    continue;
                }
                try {
                    RichIdentifier rid = RichIdentifier.create(sequences[i]);
                    String label = rid.getDisplayName() + "  \u2022  "    //NOI18N
                            + NbBundle.getMessage(DimersNHairpinsAction.class,
                      "LBL_OligoAnalysis");                            //NOI18N
                                
                    // Here the label serves as both the URN and the name of the wrapper, which is
                    // used only for the header print.
                    SimpleSequence ss = new SimpleSequence(sequences[i], label,
                            label, null);
                    printer.print(ss);
               
                    //self-complementarity or reverse complement
                    if (SeqUtilities.isSelfComplementary(sequences[i])==true) {
                        printer.println(" Sequence is self-complementary");//NOI18N
                    } else {
                        String label2 = " Reverse Complement (5' to 3'):";//NOI18N
                        
                        SymbolList s = 
                                RichSequenceFactory.getReverseComplement(sequences[i]);
                        SimpleSequence rc = new SimpleSequence(s, label2,
                                label2, null);
                        printer2.print(rc);
                    }
                    
                    //length...
                    int len = sequences[i].length();
                    printer.println(" Length = " + String.valueOf(len));    //NOI18N

                    //base composition
                    double a = SeqUtilities.SymbolContent(sequences[i], DNATools.a());
                    double t = SeqUtilities.SymbolContent(sequences[i], DNATools.t());
                    double c = SeqUtilities.SymbolContent(sequences[i], DNATools.c());
                    double g = SeqUtilities.SymbolContent(sequences[i], DNATools.g());
                    double at = a + t;                          
                    double gc = c + g;                          

                    // Each value is rounded to a one-decimal percentage on its own, so the totals
                    // can disagree by 0.1: with a = t = 0.1234 each prints 12.3%, while at =
                    // 0.2468 prints 24.7% rather than 24.6%.
                    double a2 = Math.rint(a * 1000) / 10;                      
                    double t2 = Math.rint(t * 1000) / 10;                       
                    double c2 = Math.rint(c * 1000) / 10;                           
                    double g2 = Math.rint(g * 1000) / 10;                           
                    double at2 = Math.rint(at * 1000) / 10;                        
                    double gc2 = Math.rint(gc * 1000) / 10;                        
                    
                    printer.println(" Content:");                          //NOI18N

                    String contentString = "    A = " + String.valueOf(a2) + "%";  //NOI18N
                    contentString += "   T = " + String.valueOf(t2) + "%";   //NOI18N
                    printer.println(contentString);   
                    
                    contentString = "    C = " + String.valueOf(c2) + "%";
                    contentString += "   G = " + String.valueOf(g2) + "%";
                    printer.println(contentString);                        //NOI18N
                    
                    contentString = "   AT = " + String.valueOf(at2) + "%";
                    contentString += "  GC = " + String.valueOf(gc2) + "%";
                    printer.println(contentString);                        //NOI18N

                    //Molecular weight
                    double MW = SeqUtilities.getSSDNAMolecularWeight(sequences[i], false);
                    printer.println( " Molecular Weight = " + 
                            String.valueOf(MW) + " Daltons " +
                            "(no 5' phosphate, ssDNA)");                   //NOI18N
                    
                    //Abs
                    double eps=Absorption.getDNAOligoEpsilon(sequences[i]);
                    printer.println(" Extinction coefficient(260) = " +    //NOI18N
                            String.valueOf(eps) +" L/mol.cm");             //NOI18N
                    // The nmol per OD260 is 1,000,000/eps rounded to two decimals: eps = 150000
                    // gives 6.6667, times 100 gives 666.67, which rounds to 667 and prints as
                    // 6.67; an eps of zero gives Infinity in double arithmetic rather than an
                    // exception.
                    double nmoleOD=Math.rint(1000000/eps*100)/100;
                    printer.println(" nmole/OD260 = " +                    //NOI18N
                            String.valueOf(nmoleOD) + " nmol");            //NOI18N
                    // Multiplies the unrounded nmol-per-OD figure by MW and 0.001 before rounding
                    // to two decimals: eps = 150000 and MW = 6000 give 6.6667 × 6 = 40.0 µg.
                    double microgOD260=Math.rint((1000000/eps*MW*0.001)*100)/100;
                    printer.println(" \u00b5g/OD260 = " +           //NOI18N
                            String.valueOf(microgOD260) + " \u00b5g");     //NOI18N
                    
                    // Unlike the windowed estimates in OligoTmAction, this Tm is computed for
                    // every sequence that reaches this point, whatever its length.
                    double pcrTm = MeltingTemperature.getPCRTm(sequences[i]);
                    printer.println(" Tm = " +                    //NOI18N
                            String.valueOf(pcrTm) + "\u00b0C [PCR]");        //NOI18N
                    
                    //GC warning: less than 30% or higher than 70%
                    if (gc2 < 30) {
                        printer.println(" Warning: The GC content is lower than 30%");//NOI18N
                    } else if (gc2 > 70) {
                        printer.println(" Warning: The GC content is higher than 70%");//NOI18N
                    }
                    
                    //GC Clamp
                    boolean noClamp = true;
                    // BioJava positions start at 1, so symbolAt(length()) is the 3' terminal base;
                    // a zero-length sequence would make this index invalid.
                    Symbol lastBP = sequences[i].symbolAt(sequences[i].
                            length());
                    // Compares by identity against DNATools' shared symbols, so any other terminal
                    // symbol, including an ambiguity code, counts as no clamp.
                    if (lastBP == DNATools.c() || lastBP == DNATools.g()) {
                        noClamp = false;
                    }
                    if (noClamp) {
                        printer.println(" No GC Clamp: the last nucleotide is neither a G nor a C");    //NOI18N
                    }
                    
                    //Low complexity
                    if(SeqUtilities.isALowComplexityOligo(sequences[i])==true) {
                        printer.println(" This oligo contains low complexity regions " +
                                "(single nucleotide or dinucleotide repeats)");        //NOI18N
                    }
                    printer.println("");                                     //NOI18N
                 
                } catch (SeqPrinterInterruptException e) {
                }
            }
        } finally {
            // Closed in finally after the loop, which ends output for the tab even when a
            // sequence's report fails.
            out.close();
        }
    }
           
}
