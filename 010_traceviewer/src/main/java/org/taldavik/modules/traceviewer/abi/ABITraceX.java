package org.taldavik.modules.traceviewer.abi;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import org.biojava.bio.program.abi.ABITrace;
import org.biojava.bio.symbol.SymbolList;

/**
 * ABI trace read from a file, giving the base calls as they were read.
 */
class ABITraceX extends ABITrace {

    ABITraceX(File f) throws IOException {
        super(read(f));
    }

    /**
     * @return the bytes of the file, once BioJava reads them as a trace; BioJava
     * refuses other files with runtime exceptions, which are handed on as an IOException
     */
    private static byte[] read(File f) throws IOException {
        // The whole file is held in memory.
        byte[] data = Files.readAllBytes(f.toPath());
        try {
            // This parse only checks the bytes, and the super constructor parses them again.
            // Runtime exceptions from BioJava become an IOException naming the file, so bad files
            // are handled like unreadable ones.
            new ABITrace(data);
        } catch (RuntimeException ex) {
            throw new IOException("Not a valid ABI file: " + f, ex);
        }
        return data;
    }

    /**
     * @return the base calls of the whole trace, before any cutoff
     */
    SymbolList getOriginalSequence() {
        return getSequence();
    }
}
