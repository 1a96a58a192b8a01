/*
 * Provides Swing actions that paste clipboard or drag-and-drop content into a DataExchangeSupport
 * target, either unchanged or after turning it into a reverse complement or a translation. Each
 * action is built with the target and a Transferable and takes its label from the resource bundle.
 * Each one reports itself enabled and checks the flavor only when actionPerformed runs, then hands
 * a Transferable to importData with two null arguments. Derived content is wrapped in a new
 * Transferable through SequenceTransfer or SeqElementTransfer, so the target imports it the same
 * way it imports a plain paste. SeqElementFilterTransferable narrows a Transferable to its
 * sequence-element flavor.
 */
package org.taldavik.modules.seqcore.datatransfer;

import java.awt.Toolkit;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.event.ActionEvent;
import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.AbstractAction;

import org.mellavio.modules.biocore.sequences.SeqProvider;
import org.mellavio.modules.seqformat.source.SeqElement;
import org.biojava.bio.seq.Sequence;
import org.biojavax.bio.seq.RichSequence;
import org.taldavik.ibe.taldavik.datatransfer.DataExchangeSupport;
import org.taldavik.ibe.seqcore.datatransfer.SequenceTransfer;
import org.taldavik.modules.seqcore.sequences.SequenceFactory;
import org.taldavik.modules.seqformat.datatransfer.SeqElementTransfer;
import org.taldavik.modules.seqformat.source.RichSeqElement;
import org.openide.util.NbBundle;
import org.openide.util.datatransfer.ExTransferable;

public class TransferActionImpl {
    /**
     * Shared by every nested action; transfer read failures are logged at INFO and never rethrown
     * to the event thread.
     */
    private static final Logger logger = Logger.getLogger(TransferActionImpl.class.getName());
    
    // Do not allow construction of this class.
    private TransferActionImpl() {
    }
    
    
    /**
     * Pastes a sequence unchanged by passing the original transferable straight to the target; if
     * the sequence flavor is missing it does nothing, without a beep.
     */
    public static class PasteSequenceAction extends AbstractAction {
         DataExchangeSupport support;
         Transferable trans;

         public PasteSequenceAction(DataExchangeSupport support, Transferable trans) {
             this.support = support;
             this.trans = trans;
             putValue(AbstractAction.NAME, NbBundle.getMessage(TransferActionImpl.class, "LBL_seqpasting"));
         }

         /**
          * Always enabled whatever the content, so the flavor is checked only when the action
          * runs.
          */
         @Override
         public boolean isEnabled() {
             return true;
         }

         @Override
         public void actionPerformed(ActionEvent event) {
             if(trans.isDataFlavorSupported(SequenceTransfer.seqFlavor)) {
                 support.importData(null, null, trans);
             }
         }
     }
    
    
    public static class PasteRevCompSequenceAction extends AbstractAction {
        DataExchangeSupport support;
        Transferable trans;

        public PasteRevCompSequenceAction(DataExchangeSupport support, Transferable trans) {
            this.support = support;
            this.trans = trans;
            putValue(AbstractAction.NAME, NbBundle.getMessage(TransferActionImpl.class, "LBL_seqrevcomppasting"));
        }

        @Override
        public boolean isEnabled() {
            return true;
        }

        @Override
        public void actionPerformed(ActionEvent event) {
            // Unlike the plain paste, a missing sequence flavor is signalled with a beep.
            if (!trans.isDataFlavorSupported(SequenceTransfer.seqFlavor)) {
                Toolkit.getDefaultToolkit().beep();
                return;
            }
            try {
                Sequence seq = (Sequence) trans.getTransferData(SequenceTransfer.seqFlavor);
                // A null payload ends the action silently, before any reverse complement is
                // computed.
                if (seq == null) {
                    return;
                }
                RichSequence rc =  SequenceFactory.getReverseComplementSequence(seq);
                // Wrapping the derived sequence in a fresh transferable lets the target import it
                // as if it had been copied.
                ExTransferable.Single t = SequenceTransfer.createTransferable(rc);
                support.importData(null, null, t);
            } catch (IOException |UnsupportedFlavorException ioe) {
                logger.log(Level.INFO, null, ioe);
                Toolkit.getDefaultToolkit().beep();
            } 
        }
    }
    
    
    public static class PasteTranslationAction extends AbstractAction {
        DataExchangeSupport support;
        Transferable trans;

