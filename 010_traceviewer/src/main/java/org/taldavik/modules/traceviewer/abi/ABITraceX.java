package org.taldavik.modules.traceviewer.abi;

import java.io.File;
import java.io.IOException;

import org.biojava.bio.program.abi.ABITrace;
import org.biojava.bio.symbol.SymbolList;

/**
 * ABI trace read from a file, giving the base calls as they were read.
 */
class ABITraceX extends ABITrace {

    ABITraceX(File f) throws IOException {
        super(f);
    }

    /**
     * @return the base calls of the whole trace, before any cutoff
     */
    SymbolList getOriginalSequence() {
        return getSequence();
    }
}
