/*
 * Reports melting temperatures for each selected DNA oligo in an output tab named after the node
 * or the first sequence. For every supported sequence it prints a header, the length and GC
 * percentage, and then three single-value Tm estimates, each with its own length window. It then
 * prints a table of GC-content Tm values over six salt concentrations and eight formamide
 * percentages, with each cell built by formatTmCell. All output goes through one SeqPrinter that
 * wraps the tab's writer, and that writer is closed after the last sequence.
 */
package org.taldavik.modules.seqcore.actions.oligo;

import java.io.PrintWriter;

import org.mellavio.modules.biocore.actions.SeqDNAAction;
import org.mellavio.modules.biocore.sequences.RichIdentifier;
import org.biojava.bio.seq.Sequence;
import org.biojava.bio.seq.impl.SimpleSequence;
import org.taldavik.ibe.taldavik.output.IOProviderex;
import org.taldavik.modules.seqcore.printing.SeqPrinter;
import org.taldavik.modules.seqcore.printing.SeqPrinterFactory;
import org.taldavik.modules.seqcore.printing.SeqPrinterInterruptException;
import org.taldavik.modules.seqcore.sequences.SeqUtilities;
import org.taldavik.modules.seqcore.sequences.physicalproperties.MeltingTemperature;
import org.openide.nodes.Node;
import org.openide.util.HelpCtx;
import org.openide.util.NbBundle;
import org.openide.windows.InputOutput;

public class OligoTmAction extends SeqDNAAction {
    
