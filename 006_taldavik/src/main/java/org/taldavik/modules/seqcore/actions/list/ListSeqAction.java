/*
 * Prints the selected sequences to an output tab, each either unchanged or transformed as the
 * subclass's getOperation chooses. performSeqAction names the tab after the node or the first
 * sequence and appends a label for the operation. For each supported sequence it then derives the
 * transformed symbols, wraps them in a new sequence named by its accession and prints them with a
 * description. Subclasses supply the operation code and may override the name, icon and format;
 * the four codes are visible within this package. The tab's writer is closed once the loop ends.
 */
package org.taldavik.modules.seqcore.actions.list;

import java.io.PrintWriter;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.mellavio.modules.biocore.actions.SequenceProviderAction;
import org.mellavio.modules.biocore.sequences.RichIdentifier;
import org.mellavio.modules.biocore.sequences.RichSequenceFactory;
import org.biojava.bio.seq.DNATools;
import org.biojava.bio.seq.RNATools;
import org.biojava.bio.seq.Sequence;
import org.biojava.bio.seq.impl.SimpleSequence;
import org.biojava.bio.symbol.IllegalAlphabetException;
import org.biojava.bio.symbol.SymbolList;
import org.taldavik.ibe.taldavik.output.IOProviderex;
import org.taldavik.modules.seqcore.printing.FASTAPrinter;
import org.taldavik.modules.seqcore.printing.SeqPrinter;
import org.taldavik.modules.seqcore.printing.SeqPrinterFactory;
import org.taldavik.modules.seqcore.printing.SeqPrinterInterruptException;
import org.openide.nodes.Node;
import org.openide.util.HelpCtx;
import org.openide.util.NbBundle;
import org.openide.windows.InputOutput;

/**
 * Lists the selected sequences, or their inverse, complement or reverse
 * complement, in an output tab.
 */
public abstract class ListSeqAction extends SequenceProviderAction{
    private static final Logger logger = Logger.getLogger(org.taldavik.modules.seqcore.actions.list.ListSeqAction.class.getName());

    /**
     * Operation codes returned by getOperation; SENS keeps symbols and name as they are, while
     * INV, COMP and REVCOMP each add a label to the tab title and a prefix to every description.
     */
    static final int SENS = 0;
    static final int INV = 1;
    static final int COMP = 2;
    static final int REVCOMP = 3;

    /**
     * Returns the action's context help
     */
    public HelpCtx getHelpCtx() {
        return HelpCtx.DEFAULT_HELP;
    }

    /**
     * Returns the action's name
     */
    public String getName() {
        return NbBundle.getMessage(ListSeqAction.class, "LBL_ListSeq");
    }

    protected int mode() {
        return 7;
    }

    protected int getMinLength() {
        return 1;
    }

    /**
     * Returns the action's icon location
     */
    protected String iconResource() {
        return "org/taldavik/modules/seqcore/resources/seqoutput.gif";   // NOI18N
    }

    /**
     * Chooses the transformation performSeqAction applies; any value other than INV, COMP or
     * REVCOMP prints the symbols unchanged.
     */
    protected abstract int getOperation();

    protected void performSeqAction(Node activatedNode, final Sequence[] sequences, boolean groupOfSequences) {
        // A single sequence names the tab after the node, a group after its first sequence, so for
        // a group the array must hold at least one element.
        String winTitle = windowTitle(!groupOfSequences ? activatedNode.getName() :
                sequences[0].getName());

        int op = getOperation();
        if(op==INV) {
            winTitle += " ("+NbBundle.getMessage(ListNucleicInverseAction.class, "LBL_SeqInverse")+" "+")";
        }
        else if(op==COMP) {
            winTitle += " ("+NbBundle.getMessage(ListNucleicCompAction.class, "LBL_SeqComp")+" "+")";
        }
        else if(op==REVCOMP) {
            winTitle += " ("+NbBundle.getMessage(ListNucleicInverseAction.class, "LBL_SeqRevComp")+" "+")";
        }
        InputOutput io = IOProviderex.getDefault().getIO(winTitle, false);

        // Brings the tab to the front without taking keyboard focus.
        io.select();
        io.setFocusTaken(false);

        PrintWriter out = io.getOut();

        try {
            SeqPrinter printer = SeqPrinterFactory.MakeSimpleSeqPrinter(out);
            for (int i = 0; i < sequences.length; i++) {
                try {

                    // Sequences that isSupported rejects are skipped without leaving any line in
                    // the tab.
                    if (isSupported(sequences[i])) {
                        RichIdentifier rid = RichIdentifier.create(sequences[i]);
                        String accessionNumber = rid.getDisplayName();
                        // Transformed output gets an accession rebuilt by RichSequenceFactory from
                        // the display name, while unchanged output keeps the display name as it
                        // is.
                        if(op!=SENS) accessionNumber=RichSequenceFactory.createAccession(accessionNumber);
                        SymbolList result;
                        String description = "";
                        if(op==INV){
                            description = NbBundle.getMessage(ListNucleicInverseAction.class, "MES_invmessage") + " of ";
                            // The test compares by identity with the DNA alphabet, so any other
                            // alphabet, RNA included, goes to RNATools, and an alphabet that
                            // RNATools rejects raises IllegalAlphabetException, which is caught
                            // below. Complementing the reverse complement leaves the symbols only
                            // reversed: ACGT comes out as TGCA.
                            if(sequences[i].getAlphabet()==DNATools.getDNA())result = DNATools.complement(DNATools.reverseComplement(sequences[i]));
                            else result = RNATools.complement(RNATools.reverseComplement(sequences[i]));
                        }
                        else if(op==COMP){
                            description = NbBundle.getMessage(ListNucleicCompAction.class, "MES_cmessage") + " of ";
                            if(sequences[i].getAlphabet()==DNATools.getDNA()) result = DNATools.complement(sequences[i]);
                            else result = RNATools.complement(sequences[i]);
                        }
                        else if(op==REVCOMP){
                            description = NbBundle.getMessage(ListNucleicRevCompAction.class, "MES_rcmessage") + " of ";
                            if(sequences[i].getAlphabet()==DNATools.getDNA())result = DNATools.reverseComplement(sequences[i]);
                            else result = RNATools.reverseComplement(sequences[i]);
                        }
                        else {
                            result = sequences[i];
                        }
                        description += rid.getDescription();
                        // The result is printed as a new sequence that carries the accession as
                        // its name, so the tab shows that label rather than the source's own name.
                        SimpleSequence resultant = new SimpleSequence(result, null, accessionNumber, null);
                        // The description is set before print so that it goes out with this
                        // sequence; it is the operation prefix followed by the identifier's own
                        // description.
                        printer.setDescription(description);
                        printer.print(resultant);
                        // A FASTA printer also writes a FASTA copy after the plain listing.
                        if(printer instanceof FASTAPrinter) ((FASTAPrinter)printer).printFASTA(resultant);
                    }
                } catch (SeqPrinterInterruptException ex) {
                    // Failures are logged for the one sequence, and the loop carries on with the
                    // next.
                    logger.log(Level.INFO, "", ex);
                } catch (IllegalAlphabetException e) {
                    logger.log(Level.INFO, "", e);
                }
            }
        } finally {
            // Closing in finally releases the tab's writer even when an unchecked exception ends
            // the loop early.
            out.close();
        }
    }
}
