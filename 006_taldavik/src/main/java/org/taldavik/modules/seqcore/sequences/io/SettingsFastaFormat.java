/*
 * Writes FASTA records whose header is the description line built by RichIdentifier and whose
 * sequence is wrapped at the line width held in SequenceSettings.
 */
package org.taldavik.modules.seqcore.sequences.io;

import java.io.IOException;

import org.mellavio.modules.biocore.sequences.RichIdentifier;
import org.biojava.bio.seq.Sequence;
import org.biojava.bio.symbol.SymbolList;
import org.biojavax.Namespace;
import org.biojavax.bio.seq.io.FastaFormat;
import org.taldavik.modules.seqcore.editor.settings.SequenceSettings;
import org.taldavik.modules.seqcore.sequences.SeqUtilities;

public class SettingsFastaFormat
    extends FastaFormat
{

    /**
     * Reads the width from the shared sequence settings on each call rather than keeping a stored
     * value.
     */
    public int getLineWidth() 
    {
    	SequenceSettings pref = SequenceSettings.getDefault();        
        int lineWidth = pref.getLineWidth();
        return lineWidth;
    }
    
    @Override
    public void writeSequence(
        Sequence seq, 
        Namespace ns
    ) 
    	throws IOException 
    {
        RichIdentifier ri = RichIdentifier.create(seq);
        getPrintStream().print(">");
        getPrintStream().println(ri.getDescriptionLine());

        int lineWidth = getLineWidth();
        int totalWritten = 0;
        int length = seq.length();
        // Emits full lines of lineWidth symbols and then a shorter last line; for 130 symbols at
        // width 60 the lines cover 1..60, 61..120 and 121..130. An empty sequence writes only the
        // header.
        while(totalWritten < length) {
          // length of line to write
          int lengthToWrite = Math.min(lineWidth, (length - totalWritten));
          // position of next base to write
          int start = totalWritten + 1; // inclusive
          totalWritten += lengthToWrite; // number of bases written after this iteration
          int end = totalWritten; // inclusive
          
          // print line to write   
          SymbolList subList = seq.subList(start, end);
          getPrintStream().println(SeqUtilities.sequenceString(subList));
        }
    }
    
}
