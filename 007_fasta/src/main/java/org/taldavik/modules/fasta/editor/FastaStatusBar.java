/*
 * Keeps the FASTA editor's status bar in step with the caret. One listener, made on first request,
 * reads the selected sequence from the active editor component. It writes the sequence length and,
 * for type 1 sequences under the size bound, the N-terminal and C-terminal translations with the
 * frame remainder, and clears the fields that do not apply.
 */
package org.taldavik.modules.fasta.editor;

import java.awt.event.ActionEvent;

import javax.swing.SwingUtilities;

import org.biojava.bio.seq.Sequence;
import org.taldavik.modules.seqcore.ui.SeqStatusBar;
import org.netbeans.editor.EditorUI;

public class FastaStatusBar extends SeqStatusBar {

    private int delay = 10;
    private CaretListener caretListener;

    /** Creates a new instance of FastaStatusBar */
    public FastaStatusBar(EditorUI ui) {
        super(ui);
    }

    /**
     * The listener is made on the first call and the same instance is returned afterwards.
     */
    protected CaretListener getCaretListener() {
        if (this.caretListener == null) {
            // The delay is read only here, so changing the field later has no effect on a listener
            // that already exists.
            this.caretListener = this.new FastaCaretListener(this.delay);
        }
        return this.caretListener;
    }

    public class FastaCaretListener extends CaretListener {

        private FastaStatusBar statusBar;

        private FastaCaretListener(int delay) {
            super(delay);
            this.statusBar = FastaStatusBar.this;
        }

        public void actionPerformed(ActionEvent evt) {

            // Status bar text is changed only on the event dispatch thread; a call from any other
            // thread leaves every field as it was.
            if (!SwingUtilities.isEventDispatchThread()) {
                return;
            }

            FastaEditorSupport.FastaEditorComponent jtc = (FastaEditorSupport.FastaEditorComponent) this.statusBar.getTopComponent();
            if (jtc == null) {
                return;
            }

            int type = jtc.getSequenceType();
            Sequence seq = jtc.getSelectedSequence();

            // With no selected sequence the four position and selection fields are emptied, and
            // control falls through to empty the three translation fields as well.
            if (seq == null) {
                this.statusBar.setText("seqposition", "");
                this.statusBar.setText("startsel", "");
                this.statusBar.setText("endsel", "");
                this.statusBar.setText("lengthsel", "");
            } else {

                String str = " " + this.statusBar.labelLength + ": " + String.valueOf(seq.length());
                this.statusBar.setText("lengthsel", str);

                // Any case not handled here, including a non-empty selection of another type,
                // drops to the clearing steps below.
                if (type == 1 && seq.length() < SeqStatusBar.MAXIMUM_TRANSLATEDSEQUENCE) {

                    String nterm = "";
                    String orf = "";
                    String cterm = "";

                    if (seq.length() != 0) {
                        nterm = this.statusBar.NTranslate(seq);
                        cterm = this.statusBar.CTranslate(seq);

                        if (nterm.length() > 0) {
                            // Remainder of the length over three: 10 symbols gives " 1". All three
                            // texts stay empty when the N-terminal translation is empty.
                            orf = " " + String.valueOf(seq.length() % 3);
                            nterm = " " + this.statusBar.labelTranslation + ": " + nterm;
                            cterm = " " + cterm;
                        }
                    }
                    this.statusBar.setText("transnterm", nterm);
                    this.statusBar.setText("transorf", orf);
                    this.statusBar.setText("transcterm", cterm);
                    // Returning here keeps the clearing steps below from overwriting the texts
                    // just set.
                    return;
                }
            }
            this.statusBar.setText("transnterm", "");
            this.statusBar.setText("transorf", "");
            this.statusBar.setText("transcterm", "");
        }
    }
}
