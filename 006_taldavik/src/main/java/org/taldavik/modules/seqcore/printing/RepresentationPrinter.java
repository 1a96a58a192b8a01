/*
 * Writes text to one PrintWriter, either as plain strings or as arrays of lines, such as a
 * Representable's representation.
 */
package org.taldavik.modules.seqcore.printing;

import java.io.PrintWriter;

import org.taldavik.modules.seqcore.sequences.structure.Representable;

/**
 * Creates printed text.
 */
public class RepresentationPrinter {

    private PrintWriter writer;

    public RepresentationPrinter(PrintWriter writerIn){
        writer = writerIn;
    }

    private void printLines(String[] s){
        // Empty array may occur and lines with length = 0 too.
        if(s.length == 0){
            return;
        }
        // The capacity is only an estimate taken from the first line, and the buffer grows as
        // needed.
        StringBuffer tFormat = new StringBuffer((s[0].length()+1)*s.length);
        for(int i = 0; i < s.length; i++){
            tFormat.append(s[i]);
            // TODO: Use appropriate line.separator.
            if(s[i].isEmpty() || s[i].charAt(s[i].length()-1) != '\n'){
                tFormat.append('\n');
            }
        }
        // println adds one more line separator after the block, so there is a blank line between
        // blocks.
        writer.println(tFormat.toString());
    }

    public void print(Representable r){
        // A null representation prints nothing.
        if(r == null) return;
        printLines(r.getRepresentation());
    }

    public void print(String s){
        writer.print(s);
    }

    public void print(String[] s){
        printLines(s);
    }

    public void println(String s){
        writer.println(s);
    }
}
