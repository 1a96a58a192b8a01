package org.taldavik.modules.fasta.parser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.mellavio.modules.biocore.sequences.SeqType;
import org.mellavio.modules.seqformat.parser.ParserMessage;
import org.mellavio.modules.seqformat.parser.Parsing;
import org.mellavio.modules.seqformat.parser.SeqParser;
import org.mellavio.modules.seqformat.source.SeqElement;
import org.mellavio.modules.seqformat.source.SrcCookie;
import org.mellavio.modules.seqformat.srcgen.TextBinding;
import org.openide.util.NbBundle;
import org.taldavik.modules.fasta.FastaDataObject;
import org.taldavik.modules.fasta.FastaFiles;
import org.taldavik.modules.fasta.FastaParserEnv;

/**
 * The rules of the FASTA parser: records and their ranges, messages, offsets that count a line
 * end as one character, and the sequence type detection that the parse status drives.
 */
public class FastaParserEngineTest {

    /** Parses the file with sequence type 1 and returns the parser's messages. */
    private static List<ParserMessage> parse(FastaDataObject dobj) throws Exception {
        // Type 1 is the type the detection test expects for a DNA file.
        dobj.setSequenceType(1, true);
        final List<ParserMessage> messages = new ArrayList<ParserMessage>();
        // The listener is added before the parse so that it collects this parse's messages.
        dobj.addParsingListener(new Parsing.Listener() {
            public void objectParsed(Parsing.Event e) {
                messages.addAll(e.getMessages());
            }
        });
        // Waiting keeps the message list from growing after it is returned.
        dobj.getCookie(SeqParser.class).parse(1, true, true).waitFinished();
        return messages;
    }

    @Test
    public void illegalSymbolGivesMessageAtItsLineAndRecordRangesStay() throws Exception {
        String text = ">s1 one\nACGT\nAC1T\n\n>s2\nGG\n";
        FastaDataObject dobj = FastaFiles.open("bad", text);
        List<ParserMessage> messages = parse(dobj);

        assertEquals(2, dobj.getSource().getStatus());
        assertEquals(1, messages.size());
        // The offset is the start of the line holding the bad symbol, not the symbol itself.
        assertEquals(text.indexOf("AC1T"), messages.get(0).getOffset());
        assertEquals(NbBundle.getMessage(FastaParserEngine.class, "ERR_illegalsymbol", "s1",
                "This tokenization doesn't contain character: '1'"), messages.get(0).getText());

        SeqElement[] els = dobj.getSource().getAllSeqElements();
        assertEquals(2, els.length);
        FastaParserEnv env = (FastaParserEnv) dobj.getCookie(SrcCookie.Env.class);
        // The element range runs up to the next '>', so it includes the trailing blank line.
        assertEquals(">s1 one\nACGT\nAC1T\n\n", range(env, els[0], TextBinding.ELEMENT));
        assertEquals("s1 one", range(env, els[0], TextBinding.HEADER));
        // The body keeps its inner line end and the illegal symbol, but not the final line end.
        assertEquals("ACGT\nAC1T", range(env, els[0], TextBinding.BODY));
        assertEquals(">s2\nGG\n", range(env, els[1], TextBinding.ELEMENT));
        assertEquals("GG", range(env, els[1], TextBinding.BODY));
        // The second record is still read, and its symbols come back in lowercase.
        assertEquals("gg", dobj.getSequences()[1].seqString());
    }

    @Test
    public void windowsLineEndsCountOneCharacterInRangesMessagesAndCaretLookup() throws Exception {
        // the file is parsed before its document is loaded; the document holds '\n' line ends only
        String text = ">s1 one\nAC1T\n>s2\nGG\n";
        // Expected offsets are taken from the '\n' text, so each "\r\n" must count as one
        // character.
        FastaDataObject dobj = FastaFiles.open("windows", text.replace("\n", "\r\n"));
        List<ParserMessage> messages = parse(dobj);

        assertEquals(text.indexOf("AC1T"), messages.get(0).getOffset());
        SeqElement[] els = dobj.getSource().getAllSeqElements();
        FastaParserEnv env = (FastaParserEnv) dobj.getCookie(SrcCookie.Env.class);
        assertEquals(">s2\nGG\n", range(env, els[1], TextBinding.ELEMENT));
        // the caret on the first character of a record is in that record
        assertSame(els[1], env.findElement(text.indexOf(">s2")));
    }

    /**
     * The text of one part of an element's range.
     */
    private static String range(FastaParserEnv env, SeqElement el, int part) throws Exception {
        return env.getBinding(el).getElementRange(part).getText();
    }

    @Test
    public void typeIsDetectedAsDnaThenProteinElseUnknown() throws Exception {
        // 'N' and lowercase symbols still count as DNA.
        assertEquals(1, FastaFiles.open("dna", ">a\nACGTN\n>b\nacgt\n").getSequenceType());
        FastaDataObject protein = FastaFiles.open("protein", ">p\nMEELIPQKWFY\n");
        // A protein file gets type 3 and parse status 3.
        assertEquals(3, protein.getSequenceType());
        assertEquals(3, protein.getSource().getStatus());
        FastaDataObject neither = FastaFiles.open("neither", ">x\nAC12\n");
        // Digits match neither DNA nor protein, so the type is 0.
        assertEquals(0, neither.getSequenceType());
        // the failed detection is stored, so a later session does not take the file for protein
        assertEquals(SeqType.getStringType(0), neither.getPrimaryFile().getAttribute("org.taldavik.modules.fasta.seqtype"));
    }
}