    /**
     * These bounds run from 8 to 100 bases; the Tm estimates below still test the actual length
     * against their own windows rather than relying on these limits.
     */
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
        return NbBundle.getMessage(OligoTmAction.class,
                "LBL_OligoTm");                //NOI18N
    }
    
    protected int mode() {
        return 7;
    }
    
    protected String iconResource() {
        return "org/taldavik/modules/seqcore/resources/tm.gif";
    }

    /**
     * Opens or selects the output tab, then prints one report per sequence in array order into the
     * same tab.
     */
    protected void performSeqAction(final Node node,
            final Sequence[] sequences, final boolean useSequenceName) {
        
        // The title reads sequences[0] only when useSequenceName is true, so in that case the
        // array must not be empty.
        String baseName = windowTitle(!useSequenceName
                ? node.getName() : sequences[0].getName());
        final String ioName = baseName + " (" +
                NbBundle.getMessage(DimersNHairpinsAction.class,
               "LBL_OligoTm") + ")";                              //NOI18N
        InputOutput io = IOProviderex.getDefault().getIO(ioName, false);
        // The tab is brought forward, but setFocusTaken(false) leaves keyboard focus where the
        // user had it.
        io.select();
        io.setFocusTaken(false);
		        
        // Every printer line goes to this writer, and the finally block closes it once the loop
        // ends, even if a report throws an unchecked exception.
        PrintWriter out = io.getOut();
        try {
            SeqPrinter printer = SeqPrinterFactory.MakeSimpleSeqPrinter(
                    out, true, true, true, false, false);

            // Unsupported entries are skipped without a message, so the tab can hold fewer reports
            // than there were sequences selected.
            for (int i = 0; i < sequences.length; i++) {
                if (!isSupported(sequences[i])) {
                    continue;
                }
                // An interrupt from the printer abandons only the current sequence's report, and
                // the loop carries on with the next one.
                try {
                    RichIdentifier rid = RichIdentifier.create(sequences[i]);
                    String label = rid.getDisplayName() + "  \u2022  "    //NOI18N
                            + NbBundle.getMessage(OligoTmAction.class,
                                "LBL_OligoTm");                            //NOI18N
                                
                    // The wrapper carries the display label as its name, and it is what the basic
                    // and salt-adjusted estimates read; the nearest-neighbour value and the table
                    // use the original sequence.
                    SimpleSequence ss = new SimpleSequence(sequences[i], null,
                            label, null);
                    printer.print(ss);
               
                    //oligo length first, %GC next
                    int len = sequences[i].length();
                    printer.println(NbBundle.getMessage(OligoTmAction.class,
                            "LBL_OligoLength")+" "+String.valueOf(len));   //NOI18N
                    // Scales the GC fraction by 1000, rounds to a whole number and divides by 10,
                    // which gives a percentage with one decimal: 0.4567 becomes 456.7, rounds to
                    // 457 and prints as 45.7%.
                    double gcPercentage = Math.rint(1000 *
                            SeqUtilities.GCContent(sequences[i])) / 10;
                    printer.println(NbBundle.getMessage(OligoTmAction.class,
                            "LBL_OligoGC")+" "
                            +String.valueOf(gcPercentage) +"%");            //NOI18N
                    
                    //Basic Tm (14<=n<=100)
                    String label1 = NbBundle.getMessage(OligoTmAction.class,
                            "LBL_TmBasic");                            //NOI18N
                    String label1v;   
                    // The basic and salt-adjusted values are computed only for 14 to 100 bases;
                    // outside that window the localized not-available text is printed instead, so
                    // every report keeps the same three lines.
                    if (len>=14 && len<=100) {     
                       double bT=MeltingTemperature.getBasicTm(ss);
                       // The raw double is concatenated without rounding, so the number of digits
                       // shown depends on what MeltingTemperature returns.
                       label1v = "" + bT + "\u00b0C";                 //NOI18N
                    } else {
                        label1v = NbBundle.getMessage(OligoTmAction.class,
                                "LBL_NA");                            //NOI18N
                    }
                    printer.println(label1 + " " + label1v);           //NOI18N

                    //Salt adjusted Tm (14<=n<=100)
                    String label2 = NbBundle.getMessage(OligoTmAction.class,
                            "LBL_TmSaltAdjusted");                     //NOI18N
                    String label2v;
                    if (len>=14 && len<=100) {
                       double sT=MeltingTemperature.getSaltAdjustedTm(
                               ss, 50.0);                              
                       label2v = "" + sT + "\u00b0C";                 //NOI18N
                    } else {
                        label2v = NbBundle.getMessage(OligoTmAction.class,
                                "LBL_NA");    //NOI18N
                    }
                    printer.println(label2 + " " + label2v);           //NOI18N

                    //Nearest neighbour method (8<=n<=50)
                    String label3 = NbBundle.getMessage(OligoTmAction.class,
                            "LBL_NNmethod");                           //NOI18N
                    String label3v;
                    // The nearest-neighbour window is narrower, at 8 to 50 bases, so a 60-mer gets
                    // both formula values above but the not-available text here.
                    if (len>=8 && len<=50) {
                       double nT = MeltingTemperature.getDNAxDNA_NNTm(
                               sequences[i], 0.25, 50.0);
                       label3v = "" + nT + "\u00b0C";                 //NOI18N
                    } else {
                        label3v = NbBundle.getMessage(OligoTmAction.class,
                                "LBL_NA");                             //NOI18N
                    }
                    printer.println(label3 + " " + label3v);           //NOI18N
                    printer.println("");                               //NOI18N

                    String border = " ----------------------------------------------------------------------- ".substring(0, 0)
                            + " ---------------------------------------------------------------------- ";         //NOI18N
                    printer.println(border);
                    
                    String headline = "| " +
                         NbBundle.getMessage(OligoTmAction.class,
                                "LBL_variousconditions");              //NOI18N
                    headline += "                                                                     ";         //NOI18N
                    // Padding the headline with spaces, cutting it at 71 characters and appending
                    // the bar keeps the right-hand border in a fixed column whatever the label
                    // length; a label too long for the row is truncated.
                    printer.println(headline.substring(0,71)+"|");
                    printer.println("|----------------------------------------------------------------------|");       //NOI18N
                    // Columns are formamide percentages and rows pair a salt concentration in mM
                    // with an xSSC figure; only the mM number is passed to formatTmCell, and the
                    // xSSC column is literal text, so changing a row's salt means editing both by
                    // hand.
                    printer.println("| [mM] |  xSSC |   0% |  10% |  20% " +
                            "|  30% |  40% |  50% |  60% |  70% |"); //NOI18N
                    printer.println("|----------------------------------------------------------------------|");       //NOI18N
                    // Each cell calls getGCContentTm again, which makes 48 calls per sequence
                    // across six rows of eight cells; the " |" after each five-character cell
                    // keeps the columns under the header.
                    printer.println("|   10 |  0.06 |" +
                            formatTmCell(sequences[i],10,0) + " |" +
                            formatTmCell(sequences[i],10,10) + " |" +
                            formatTmCell(sequences[i],10,20) + " |" +
                            formatTmCell(sequences[i],10,30) + " |" +
                            formatTmCell(sequences[i],10,40) + " |" +
                            formatTmCell(sequences[i],10,50) + " |" +
                            formatTmCell(sequences[i],10,60) + " |" +
                            formatTmCell(sequences[i],10,70) + " |");  //NOI18N
                    printer.println("|   50 |  0.3  |" +         
                            formatTmCell(sequences[i],50,0) + " |" +
                            formatTmCell(sequences[i],50,10) + " |" +
                            formatTmCell(sequences[i],50,20) + " |" +
                            formatTmCell(sequences[i],50,30) + " |" +
                            formatTmCell(sequences[i],50,40) + " |" +
                            formatTmCell(sequences[i],50,50) + " |" +
                            formatTmCell(sequences[i],50,60) + " |" +
                            formatTmCell(sequences[i],50,70) + " |");  //NOI18N
                    printer.println("|  165 |  1    |" + 
                            formatTmCell(sequences[i],165,0) + " |" +
                            formatTmCell(sequences[i],165,10) + " |" +
                            formatTmCell(sequences[i],165,20) + " |" +
                            formatTmCell(sequences[i],165,30) + " |" +
                            formatTmCell(sequences[i],165,40) + " |" +
                            formatTmCell(sequences[i],165,50) + " |" +
                            formatTmCell(sequences[i],165,60) + " |" +
                            formatTmCell(sequences[i],165,70) + " |"); //NOI18N
                    printer.println("|  330 |  2    |" + 
                            formatTmCell(sequences[i],330,0) + " |" +
                            formatTmCell(sequences[i],330,10) + " |" +
                            formatTmCell(sequences[i],330,20) + " |" +
                            formatTmCell(sequences[i],330,30) + " |" +
                            formatTmCell(sequences[i],330,40) + " |" +
                            formatTmCell(sequences[i],330,50) + " |" +
                            formatTmCell(sequences[i],330,60) + " |" +
                            formatTmCell(sequences[i],330,70) + " |"); //NOI18N
                    printer.println("|  500 |  3    |" + 
                            formatTmCell(sequences[i],500,0) + " |" +
                            formatTmCell(sequences[i],500,10) + " |" +
                            formatTmCell(sequences[i],500,20) + " |" +
                            formatTmCell(sequences[i],500,30) + " |" +
                            formatTmCell(sequences[i],500,40) + " |" +
                            formatTmCell(sequences[i],500,50) + " |" +
                            formatTmCell(sequences[i],500,60) + " |" +
                            formatTmCell(sequences[i],500,70) + " |"); //NOI18N
                    printer.println("| 1000 |  6    |" +         
                            formatTmCell(sequences[i],1000,0) + " |" +
                            formatTmCell(sequences[i],1000,10) + " |" +
                            formatTmCell(sequences[i],1000,20) + " |" +
                            formatTmCell(sequences[i],1000,30) + " |" +
                            formatTmCell(sequences[i],1000,40) + " |" +
                            formatTmCell(sequences[i],1000,50) + " |" +
                            formatTmCell(sequences[i],1000,60) + " |" +
                            formatTmCell(sequences[i],1000,70) + " |"); //NOI18N
                    
                    printer.println(border); 
                    // This legend is fixed text and is not derived from the computed values, so
                    // changing getGCContentTm does not update it.
                    printer.println("Tm = " +
                           " 81.5 + 16.6 x log[Na+K] + 0.41 x (%GC)" +
                           " - 675/N - 0.62x(%formamide)");            //NOI18N
                    printer.println("");
                                                                                                                                                                                    
                } catch (SeqPrinterInterruptException e) {
                }
            }
        } finally {
            out.close();
        }
    }
    
    // right-aligns the Tm value in a five character table cell
    private static String formatTmCell(Sequence s, int saltC, int formamide) {
        // The value is turned into text with String.valueOf and left-padded to five characters, so
        // "62.3" becomes " 62.3"; a result of five or more characters falls through the switch
        // unchanged and widens its cell, which shifts the rest of the row.
        String tm = String.valueOf(MeltingTemperature.getGCContentTm(s, saltC, formamide));  
        switch (tm.length()) {
            case 0:
                tm = "     ";                                          //NOI18N
                break;
            case 1:
                tm = "    " + tm;                                      //NOI18N
                break;
            case 2:
                tm = "   " + tm;                                       //NOI18N
                break;
            case 3:
                tm = "  " + tm;                                        //NOI18N
                break;
            case 4:
                tm = " " + tm;                                         //NOI18N
                break;
        }
        return tm; 
    }
    
}