        public PasteTranslationAction(DataExchangeSupport support, Transferable trans) {
            this.support = support;
            this.trans = trans;
            putValue(AbstractAction.NAME, NbBundle.getMessage(TransferActionImpl.class, "LBL_translationpasting"));
        }

        @Override
        public boolean isEnabled() {
            return true;
        }

        @Override
        public void actionPerformed(ActionEvent event) {
            if (!trans.isDataFlavorSupported(SequenceTransfer.seqFlavor)) {
                Toolkit.getDefaultToolkit().beep();
                return;
            }
            Sequence seq = null;
            try {
                // Both failure kinds below are handled alike: log, beep and stop before any
                // translation is attempted.
                seq = (Sequence) trans.getTransferData(SequenceTransfer.seqFlavor);
            } catch (IOException ioe) {
                logger.log(Level.INFO, null, ioe);
                Toolkit.getDefaultToolkit().beep();
                return;
            } catch (UnsupportedFlavorException ioe) {
                logger.log(Level.INFO, null, ioe);
                Toolkit.getDefaultToolkit().beep();
                return;
            }

            RichSequence rc =  SequenceFactory.getTranslation(seq, 1);
            // An empty translation result ends the action quietly, with no beep, unlike the read
            // failures above.
            if(rc == null) {
                return;
            }
            ExTransferable.Single t = SequenceTransfer.createTransferable(rc);
            support.importData(null, null, t);
        }
    }
    
    
    /**
     * Pastes through a filter, so the target sees only the sequence-element flavor of the source
     * and none of the other flavors it offers.
     */
    public static class PasteSeqElementAction extends AbstractAction {
        DataExchangeSupport support;
        SeqElementFilterTransferable filteredTransferable;

        public PasteSeqElementAction(DataExchangeSupport support, Transferable transferable) {
            this.support = support;
            // The filter is built once, at construction, around the given transferable and is
            // reused on every run.
            filteredTransferable  = new SeqElementFilterTransferable(transferable);
            putValue(AbstractAction.NAME, NbBundle.getMessage(TransferActionImpl.class, "LBL_seqelpasting"));
        }

        @Override
        public boolean isEnabled() {
            return true;
        }

        @Override
        public void actionPerformed(ActionEvent event) {
            if(SeqElementTransfer.isSeqElementFlavorSupported(filteredTransferable)) {
                support.importData(null, null, filteredTransferable);
            }
        }
    }
    
    
    public static class PasteRevCompSeqElementAction extends AbstractAction {
        DataExchangeSupport support;
        Transferable trans;

        public PasteRevCompSeqElementAction(DataExchangeSupport support, Transferable trans) {
            this.support = support;
            this.trans = trans;
            putValue(AbstractAction.NAME, NbBundle.getMessage(TransferActionImpl.class, "LBL_seqelrcpasting"));
        }

        @Override
        public boolean isEnabled() {
            return true;
        }

        @Override
        public void actionPerformed(ActionEvent event) {
            SeqElement  newElement = null;
            if(SeqElementTransfer.isSeqElementFlavorSupported(trans)) {
                // A RichSeqElement supplies its sequence directly; any other element is asked for
                // a SeqProvider cookie, and only its first sequence is used.
                SeqElement  element = SeqElementTransfer.getElement(trans, 7);

                if(element instanceof RichSeqElement) {
                    RichSequence reverseComplementSequence = SequenceFactory.getReverseComplementSequence(((RichSeqElement)element).getSequence());
                    if(reverseComplementSequence != null) {
                        newElement = new RichSeqElement(reverseComplementSequence);
                    }
                } else {
                    Sequence seq = null;
                    SeqProvider prov;
                    if((prov = element.getCookie(SeqProvider.class)) != null) {
                        seq = prov.getSequences()[0];
                    }
                    RichSequence reverseComplementSequence = SequenceFactory.getReverseComplementSequence(seq);
                    if(reverseComplementSequence != null) {
                        newElement = new RichSeqElement(reverseComplementSequence);
                    }

                }
            }
            if(newElement != null) {
                // The new element carries the same transfer action value as the source, read with
                // SeqElementTransfer.getAction.
                ExTransferable.Single t = SeqElementTransfer.createTransferable(newElement, SeqElementTransfer.getAction(trans));
                support.importData(null, null, t);
            }
        }
    }
    
    
    public static class PasteSeqElementTranslationAction extends AbstractAction {
        DataExchangeSupport support;
        Transferable trans;

