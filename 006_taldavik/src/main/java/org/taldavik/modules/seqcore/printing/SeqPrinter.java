package org.taldavik.modules.seqcore.printing;

import org.biojava.bio.seq.Sequence;

/**
 * Receiver for formatted sequence output; text can be sent piece by piece with print and finished
 * with println.
 */
public interface SeqPrinter {
    
    //////////////////////////////////////////////////////////////////////////////
    //  Markers
    //////////////////////////////////////////////////////////////////////////////

    /**
     * stand for the beginning of a new line ("next new line" for the first time.)
     * */
    static public int SEQ_BEGIN = 0;
    
    /**
     * stand for the end of a new line ("before new line" for the first time).
     * */
    static public int SEQ_END = 1;
    
    /**
     * The marker values 0 to 9 are distinct constants for the beginnings and ends of the header,
     * ladder, body and after-ladder sections.
     */
    static public int HEADER_BEGIN = 2;
    
    static public int HEADER_END = 3;

    static public int LADDER_BEGIN = 4;
    
    static public int LADDER_END = 5;
    
    static public int BODY_BEGIN = 6;
    
    static public int BODY_END = 7;
    
    static public int LADDER_AFTER_BEGIN = 8;
    static public int LADDER_AFTER_END = 9;
    
    /**
     * Prints a sequence in the specified format.
     * */
    public void print(Sequence seq) throws SeqPrinterInterruptException;

    /**
     * Prints a single string after the current position.
     * */
    public void print(String str) throws SeqPrinterInterruptException;

    /**
     * Prints a single string and ends the line.
     * */
    public void println(String str) throws SeqPrinterInterruptException;
    
    /**
     * the current position becomes the mark.
     * */
    public void mark(int i) throws SeqPrinterInterruptException;

    /**
     * produces the default header in specified format.
     * */
    public void printHeader() throws SeqPrinterInterruptException;
    
    /**
     * Sets the description of this printer.
     * */
    public void setDescription(String str);
    
    /**
     * Returns the description of this printer.
     */
    public String getDescription();
    
    /**
     * for internal use
     * */
    public interface LinePrinting {
    
        /**
         * Prints one line; the meaning of the returned flag is set by each implementation.
         */
        public boolean printline() throws SeqPrinterInterruptException;
        
    }

    public interface Impl {
    
         /**
          * Initialize the printer before printing.
          * */
        public void initPrinter();
        
    }

    /** Constants for the properties */
    public interface Property {
        /**
         * The indented constants under MODE and LADDER are values of that property, not property
         * codes, so they overlap the code numbers.
         */
        static public final int MODE = 0;
            static public final int MODE_SEQUENCE = 0;
            static public final int MODE_TRANSLATOR = 1;
            static public final int MODE_PROTEIN_TLT = 2;
        static public final int DESCRIPTION = 1;
        static public final int LADDER = 2;
            /**
             * This one is not final, unlike the other ladder values, so it can be reassigned.
             */
            static int LADDER_NO = 0;
            static final int LADDER_DEFAULT = 1;
            static final int LADDER_BULLETS = 2;
            static final int LADDER_NUMBERS = 3;
            static final int LADDER_DASHED1 = 4;
            static final int LADDER_DASHED2 = 5;
            static final int LADDER_DASHED3= 6;
        static public final int LADDER_AFTER = 3;
        static public final int LCOUNTER = 4;
        static public final int RCOUNTER = 5;
        static public final int LINESIZE = 6;
        static public final int FRONT_SPACE = 7;
        static public final int BLOCS = 8;
        static public final int BLOCSIZE = 9;
        static public final int TLT_CODE = 10;
        static public final int CAP_AA = 11;
        static public final int CAP_NUC = 12;
        static public final int MULTI_FRAMES = 13;
        static public final int FORWARD_FRAMES = 14;
        static public final int REVERSE_FRAMES = 15;
        static public final int NUCLEIC = 16;
        static public final int REVCOMP = 17;
        static public final int PAIRING = 18;
        static public final int LINE_AFTER = 19;
        static public final int ORFS = 20;
        static public final int CFS = 21;
        static public final int HEADER = 22;
        static public final int SUMMARY = 23;
        
        /**
         * Properties are read and written by the integer codes above.
         */
        public Object getValue(int code);
        public void setValue(int code, Object object);
    }
    
}
