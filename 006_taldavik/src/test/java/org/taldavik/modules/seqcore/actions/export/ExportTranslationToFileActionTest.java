package org.taldavik.modules.seqcore.actions.export;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

import org.biojava.bio.seq.DNATools;
import org.junit.Test;
import org.openide.filesystems.FileObject;
import org.openide.filesystems.FileUtil;
import org.openide.loaders.DataObject;
import org.openide.nodes.Node;
import org.openide.util.actions.SystemAction;
import org.taldavik.ibe.seqcore.sequences.SeqNodes;

/**
 * The rule Export Sequence/Translation to File rests on: the new file is made next to the
 * sequence's file, so the action takes one nucleic sequence node that has a file.
 * <p>
 * The export itself is not run here: it goes through the template wizard and needs the FASTA or
 * GenPept loaders of 007/009 for the new file.
 */
public class ExportTranslationToFileActionTest {

    private static Node file(FileObject folder, String name, String residues) throws Exception {
        FileObject fo = folder.createData(name, "raw");
        try (OutputStream os = fo.getOutputStream()) {
            // The residues are written as plain ASCII, with no header, as a raw sequence file.
            os.write(residues.getBytes(StandardCharsets.US_ASCII));
        }
        return DataObject.find(fo).getNodeDelegate();
    }

    @Test
    public void exportTakesOneNucleicSequenceThatHasAFile() throws Exception {
        FileObject folder = FileUtil.createMemoryFileSystem().getRoot();
        Node dna = file(folder, "clone", "atggaattcaaacccgggtaa");
        ExportTranslationToFileAction export = SystemAction.get(ExportTranslationToFileAction.class);

        // One nucleic node with a file is the only accepted case.
        assertTrue(export.enable(new Node[]{dna}));
        // Two nodes are refused, even when both are nucleic files.
        assertFalse(export.enable(new Node[]{dna, file(folder, "clone2", "atgaaataa")}));
        // Protein residues are refused, because translation needs a nucleic sequence.
        assertFalse(export.enable(new Node[]{file(folder, "peptide", "MKLWQPRSTEFHIL")}));
        // A sequence node without a file is refused, because the new file has no place to go.
        assertFalse(export.enable(new Node[]{SeqNodes.node("no file", DNATools.createDNASequence("atgaaataa", "s"))}));
    }
}