        public PasteSeqElementTranslationAction(DataExchangeSupport support, Transferable trans) {
            this.support = support;
            this.trans = trans;
            putValue(AbstractAction.NAME, NbBundle.getMessage(TransferActionImpl.class, "LBL_seqeltranslationpasting"));
        }

        @Override
        public boolean isEnabled() {
            return true;
        }

        @Override
        public void actionPerformed(ActionEvent event) {
            SeqElement  newElement = null;
            if(SeqElementTransfer.isSeqElementFlavorSupported(trans)) {
                SeqElement  element = SeqElementTransfer.getElement(trans, 7);
                SeqProvider prov;
                Sequence[] seqs;
                // The provider must exist and offer at least one sequence; only the first is
                // translated, and an empty array leaves nothing to paste.
                if((prov = element.getCookie(SeqProvider.class)) != null && (seqs = prov.getSequences()).length > 0) {
                    RichSequence rc;
                    if(null != (rc = SequenceFactory.getTranslation(seqs[0], 1))) {
                        newElement = new RichSeqElement(rc);
                    }
                }
            }
            if(newElement != null) {
                ExTransferable.Single t = SeqElementTransfer.createTransferable(newElement, SeqElementTransfer.getAction(trans));
                support.importData(null, null, t);
            }
        }
    }
    
    
    /**
     * Pastes several items at once: the transferable is passed on unchanged, but only when it
     * offers ExTransferable.multiFlavor.
     */
    public static class PasteMultipleSeqElementAction extends AbstractAction {
        DataExchangeSupport support;
        Transferable trans;

        public PasteMultipleSeqElementAction(DataExchangeSupport support, Transferable trans) {
            this.support = support;
            this.trans = trans;
            putValue(AbstractAction.NAME, NbBundle.getMessage(TransferActionImpl.class, "LBL_seqelspasting"));
        }

        @Override
        public boolean isEnabled() {
            return true;
        }

        @Override
        public void actionPerformed(ActionEvent event) {
            if(trans.isDataFlavorSupported(ExTransferable.multiFlavor)) {
                support.importData(null, null, trans);
            }
        }
    }
    
    
    /**
     * Read-only view of another Transferable that exposes just its sequence-element flavor; the
     * delegate is fixed at construction.
     */
    static final class SeqElementFilterTransferable  implements Transferable{
        private Transferable delegate;
        
        private SeqElementFilterTransferable(Transferable deleg) {
            this.delegate = deleg;
        }

        @Override
        public final  DataFlavor[] getTransferDataFlavors () {
            DataFlavor[] flavors =  delegate.getTransferDataFlavors();
            // Scans the delegate's flavors in order and exposes only the first sequence-element
            // flavor; for example [text, element A, element B] yields [element A], and no match
            // yields an empty array.
            for (int i=0; i<flavors.length; i++ ) {

                if(SeqElementTransfer.isSeqElementFlavor(flavors[i])) {
                    return new DataFlavor[] {flavors[i]};
                }
            }
            return new DataFlavor[0];
        }

        @Override
        public final  boolean isDataFlavorSupported (DataFlavor flavor) {
            // Answers from the flavor alone, without asking the delegate, so any sequence-element
            // flavor reports true.
            return SeqElementTransfer.isSeqElementFlavor(flavor);
        }

        @Override
        public final  Object getTransferData (DataFlavor flavor)
        throws UnsupportedFlavorException, IOException {
            // Other flavors return null rather than throwing UnsupportedFlavorException; matching
            // flavors are read from the delegate.
            if (SeqElementTransfer.isSeqElementFlavor(flavor)) {
                return delegate.getTransferData(flavor);
            } else {
                return null;
            }

        }
    }
}
