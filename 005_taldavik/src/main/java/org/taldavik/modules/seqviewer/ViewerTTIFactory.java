package org.taldavik.modules.seqviewer;

import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.text.BadLocationException;
import javax.swing.text.JTextComponent;

import org.biojava.bio.BioException;
import org.biojava.bio.seq.DNATools;
import org.biojava.bio.seq.io.SymbolTokenization;
import org.biojava.bio.symbol.IllegalSymbolException;
import org.biojava.utils.ChangeVetoException;
import org.taldavik.ibe.seqviewer.lines.LineContainer;
import org.taldavik.ibe.seqviewer.lines.LineEditable;
import org.taldavik.modules.seqformat.source.SeqEditSupport;
import org.taldavik.modules.seqviewer.lines.ViewLine;
import org.netbeans.api.editor.mimelookup.MimePath;
import org.netbeans.modules.editor.NbEditorUtilities;
import org.netbeans.spi.editor.typinghooks.TypedTextInterceptor;
import org.openide.windows.TopComponent;

/**
 * Class to perform execution of some operations while the user is editing
 * a sequence document.
 */
public class ViewerTTIFactory implements TypedTextInterceptor.Factory {

    private static final Logger logger = Logger.getLogger(ViewerTTIFactory.class.getName());

    public ViewerTTIFactory() {
    }

    /**
     * Create implementation class for performing actions on typing a nucleotide.
     */
    public TypedTextInterceptor createTypedTextInterceptor(MimePath mimePath) {
        // A new interceptor is returned for every mime path request. The mime path is not used.
        return new DnaTypingInterceptor();
    }

    /**
     * Class to perform actions whenever a sense nucleotide is typed
     * on editor pane and the text is parsed properly.
     */
    static final class DnaTypingInterceptor implements TypedTextInterceptor {

        private DnaTypingInterceptor() {
        }

        /**
         * Perform actions before inserting nucleotides.
         *
         * @param context Context of the typing event.
         * @return False to indicate that the typed text shall be inserted.
         * @throws BadLocationException
         */
        public final boolean beforeInsert(Context context) throws BadLocationException {
            // Returning false lets the typed text go on to be inserted.
            return false;
        }

        /**
         * Method to perform actions on sense nucleotides before inserting it.
         * Nothing is done if the text contains invalid chars.
         *
         * @param context Context of the current event.
         * @throws BadLocationException On location of input.
         */
        public final void insert(MutableContext context) throws BadLocationException {
            JTextComponent comp = context.getComponent();
            SymbolTokenization dnaTokz = null;
            try {
                // If the DNA tokenization cannot be obtained, the failure is logged and no viewer
                // edit is made.
                dnaTokz = DNATools.getDNA().getTokenization("token");
            } catch (BioException ex) {
                logger.log(Level.INFO, ex.getMessage(), ex);
                return;
            }
            
            // Check if the input text is of sense nucleotides only.
            String text = context.getText();
            // Each typed character is parsed on its own, from last to first. A single non-DNA
            // character logs the exception and ends the method without editing the container.
            for (int i = 0, len = text.length(); i < len; i++) {
                char ch = text.charAt(len - i - 1);
                try {
                    String nucStr = String.valueOf(ch);
                    dnaTokz.parseToken(nucStr);
                } catch (IllegalSymbolException ex) {
                    logger.log(Level.INFO, ex.getMessage(), ex);
                    return;
                }
            }
            
            // Perform actions on inserting
            final TopComponent tc = NbEditorUtilities.getTopComponent(comp);
            // This should not happen
            if (!(tc instanceof SequenceViewerComponent)) {
                return;
            }
            final ViewerDocument document = (ViewerDocument) comp.getDocument();
            final SequenceViewerComponent sequenceComponent = (SequenceViewerComponent) tc;
            ViewLine line = LineUtilities.getLeafLine(document, comp.getCaret().getDot());
            final LineContainer lineContainer = line.getContainer();
            // Only LineEditable containers receive the edit. One "edit-sens" edit is applied per
            // accepted typing event, whatever the length of the text.
            if (lineContainer != null && lineContainer instanceof LineEditable) {
                document.editViewer(new SeqEditSupport.BioExceptionalRunnable() {
                    private LineContainer container = lineContainer;
                    private SequenceViewerComponent viewerComponent = sequenceComponent;

                    public final void run() throws ChangeVetoException {
                        // Apply the sense edit to the line container
                        ((LineEditable)container).editLine(viewerComponent, "edit-sens");
                    }
                });
            }
        }

        /**
         * Perform actions after the nucleotide insert.
         * Currently, there is no need to perform actions after inserting the text
         * on typing.
         *
         * @param context Context of the typing event.
         * @throws BadLocationException
         */
        public final void afterInsert(Context context) throws BadLocationException {
        }

        /**
         * Perform actions when the input is cancelled.
         * No actions need to be performed, is the current implementation.
         *
         * @param context Context of the typing event.
         */
        public final void cancelled(Context context) {
        }
    }

}
