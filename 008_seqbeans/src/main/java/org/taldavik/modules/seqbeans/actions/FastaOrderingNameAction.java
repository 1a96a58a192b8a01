/*
 * Rewrites a FASTA document so its sequences appear sorted by identifier name, only when every
 * sequence has a non-null name that no other sequence shares. It checks all names first, then
 * clears the editor document and inserts each element's text in name order.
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

import org.mellavio.modules.seqformat.SeqDataObject;
import org.mellavio.modules.seqformat.source.SeqElement;
import org.mellavio.modules.seqformat.source.SrcElement;
import org.openide.awt.StatusDisplayer;
import org.openide.loaders.DataObject;
import org.openide.text.CloneableEditorSupport;
import org.openide.util.HelpCtx;
import org.openide.util.NbBundle;

/**
 * Action that will order sequences according to the names of their identifiers.
 * It do this only when every element has a unique name inside
 * it identifier.
 *
 */
public class FastaOrderingNameAction extends FastaCustomizerAction{

    private static final Logger logger =
            Logger.getLogger(FastaOrderingNameAction.class.getName());
    /**
     * Platform line separator, added after element text that lacks one so each sequence starts on
     * a fresh line when the document is reassembled.
     */
    private static final String lineSeparator = System.getProperty("line.separator"); // NOI18N

    @Override
    public String getName() {
        return NbBundle.getMessage(FastaOrderingNameAction.class, "LBL_fastanameordering");
    }

    @Override
    public HelpCtx getHelpCtx() {
        return null;
    }

    @Override
    protected Object getCustomizer() {
        // Any non-null value keeps performAction going; the argument is not read.
        return new Object();
    }

    @Override
    protected void performActionAtomic(SrcElement sourceElement, Object customizer) {
        final SeqElement[] seqElems = sourceElement.getAllSeqElements();
        // This set and map hold identifier names: the sorted set gives the output order and the
        // map finds the element for each name.
        final TreeSet<String> uniqueAccessionNumber = new TreeSet<String>();
        final Map<String, SeqElement> seqElementToAccession = new HashMap<String, SeqElement>();

        for (final SeqElement elem : seqElems) {
            final String accession = elem.getIdentifier().getName();
            // A null name, or an add that returns false because the name is already present, shows
            // LBL_noname and returns with the document unchanged.
            final boolean unique = (accession != null) && uniqueAccessionNumber.add(accession);
            if ((accession == null) || (!unique)) {
                StatusDisplayer.getDefault().setStatusText(NbBundle.getMessage(FastaOrderingNameAction.class, "LBL_noname")); // NOI18N
                return;
            }
            seqElementToAccession.put(accession, elem);
        }

        try {
            final SeqDataObject sdobj = (SeqDataObject) sourceElement.getCookie(DataObject.class);
            if (sdobj != null) {
                final CloneableEditorSupport ces = sdobj.getEditor();
                final StyledDocument document = ces.openDocument();
                final int slength = document.getLength() + 1;
                // The clearing and reinsertion happen inside the runAtomicAsUser block that
                // performAction wraps around this call; an element whose text is empty adds
                // nothing.
                document.remove(0, document.getLength()); // Clear document..

                final StringBuilder builder = new StringBuilder(slength);
                // Names sort by String.compareTo, so uppercase letters come before lowercase:
                // seqB, SeqA and Zeta come out as SeqA, Zeta, seqB.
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
