/*
 * Exports protein translations of the selected nucleotide sequences into a new file created from a
 * configured template, then parses the file and opens it. performRunnable finds the target folder,
 * picks the template by the number of sequences, creates the file with DefaultTemplateWizard and
 * checks through its SequenceCookie that it accepts format code 524288. It then picks a BioJava
 * writer from the new file's MIME type, translates the chosen reading frames into new rich
 * sequences and writes them in one pass through SequenceListIterator. Called through
 * performSeqAction, both flags are false, so each sequence yields only forward frame 1.
 */
package org.taldavik.modules.seqcore.actions.export;

import java.awt.Toolkit;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.SwingUtilities;

import org.mellavio.modules.biocore.sequences.RichIdentifier;
import org.mellavio.modules.biocore.sequences.RichSequenceFactory;
import org.mellavio.modules.biocore.sequences.SeqType;
import org.mellavio.modules.biocore.sequences.SequenceCookie;
import org.mellavio.modules.seqformat.parser.SeqParser;
import org.biojava.bio.seq.DNATools;
import org.biojava.bio.seq.RNATools;
import org.biojava.bio.seq.Sequence;
import org.biojava.bio.seq.SequenceIterator;
import org.biojava.bio.symbol.SymbolList;
import org.biojavax.bio.seq.RichSequence;
import org.biojavax.bio.seq.io.GenbankFormat;
import org.biojavax.bio.seq.io.RichSequenceFormat;
import org.biojavax.bio.seq.io.RichStreamWriter;
import org.biojavax.bio.seq.io.UniProtFormat;
import org.taldavik.ibe.taldavik.dialogs.Dialogs;
import org.taldavik.modules.seqcore.sequences.SeqUtilities;
import org.taldavik.modules.seqcore.sequences.export.ExportSettings;
import org.taldavik.modules.seqcore.sequences.io.SettingsFastaFormat;
import org.openide.awt.StatusDisplayer;
import org.openide.filesystems.FileLock;
import org.openide.filesystems.FileObject;
import org.openide.filesystems.FileUtil;
import org.openide.loaders.DataFolder;
import org.openide.loaders.DataObject;
import org.openide.loaders.DataObjectNotFoundException;
import org.openide.nodes.Node;
import org.openide.util.HelpCtx;
import org.openide.util.NbBundle;
import org.openide.util.Task;
import org.valnetra.modules.corelite.utilities.UIUtilities;

public class ExportTranslationToFileAction extends ExportSequenceToFileAction {
    
    private static final Logger LOGGER = Logger.getLogger(ExportTranslationToFileAction.class.getName());
    /**
     * Returned by getMinLength; the field is public and not final, so assigning it changes the
     * value for every instance.
     */
    public static int MINLENGTH = 3;

    @Override
    protected int getMinLength() { return MINLENGTH; }

    protected int getSequenceFormat() { return 393216; }

    public HelpCtx getHelpCtx() { return HelpCtx.DEFAULT_HELP; }

    public String getName() {
        return NbBundle.getMessage(ExportTranslationToFileAction.class, "LBL_OneFrameToFile");
    }
    
    protected String iconResource() {
        return "org/taldavik/modules/seqcore/resources/export1frame.gif";
    }
    
    @Override
    protected void initialize() {
	super.initialize();
    }

