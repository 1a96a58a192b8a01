package org.taldavik.modules.fasta.model;

import java.io.Serializable;
import java.util.NoSuchElementException;

import org.biojava.bio.seq.io.SeqIOAdapter;
import org.biojava.bio.seq.io.StreamParser;
import org.biojava.bio.seq.io.SymbolTokenization;
import org.biojava.bio.symbol.AbstractSymbolList;
import org.biojava.bio.symbol.Alphabet;
import org.biojava.bio.symbol.AlphabetManager;
import org.biojava.bio.symbol.FiniteAlphabet;
import org.biojava.bio.symbol.IllegalSymbolException;
import org.biojava.bio.symbol.Symbol;
import org.biojava.bio.symbol.SymbolList;

/**
 * Symbol list holding its symbols in an array sized up front; positions are 1-based as in
 * SymbolList, stored 0-based.
 */
public class FastaSymbolList extends AbstractSymbolList implements Serializable {

    /**
     * Copies every symbol of another list, shifting from its 1-based positions into the 0-based
     * array.
     */
    public FastaSymbolList(SymbolList symList) {
        alphabet = symList.getAlphabet() ;
        symbols = new Symbol[symList.length()] ;
        for (int i=0; i<symList.length(); i++)
            symbols[i] = symList.symbolAt(i+1) ;
        length = symList.length() ;
    }

    /**
     * C'tor, takes a <code>SymbolTokenization</code> and some data.
     * Spaces and line breaks in the data are skipped.
     *
     * @param symParser a <code>SymbolTokenization</code> that can parse the data
     * @param seqData character data to be parsed
     * @param start index to start scanning seqData from
     * @param length index to stop scanning seqData at
     * @throws IllegalSymbolException if a parsed symbol is not in the alphabet
     */
    public FastaSymbolList(SymbolTokenization symParser,
                           char[] seqData,
                           int start,
                           int length) throws IllegalSymbolException {
        alphabet = symParser.getAlphabet();
        this.length = 0 ;
        // Despite its name, length is an end index into seqData, so start 10 and length 30 scan 20
        // characters.
        int max = length - start ;

        // The array is sized for every scanned character; skipped whitespace only leaves unused
        // slots, and length counts the filled ones.
        this.symbols = new Symbol[length-start] ;

        // An empty or reversed range returns before seqData is read, which lets seqData be null
        // here.
        if ((length - start) <= 0) {
            return;
        }

        final char[] cbuf = new char[1024];

        StreamParser stP = symParser.parseStream(new SymbolAppender());
        // Scans in chunks of at most 1024 characters, passing only non-whitespace ones on to the
        // parser.
        for (int copied = 0; copied < max; ) {
            int j = 0;
            int globStart = start+copied;
            int len = Math.min(cbuf.length, max-copied);
            for (int i=globStart; i<globStart+len; i++) {
                if ((seqData[i] != ' ') && (seqData[i] != '\n') && (seqData[i] != '\r')) {
                    cbuf[j++] = seqData[i] ;
                } else {
                    // A skipped character still counts as consumed; together with the j kept
                    // characters, copied advances by exactly len each pass.
                    copied += 1 ;
                }
            }
            copied += j ;
            // The parser turns the chunk into symbols and hands them to SymbolAppender, which
            // appends them and raises length.
            stP.characters(cbuf, 0, j);
        }
        // Closing flushes the parser, so the last symbols may be added only here.
        stP.close();
    }

    /**
     * Get the Alphabet of this SymbolList.
     *
     * @return an Alphabet
     */
    public Alphabet getAlphabet() {
        return alphabet;
    }

    /**
     * The number of symbols in the list.
     *
     * @return an int >= 0
     */
    public int length() {
        return length;
    }

    /**
     * Return the Symbol at position <code>pos</code>.
     *
     * @param pos an intpos >= 1 && pos <= this.length()
     * @return a Symbol
     * @throws IndexOutOfBoundsException if pos falls outside
     *                                   the SymbolList
     */
    public Symbol symbolAt(int pos)
        throws IndexOutOfBoundsException {
        // Converts the 1-based position to the 0-based array index; pos 1 reads symbols[0].
        return symbols[pos-1] ;
    }

    // Implementation

    private Alphabet alphabet;
    private Symbol[] symbols;
    private int length;


    /**
     * Receives parsed symbols and appends them after the ones already stored, growing length by
     * the count added.
     */
    private final class SymbolAppender extends SeqIOAdapter {
        private final FastaSymbolList list = FastaSymbolList.this ;

        public final  void addSymbols(Alphabet alpha,
                                      Symbol[] syms,
                                      int start, int len) {
            // Writes at index list.length, so symbols stay in parse order with no gaps.
            System.arraycopy(syms, start, list.symbols, list.length, len);
            list.length += len ;
        }
    }

    /** serialVersionUID */
    static final long serialVersionUID = 200403311227000L;


    /**
     * Builds an empty list for the named alphabet; any failure while tokenizing or building yields
     * null instead of an exception.
     */
    public static FastaSymbolList makeEmptyFastaSymbolList(String parseToken) throws NoSuchElementException {
        FastaSymbolList symList;
        char[] cseq = null;
        FiniteAlphabet dna = (FiniteAlphabet)AlphabetManager.alphabetForName(parseToken);
        try {
            SymbolTokenization sToke = dna.getTokenization("token");
            // Null data is accepted only because start and length are both 0, so the scan never
            // runs.
            symList = new FastaSymbolList(sToke, cseq, 0, 0);
        } catch (Exception e) {
            return null;
        }
        return symList;
    }
}
