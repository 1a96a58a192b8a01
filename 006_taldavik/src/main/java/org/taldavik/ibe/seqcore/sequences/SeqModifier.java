package org.taldavik.ibe.seqcore.sequences;

import org.biojava.bio.BioException;
import org.biojava.bio.seq.Sequence;
import org.openide.nodes.Node;
import org.openide.util.RequestProcessor;

/**
 * This interface denotes a node whose sequence or sequences can be
 * modified by a Transformer passed to ModifySequences(SeqModifier.Transformer).
 */
public interface SeqModifier extends Node.Cookie {
    
    boolean canModify(int direction);
    
    void ModifySequences(Transformer transform);
    
    public class Processor {
        /**
         * A throughput of 1 makes posted modifications run one at a time, in the order they were
         * posted.
         */
        private static final RequestProcessor rp =
                new RequestProcessor("Sequence Modifier", 1);
        public static RequestProcessor get(){
            return rp;
        }
    }
        
    public interface Transformer {
        public  Sequence[] Transform(Sequence[] sequences) throws BioException;
    }
}
