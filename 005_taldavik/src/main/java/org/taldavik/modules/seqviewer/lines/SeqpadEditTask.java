/*
 * Opens the Seqpad editor on either supplied text or the current selection, and writes the result
 * back over the selected span of the target sequence. run shows the dialog on the calling thread
 * and stops when it yields no edit or no replacement. It also refuses to empty a target that is
 * the selection itself. Otherwise it hands a replacing edit to the document's editViewer, which
 * runs it.
 */
package org.taldavik.modules.seqviewer.lines;

import java.awt.Toolkit;
import java.util.Map;
import java.util.logging.Level;

import org.mellavio.modules.biocore.sequences.SelectionSequence;
import org.biojava.bio.symbol.Edit;
import org.biojava.bio.symbol.IllegalAlphabetException;
import org.biojava.bio.symbol.SymbolList;
import org.biojava.utils.ChangeVetoException;
import org.biojavax.bio.seq.RichLocation;
import org.biojavax.bio.seq.RichSequence;
import org.taldavik.ibe.taldavik.dialogs.Dialogs;
import org.taldavik.ibe.seqcore.seqpad.SeqpadPanel;
import org.taldavik.modules.seqformat.source.SeqEditSupport;
import org.openide.util.NbBundle;

 final class SeqpadEditTask implements Runnable {
        
        private String  text;
        final SelectionSequence  selection;
        private boolean complement;
        final RichSequence target;
        private DNALiner liner;

        SeqpadEditTask(DNALiner liner, String text,SelectionSequence sel, boolean complement,RichSequence target) {
            this.liner=liner;
            this.text=text;
            this.selection=sel;
            this.complement=complement;
            this.target=target;
        }

        @Override
        public final void run() {
            final Edit edit = text == null ?
                SeqpadPanel.showSeqpad(selection, complement)
                :
                SeqpadPanel.showSeqpad(text, complement);
            
            final RichSequence    sequence = edit != null ? (RichSequence)edit.replacement : null;
            final Map             map = edit != null ? edit.props : null;
            if (sequence == null)
               return;
            // The test is by reference, so an empty result is rejected only when target is the
            // same object as selection; an empty result against another target deletes the span.
            if ((sequence.length() == 0) && (target == selection)) {
               String title=NbBundle.getMessage(DNALiner.class, "LBL_ViewerTitle");
               String descr=NbBundle.getMessage(DNALiner.class, "MSG_seqdeletion");
               Dialogs.notifyError(title,descr);
               return;
            }
            SeqEditSupport.BioExceptionalRunnable h1=new SeqEditSupport.BioExceptionalRunnable() {
                private RichSequence replacement=sequence;
                private Map  props=map;
                @Override
                public final void run() throws ChangeVetoException {
                    Edit  inner;
                    final RichLocation selectionLocation=selection.getSelectionLocation();
                    // Replaces selection.length() symbols starting at the selection location's
                    // minimum. For example, a selection at min 120 of length 15 with an empty
                    // result becomes Edit(120, 15, EMPTY_LIST), which removes positions 120
                    // through 134.
                    if (replacement.length() == 0)
                         inner = new Edit(selectionLocation.getMin(), selection.length(), SymbolList.EMPTY_LIST, props);
                    else
                         inner = new Edit(selectionLocation.getMin(), selection.length(), replacement, props);

                    // Out-of-range positions and symbols outside the target's alphabet are logged
                    // at INFO under the target's name and answered with a beep. A
                    // ChangeVetoException is not caught here and propagates to editViewer.
                    try {
                        target.edit(inner);
                    } catch (IndexOutOfBoundsException ex) {                                        
                        DNALiner.logger.log(Level.INFO, target.getName(), ex);
                        Toolkit.getDefaultToolkit().beep();
                    } catch (IllegalAlphabetException ex) {
                        DNALiner.logger.log(Level.INFO, target.getName(), ex);
                        Toolkit.getDefaultToolkit().beep();
                    }
                }
            };
            liner.getDocument().editViewer(h1);
        }

    }
