/*
 * Prints the selected sequences as plain text to an output window: each sequence gets a
 * display-name line, then its residues in lines of 80 characters. Subclasses only choose the
 * format code. performSeqAction opens or reuses a named output tab and writes a timestamped
 * header. It then writes each non-empty supported sequence and closes the writer when done.
 */
package org.mellavio.modules.biocore.actions.list;

import java.io.PrintWriter;
import java.text.DateFormat;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.logging.Logger;

import org.mellavio.modules.biocore.actions.SequenceProviderAction;
import org.mellavio.modules.biocore.sequences.RichIdentifier;
import org.biojava.bio.seq.Sequence;
import org.openide.nodes.Node;
import org.openide.util.NbBundle;
import org.openide.windows.IOProvider;
import org.openide.windows.InputOutput;

/**
 * Action that shows current selection in a plain-text format
 * 
 */
public abstract class ListRawSequenceAction extends SequenceProviderAction {

    private static final Logger LOGGER = Logger.getLogger(ListRawSequenceAction.class.getName());

    @Override
    protected abstract int getSequenceFormat();

    @Override
    public String getName() {
        return NbBundle.getMessage(ListRawSequenceAction.class, "LBL_ListRawSeq");
    }

    @Override
    protected int mode() {
        return 7;
    }

    @Override
    protected int getMinLength() {
        return 1;
    }

    @Override
    protected void performSeqAction(Node node, Sequence[] seqarray, boolean comp) {
        // When comp is set, the tab is titled from the first sequence rather than the node, so
        // seqarray must then hold at least one element.
        String name = windowTitle(!comp ? node.getName() : seqarray[0].getName());
        // Passing false reuses an existing tab of the same name instead of always creating a new
        // one.
        InputOutput io = IOProvider.getDefault().getIO(name, false);
        io.select();
        io.setFocusTaken(false);
        PrintWriter pw = io.getOut();
        try {
            pw.println(Header());
            pw.println("");
            for (Sequence sequence : seqarray) {
                int slen = sequence.length();
                // Unsupported and zero-length sequences are skipped without printing anything, not
                // even the blank separator line.
                if (isSupported(sequence)) {
                    if (slen == 0) {
                        continue;
                    }
                    RichIdentifier rid = RichIdentifier.create(sequence);

                    String nname = rid.getDisplayName();
                    pw.println(nname);
                    // print the residues in lines of 80 (positions are 1-based, inclusive)
                    int step = 80;
                    for (int seqstart = 1; seqstart <= slen; seqstart += step) {
                        // For a 170-residue sequence the loop yields 1-80, 81-160 and 161-170;
                        // clipping seqend keeps subStr inside the sequence.
                        int seqend = seqstart + step - 1;
                        if (seqend > slen) {
                            seqend = slen;
                        }
                        String s = sequence.subStr(seqstart, seqend);

                        pw.println(s);
                    }

                    pw.println("");
                }
            }

        } finally {
            // Closing in finally ends the output stream even if reading a sequence throws.
            pw.close();
        }

    }

    /**
     * Builds a single header line with the current date and time in the default locale's full
     * styles.
     */
    public static String Header() {
        String head = "# MellaVio ";
        Calendar cal = new GregorianCalendar();
        DateFormat date = DateFormat.getDateInstance(DateFormat.FULL);
        DateFormat time = DateFormat.getTimeInstance(DateFormat.FULL);
        String dat = date.format(cal.getTime());
        String tim = time.format(cal.getTime());

        return head + "  -  " + dat + "   " + tim;
    }
}
