/*
 * Holds the MIME type string for ABI trace files, in a class that cannot be instantiated.
 */
package org.taldavik.modules.traceviewer;

public class MIMEType {
    
    public static final String ABI = "application/biology-trace-abi";
    
    private MIMEType() {
        
    }

    public void types() {
        
    }
}