    @Override
    protected void performRunnable(Node activatedNode, Sequence[] seqs, boolean wholeSeq, boolean loadSingleFrame2OnFailure) {
        // The second flag is only allowed when wholeSeq is false; that combination selects a
        // single reverse frame and no forward frames.
        assert !loadSingleFrame2OnFailure || (loadSingleFrame2OnFailure && !wholeSeq);
        assert activatedNode != null : "node is null";
        DataFolder selectedFolder = selectedFolder(activatedNode.getLookup());
        if (selectedFolder == null) {
            Toolkit.getDefaultToolkit().beep();
            StatusDisplayer.getDefault().setStatusText(NbBundle.getMessage(ExportTranslationToFileAction.class,"MES_nofolder"));
            return;
        }
        // The node must carry a DataObject, because its primary file name becomes the base name of
        // the new file.
        DataObject dataObject = (DataObject)activatedNode.getLookup().lookup(DataObject.class);
        String templateName;
        String templatePath;
        // Several sequences use the all-protein extension and template settings; a single sequence
        // uses the single-protein ones.
        if (seqs.length > 1) {
            templateName = ExportSettings.getDefault().getAllProteinExportFormat();
            templatePath = ExportSettings.getDefault().getAllProteinExportTemplate();
        } else {
            templateName = ExportSettings.getDefault().getExportProteinAppendix();
            templatePath = ExportSettings.getDefault().getProteinExportTemplate();
        }
        String documentName = dataObject.getPrimaryFile().getName();
        FileObject createdFile = null;
        OutputStream outStream = null;
        FileLock lock = null;
        try {
            FileObject templateFile = FileUtil.getConfigFile(templatePath);
            DataObject templateObject = null;
            // A template path that resolves to no data object is logged at INFO and the export
            // stops before any file is created.
            try {
                 templateObject = DataObject.find(templateFile);
            } catch(DataObjectNotFoundException e) {
                Exception ne = new Exception("DataObject not found; check template path" , e);
                LOGGER.log(Level.INFO,"", ne);
                return;
            }
            Set set = null;
            // The template setting serves as the extension, and the name is made unique within the
            // target folder, so existing files are never overwritten.
            String fileName = FileUtil.findFreeFileName(selectedFolder.getPrimaryFile(), documentName, templateName);
            DefaultTemplateWizard wizard = new DefaultTemplateWizard(fileName);
            try {
                wizard.setTargetName(null);
                set = wizard.instantiate(templateObject, selectedFolder);
            } catch (IOException e) {
                LOGGER.log(Level.INFO, NbBundle.getMessage(DataObject.class, "EXC_TemplateFailed"),e);
            }
            // A null set means instantiation threw an IOException, which has already been logged.
            if (set == null) return;
            // Only the first data object created from the template receives the sequences.
            DataObject doc = (DataObject) set.iterator().next();
            createdFile = doc.getPrimaryFile();
            SequenceCookie sc;
            if ((sc = ((SequenceCookie)doc.getLookup().lookup(SequenceCookie.class))) == null) {
                Dialogs.notifyStatus(NbBundle.getMessage(ExportTranslationToFileAction.class,"MES_wrongformat"));
                return;
            }
            int f;
            // If the cookie allows it, the document is switched to format code 524288; the check
            // below then accepts a format of 0 or any format with that bit set.
            if (sc.canSetFormat()) {
                sc.setSequenceFormat(524288, false);
            }
            if (((f = sc.getSequenceFormat()) == 0)||(f & 524288) != 0) {
            } else {
                Dialogs.notifyStatus(NbBundle.getMessage(ExportTranslationToFileAction.class,"MES_wrongformat"));
                return;
            }
            // The lock and stream are released in the finally block, which also runs on every
            // early return below.
            lock = createdFile.lock();
            outStream = createdFile.getOutputStream(lock);
            assert createdFile.getSize() == 0;
            boolean uniprot = false;
            RichSequenceFormat format = null;
            String mimeType;
            mimeType = FileUtil.getMIMEType(createdFile);
            // The writer is chosen from the MIME type of the created file; any other type stops
            // the export after the file has been created.
            if ("text/biology-seq-fasta".equals(mimeType)) {
                format = new SettingsFastaFormat();
            } else if ("text/biology-seq-uniprot".equals(mimeType)) {
                format = new UniProtFormat();
                // UniProt output keeps only the protein found by SeqUtilities.getFirstProtein in
                // each frame.
                uniprot = true;
            } else if ("text/biology-seq-genpept".equals(mimeType)) {
                format = new GenbankFormat();
            } else {
                Dialogs.notifyStatus(NbBundle.getMessage(ExportTranslationToFileAction.class,"MES_wrongformat"));
                return;
            }
            RichSequence expseq;
            // Nothing is written until writeStream runs after all frames have been collected in
            // seqToWrite.
            RichStreamWriter writer = new RichStreamWriter(outStream, format);
            ArrayList seqToWrite = new ArrayList();
            for (int i = 0; i < seqs.length; i++) {
                Sequence seq = seqs[i];
                SymbolList protSeq;
                for (int offset = 0; offset < 3; offset++) {
                    // Without wholeSeq only offset 0 (frame 1) is kept, and the
                    // single-reverse-frame mode skips every forward frame.
                    if (!wholeSeq && offset > 0) continue;
                    if (loadSingleFrame2OnFailure) continue;
                    int alpha = SeqType.getFormatFromAlphabet(seq.getAlphabet());
                    // Example for length 10: offset 0 gives gap 1 and subList(1, 9); offset 1
                    // gives gap 0 and subList(2, 10); offset 2 gives gap 2 and subList(3, 8). Each
                    // result is 9, 9 or 6 symbols, a multiple of three.
                    int gap = (seq.length()-offset)%3;
                    // trim the frame so that its length is a multiple of three
                    if (seq.length() - gap < offset + 1) continue;
                    SymbolList subseq = seq.subList(offset + 1, seq.length() - gap);
                    if (!isSupported(seq)) continue;
                    // Alphabet code 131072 is converted with DNATools.toRNA before translation,
                    // code 262144 is translated directly, and any other code skips the frame.
                    if (alpha == 131072) {
                        subseq = DNATools.toRNA(subseq);
                        protSeq = RNATools.translate(subseq);
                    } else if (alpha == 262144) {
                        protSeq = RNATools.translate(subseq);
                    } else continue;
                    if (uniprot) {
                        protSeq = SeqUtilities.getFirstProtein(protSeq);
                        if (protSeq == null) continue;
                    }
                    String org;
                    String name;
                    int ver;
                    // Each translation gets a fresh accession built from the source display name,
                    // version 1 and the source namespace, and the frame label is stored as both
                    // description and comment.
                    RichIdentifier rid = RichIdentifier.create(seq);
                    org = rid.getDisplayName();
                    name = RichSequenceFactory.createAccession(org);
                    ver = 1;
                    rid = RichIdentifier.create(rid.getNamespace(), name, name, ver);
                    String comm = "Translation 5\'>3\' Frame " + (offset + 1) + " of " + org;
                    rid.setDescription(comm);
                    expseq = RichSequenceFactory.createSimpleRichSequence(rid, protSeq);
                    RichSequenceFactory.addComment(expseq, comm, true);
                    expseq.setDivision(RichSequenceFactory.getDivision(seq));
                    seqToWrite.add(expseq);
                }
                for (int offset = 0; offset < 3; offset++) {
                    int gap = seq.length()%3;
                    // In the single-frame mode only one reverse frame is kept: the offset equal to
                    // length % 3. For length 10 that is offset 1, labelled "Frame -2".
                    if (!wholeSeq && (!loadSingleFrame2OnFailure || gap != offset)) continue;
                    int alpha = SeqType.getFormatFromAlphabet(seq.getAlphabet());
                    gap = (seq.length()-offset)%3;
                    // trim the frame so that its length is a multiple of three
                    if (seq.length() - gap < offset + 1) continue;
                    SymbolList subseq = seq.subList(offset + 1, seq.length() - gap);
                    if (!isSupported(seq)) continue;
                    // The same trimmed forward slice as in the forward loop is
                    // reverse-complemented before translation.
                    subseq = RichSequenceFactory.getReverseComplement(subseq);
                    if (alpha == 131072) {
                        subseq = DNATools.toRNA(subseq);
                        protSeq = RNATools.translate(subseq);
                    } else if (alpha == 262144) {
                        protSeq = RNATools.translate(subseq);
                    } else continue;
                    if (uniprot) {
                        protSeq = SeqUtilities.getFirstProtein(protSeq);
                        if (protSeq == null) continue;
                    }
                    String org;
                    String name;
                    int ver;
                    RichIdentifier rid = RichIdentifier.create(seq);
                    org = rid.getDisplayName();
                    name = RichSequenceFactory.createAccession(org);
                    ver = 1;
                    rid = RichIdentifier.create(rid.getNamespace(), name, name, ver);
                    String comm = "Translation 5\'>3\' Frame -" + (offset + 1) + " of " + org;
                    rid.setDescription(comm);
                    expseq = RichSequenceFactory.createSimpleRichSequence(rid, protSeq);
                    RichSequenceFactory.addComment(expseq, comm, true);
                    expseq.setDivision(RichSequenceFactory.getDivision(seq));
                    seqToWrite.add(expseq);
                }
            }
            // Writes all collected translations at once with a null namespace; if no frame
            // qualified, the stream receives no sequences.
            SequenceIterator it = new SequenceListIterator(seqToWrite);
            writer.writeStream(it, null);
        } catch(Exception e) {
            LOGGER.log(Level.INFO, "", e);
            return;
        } finally {
            try {
                if (outStream != null) {
                    outStream.flush();
                    outStream.close();
                }
            } catch (IOException e1) {
                LOGGER.log(Level.INFO, "", e1);
            }
            // The lock is released only after the stream has been flushed and closed.
            if (lock != null) lock.releaseLock();
        }
        try {
            DataObject resultObject = DataObject.find(createdFile);
            SeqParser parser = (SeqParser)resultObject.getLookup().lookup(SeqParser.class);
            if (parser != null) {
                // Waiting for the parse task ensures parsing has finished before the file is
                // opened in the UI.
                Task parserProcess = parser.parse(2, true, true);
                parserProcess.waitFinished();
            }
            final DataObject fo = resultObject;
            // Opening and selecting the new object is posted to the Swing event thread; failures
            // there only beep and are logged.
            SwingUtilities.invokeLater(new Runnable() {
                @Override
                public final void run() {
                    try {
                        UIUtilities.openAndSelectNewObject(fo);
                    } catch(Exception e) {
                       Toolkit.getDefaultToolkit().beep();
                       LOGGER.log(Level.INFO, "", e);
                    }
                }
            });
        } catch (Exception e) {
            Toolkit.getDefaultToolkit().beep();
            LOGGER.log(Level.INFO, "", e);
        }
    }


    /**
     * Repeats the base behaviour: wholeSeq is ignored and both flags passed on are false.
     */
    @Override
    protected void performSeqAction(Node activatedNode, Sequence[] seqs, boolean wholeSeq) {
        performRunnable(activatedNode, seqs, false, false);
    }   
   

}
