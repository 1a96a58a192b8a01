package org.taldavik.modules.seqfiles.model;

import org.openide.nodes.Node;

/**
 * Constants identifying the file format of sequence entries.
 *
 * <p>Search for {@link ElementFormat.Provider} cookie can be used to find out
 * what format is associated with a <code>SequenceElement</code> instance.</p>
 */
public class ElementFormat {

    //
    // Static constants.
    //
    
    /**
     * File format identified as foreign (at the parsing context) or
     * unknown.
     */
    public static final int UNKNOWN = 0;
    /** File format identified as GenBank (at the parsing context). */
    public static final int GENBANK = 1;
    /** File format identified as EMBL (at the parsing context). */
    public static final int EMBL = 2;
    /** File format identified as GenPept (at the parsing context). */
    public static final int GENPEPT = 3;
    /** File format identified as UniProt (at the parsing context). */
    public static final int UNIPROT = 4;
    /** File format identified as INSD XML (at the parsing context). */
    public static final int INSD = 5;

    //
    // Constructors.
    //
    
    /** No one should instantiate this class. */
    private ElementFormat( ) { }

    //
    // Inner interfaces.
    //

    /**
     * Identifies element entries format.
     */
    public interface Provider extends Node.Cookie {
        /**
         * @return the kind of entries format.
         */
        public int getElementFormat( );
    }
    
}
