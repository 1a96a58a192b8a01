/*
 * Rewrites a FASTA document so its sequences appear sorted by accession number, but only when
 * every sequence has a distinct, non-null accession. A first pass checks and indexes the
 * sequences. Only if that pass succeeds is the editor document cleared and rebuilt from each
 * element's text in sorted order.
 */
package org.taldavik.modules.seqbeans.actions;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeSet;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.text.BadLocationException;
import javax.swing.text.StyledDocument;

import org.mellavio.modules.biocore.sequences.RichIdentifier;
import org.mellavio.modules.seqformat.SeqDataObject;
import org.mellavio.modules.seqformat.source.SeqElement;
import org.mellavio.modules.seqformat.source.SrcElement;
import org.openide.awt.StatusDisplayer;
import org.openide.loaders.DataObject;
import org.openide.text.CloneableEditorSupport;
import org.openide.util.HelpCtx;
import org.openide.util.NbBundle;

/**
 * Action that will order sequences according to identifiers.
 *
 * It do this only for elements that contain accession number
 *
 *
 */
public class FastaOrderingAccessionAction extends FastaCustomizerAction{

    private static final Logger logger =
            Logger.getLogger(FastaOrderingAccessionAction.class.getName());
    /**
     * Platform line separator, appended after any element text that does not already end with it,
     * so consecutive sequences never run together.
     */
    private static final String lineSeparator = System.getProperty("line.separator"); // NOI18N

    @Override
    public String getName() {
        return NbBundle.getMessage(FastaOrderingAccessionAction.class, "LBL_fastaaccessionordering");
    }

    @Override
    public HelpCtx getHelpCtx() {
        return null;
    }

    @Override
    protected Object getCustomizer() {
        // Any non-null value lets performAction continue; no dialog is needed.
        return new Object();
    }

    @Override
    protected void performActionAtomic(SrcElement sourceElement, Object customizer) {
        final SeqElement[] seqElems = sourceElement.getAllSeqElements();
        final TreeSet<String> uniqueAccessionNumber = new TreeSet<String>();
        final Map<String, SeqElement> seqElementToAccession = new HashMap<String, SeqElement>();

        // The check is all or nothing. TreeSet.add returns false for a repeated accession, so a
        // missing or duplicate accession shows LBL_nonaccession and returns before the document is
        // touched.
        for (final SeqElement elem : seqElems) {
            RichIdentifier rid = RichIdentifier.enrich(elem.getIdentifier());
            String accession = rid.getAccession();
            boolean unique = (accession != null) && uniqueAccessionNumber.add(accession);
            if ((accession == null) || (!unique)) {
                StatusDisplayer.getDefault().setStatusText(NbBundle.getMessage(FastaOrderingAccessionAction.class, "LBL_nonaccession")); // NOI18N
                return;
            }
            seqElementToAccession.put(accession, elem);
        }

        try {
            // The rewrite goes through the editor document rather than the elements; without a
            // DataObject cookie nothing changes.
            SeqDataObject sdobj = (SeqDataObject) sourceElement.getCookie(DataObject.class);
            if (sdobj != null) {
                final CloneableEditorSupport ces = sdobj.getEditor();
                final StyledDocument document = ces.openDocument();
                // The old length plus one serves only as a capacity hint for the builder.
                final int slength = document.getLength() + 1;
                document.remove(0, document.getLength()); // Clear document..

                final StringBuilder builder = new StringBuilder(slength);
                // TreeSet iterates in String order, compared character by character, so accessions
                // AB10, AB9 and AA1 come out as AA1, AB10, AB9.
                for (final String accession : uniqueAccessionNumber) {
                    final SeqElement e = seqElementToAccession.get(accession);
                    final String str = e.toString();
                    builder.append(str);
                    if ((!str.isEmpty()) && (!str.endsWith(lineSeparator))) {
                        builder.append(lineSeparator);
                    }
                }
                document.insertString(0, builder.toString(), null);
            }
        } catch (BadLocationException | IOException ble) {
            logger.log(Level.INFO, "", ble); // NOI18N
        }
    }
}
