/*
 * Combines several line printers into one chained printout that is written in step, one row at a
 * time. Attach registers a printer and sets this object as its delegate, and Detach clears the
 * delegate again. printAll feeds one sequence to every attached printer. printAllLines then asks
 * each printer in turn to print its lines, stopping when no printer printed anything. The
 * constructor fills this printer's numbered values from the default SeqPrinterSettings. Only
 * printers in the list take part in printing, marking and resets.
 */
package org.taldavik.modules.seqcore.printing;

import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Iterator;

import org.biojava.bio.seq.Sequence;
import org.taldavik.modules.seqcore.printing.settings.SeqPrinterSettings;
import org.openide.ErrorManager;

/**
 * Follow up class, which synchronizes printing a few lines of different types.
 * Used when a several summary lines are desirable to be printed during a text 
 * representation printout.
 *
 * 
 */
public abstract class MultiLinePrinter extends LinePrinter {

    /**
     * Kept in attach order, which is the order the rows of each block are printed in.
     */
    private ArrayList<LinePrinter> printers;

    /**
     * Constructor.
     * @param out stream to output
     */
    public MultiLinePrinter(PrintWriter out) {
	super(out);

	printers = new ArrayList<LinePrinter>(7);

	setValue(11, true);
	setValue(12, false);  
        
        // The numbered values set below are read back through getValue by this class and its
        // printers.
        SeqPrinterSettings settings = SeqPrinterSettings.getDefault();

	setValue(6, new Integer(settings.getLineSize()));

	setValue(4, settings.isLCounter());                                     
        // When the left counter is on, key 7 starts at 6, and adjustFrontSize can raise it later.
        if (settings.isLCounter())
            setValue(7, new Integer(6));
        else
            setValue(7, new Integer(1));
	setValue(5, settings.isRCounter());
        setValue(10, settings.isAaaCode());

        int i; 
        // A ladder setting of 1 is stored as 5, and any other value is kept as it is.
        if ((i = settings.getLadder()) == 1) i = 5;

	setValue(2, new Integer(i));
    }

    /**
     * Attach new linePrinter to this object's chain.
     * @param p linePrinter to atach
     */
    protected void Attach(LinePrinter p) {
	printers.add(p);
	// The attached printer sends its output back through this object.
	p.setDelegate(this);
    }

    protected void Detach() {
	for (LinePrinter p : printers) {
	    p.setDelegate(null);
	}
	printers.clear();
    }

    /**
     * An empty list makes get(0) throw IndexOutOfBoundsException, which is reported at
     * INFORMATIONAL level and not thrown on.
     */
    protected void setFirstPrinter(int name, Object value) {
        try {
            printers.get(0).setValue(name, value);
        } catch (Exception e) {
            ErrorManager.getDefault().notify(ErrorManager.INFORMATIONAL, e);
        }
    }
    
    @Override
    public void print(String s) throws SeqPrinterInterruptException {
        // In stage 2 the text is written after the header, then the description is word-wrapped to
        // the line size. For example, with line size 10, s "AB" and description "xyz long", the
        // line "AB  •   xyz" (11 chars) is printed, and "long" goes on the next line.
        if (stage == 2) {
            printHeader();
            String descr = getDescription();
            int linesize = getLineSize();
            String[] split = descr.split(" ");
            String line = s;
            if (descr.isEmpty()) {
                println(line);
            } else {
                line += "  •  ";
                for (String str : split) {
                    if (line.length() >= linesize) {
                        println(line);
                        line = "";
                    }
                    // A word at least as long as the line size is put on a line of its own, even
                    // if that line then runs past the limit.
                    if (str.length() >= linesize) {
                        if (!line.isEmpty()) {
                            println(line);
                        }
                        line = str;
                    } else {
                        if (line.length() + str.length() > linesize) {
                            if (!line.isEmpty()) {
                                println(line);
                            }
                            line = str;
                        } else {
                            if (!line.isEmpty()) {
                                line += " ";
                            }
                            line += str;
                        }
                    }
                }
                if (!line.isEmpty()) {
                    println(line);
                }
            }
            return;
        }
        super.print(s);
    }
    
    protected void printAll(Sequence sequence) throws SeqPrinterInterruptException {
        for (SeqPrinter p : printers)
            p.print(sequence);
    }

    protected void printAllLines() throws SeqPrinterInterruptException {
	// Each call prints one row block from all the printers, and the loop ends once a call prints
	// nothing.
	while (getCounterLine())
	    ;                                     
    }

    private boolean getCounterLine() {
	boolean sign = false;
	boolean useLad = utilities.isTrue(getValue(3));                                 
	boolean part = utilities.isTrue(getValue(19));

	try {
	    for (Iterator iter = printers.iterator(); iter.hasNext();) {
		LinePrinter p = (LinePrinter) iter.next();

		// Each printer's lines go between paired marks, and the third line is printed only when
		// key 3 is true.
		p.mark(0);

                p.mark(4);
		if (p.printline()) sign = true;
                p.mark(5);

		p.mark(6);
		if (p.printline()) sign = true;
		p.mark(7);

		if (useLad) {                       
		    p.mark(8);
		    if (p.printline()) sign = true;           
		    p.mark(9);
		}

                // When key 19 is set, an empty line follows the last printer's rows so that blocks
                // are kept apart.
                if (part && !iter.hasNext()) this.println("");
                p.mark(1);
	    }
	} catch (SeqPrinterInterruptException e) {
	    ;
	}

	return sign;
    }

    protected void markAll(int stage) throws SeqPrinterInterruptException {
	for (SeqPrinter p : printers) {
	    p.mark(stage);
	}
    }

    protected void adjustFrontSize() {
	boolean b = false;
	for (LinePrinter p : printers) {
	    Object value = p.getValue(4);                                   
	    if (utilities.isTrue(value)) {
		b = true;
		break;
	    }
	}

	if (b) {
	    // The width is the number of digits in seqLength plus one. For example, a length of 12345
	    // gives 6, and key 7 is only ever raised to it, never lowered.
	    int i = String.valueOf(seqLength).length() + 1;
            Object obj = getValue(7);
            if ((obj == null) || (((Integer)obj).intValue() < i))
                setValue(7, new Integer(i));
	}
    }

    @Override
    public void resetPrinter() {
	for (LinePrinter printer : printers) {//TODO: Check all correct inits!
	    printer.resetPrinter();
	}
    }
}
