/*
 * Shows caret and pointer positions in sequence coordinates rather than document offsets. It
 * attaches mouse listeners to the editor component when the UI's component is set and detaches
 * them when it is cleared, and it shows the sequence position under the pointer. A delayed caret
 * listener works out the selection start, end and length from the caret's dot and mark. For a
 * selection shorter than a size limit it also shows N- and C-terminal translations of the first
 * selected sequence and its length modulo 3. Both paths skip work or clear fields while the
 * document's line tree is invalid, empty or awaiting an update.
 */
package org.taldavik.modules.seqviewer;

import java.awt.event.ActionEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.beans.PropertyChangeEvent;

import javax.swing.SwingUtilities;
import javax.swing.text.Caret;
import javax.swing.text.JTextComponent;

import org.biojava.bio.seq.Sequence;
import org.taldavik.modules.seqcore.ui.SeqStatusBar;
import org.taldavik.modules.seqviewer.lines.DNALine;
import org.taldavik.modules.seqviewer.lines.ViewLine;
import org.netbeans.editor.EditorUI;

/**
 * Status Bar implementation for Sequence Viewer component.
 * Perform operations similar to StatusBar impl, but keeps the positions w.r.t.
 * the actual sequence
 */

public class ViewerStatusBar extends SeqStatusBar implements MouseListener, MouseMotionListener {
    
    /** Delay (in ms) for the listener invocation. */
    private final int listenerDelay = 10;
    /** Listener delegate to perform actions. */
    private CaretListener caretListener;
    
    public ViewerStatusBar(EditorUI ui) {
        super(ui);
    }
    
    /**
     * Besides the superclass handling, moves this bar's mouse listeners along with the "component"
     * property: a new component receives them, and a null new value means they are removed from
     * the old one.
     */
    @Override
    public void propertyChange(PropertyChangeEvent evt) {
        super.propertyChange(evt);
        if ("component".equals(evt.getPropertyName())) {
            JTextComponent localComp = (JTextComponent) evt.getNewValue();
            if (localComp != null) {
                localComp.addMouseMotionListener(this);
                localComp.addMouseListener(this);
            }
            else {
                localComp = (JTextComponent) evt.getOldValue();
                localComp.removeMouseMotionListener(this);
                localComp.removeMouseListener(this);
            }
        }
    }

    @Override
    public void mouseClicked(MouseEvent e) {
    }

    @Override
    public void mousePressed(MouseEvent e) {
    }

    @Override
    public void mouseReleased(MouseEvent e) {
    }

    @Override
    public void mouseEntered(MouseEvent e) {
    }

    @Override
    public void mouseExited(MouseEvent e) {
        // On leaving the component the position field keeps its label but drops the number.
        setText("seqposition", " " + labelPosition + ":");
    }

    @Override
    public void mouseDragged(MouseEvent e) {
        
    }

    @Override
    public void mouseMoved(MouseEvent e) {
        // Converts the pointer to a document offset with viewToModel, then to a sequence position
        // with LineUtilities.getSeqPosition. Nothing is written while the document needs a line
        // update or the root line is invalid or has no children.
        JTextComponent localComp = editorUI.getComponent();
        Caret reqd = getCaret();

        if (localComp != null && reqd != null) {
            ViewerDocument viewdoc = (ViewerDocument) localComp.getDocument();
            ViewLine rootLine = viewdoc.getViewLineRootElement();
            if (viewdoc.needLineUpdate() || (!rootLine.isValid()) || (rootLine.getElementCount() <= 0)) {
                // Is the document currently being processed.
                // DO NOTHING
                return;
            }
            
            int mousePos = localComp.viewToModel(e.getPoint());
            mousePos = LineUtilities.getSeqPosition(viewdoc, mousePos);
            setText("seqposition", " " + labelPosition + ": " + String.valueOf(mousePos));
        }
    }
    
    /**
     * Lazily creates one listener for this bar, using the 10 ms delay.
     */
    protected CaretListener getCaretListener() {
        if (caretListener == null) {
            caretListener = new ViewerCaretListener(listenerDelay);
        }
        return caretListener;
    }
    
    /**
     * Class to manage caret events as and when they are generated.
     */
    public class ViewerCaretListener extends CaretListener {

        private ViewerCaretListener(int delay) {
            super(delay);
        }
        
        /**
         * Empties every field this listener writes; used when no valid DNA position can be shown.
         */
        private void clearStatus() {
            setText("seqposition", "");
            setText("startsel", "");
            setText("endsel", "");
            setText("lengthsel", "");
            setText("transnterm", "");
            setText("transorf", "");
            setText("transcterm", "");
        }
        
        /**
         * Action performed when the caret movement is recieved
         */
        public void actionPerformed(ActionEvent e) {
            // if this timer is not running in event dispatch thread
            if (!SwingUtilities.isEventDispatchThread()) {
                // Off the event dispatch thread nothing is computed; all fields are cleared
                // instead.
                clearStatus();
                return;
            }
            
            Caret reqd = getCaret();
            JTextComponent localComp = editorUI.getComponent();
            
            if (localComp != null && reqd != null) {
                // First get the offset in the sequence
                ViewerDocument viewdoc = (ViewerDocument) localComp.getDocument();
                ViewLine rootLine = viewdoc.getViewLineRootElement();
                // An invalid or empty root line means the view is being recreated, so the fields
                // are cleared rather than computed from a partial tree.
                if ((!rootLine.isValid()) || (rootLine.getElementCount() <= 0)) {
                    // The view is being recreated.
                    clearStatus();
                    return;
                }
                int dotOffset = reqd.getDot(), dotSeqOffset;
                int markOffset = reqd.getMark(), markSeqOffset;
                // check the current line length
                ViewLine taken;
                // Dot and mark are clamped to the document length so the leaf-line lookups get an
                // offset inside the document.
                if (dotOffset > viewdoc.getLength()) {
                    dotOffset = viewdoc.getLength();
                }
                if (markOffset > viewdoc.getLength()) {
                    markOffset = viewdoc.getLength();
                }
                
                // Sequence coordinate is the leaf line's sequence start plus the distance from the
                // line's start offset. For example, a line starting at offset 120 with sequence
                // start 61 maps offset 130 to 71. If no line is found, the method returns and
                // leaves the fields as they were.
                taken = viewdoc.getCachedLeafLine(2, dotOffset);
                if (taken != null) {
                    dotSeqOffset = taken.getSequenceStart() + (dotOffset - taken.getStartOffset());
                }
                else {
                    // There is some problem with the document.
                    // Document update?
                    // Keep quiet.
                    return;
                }
                
                taken = viewdoc.getCachedLeafLine(2, markOffset);
                if (taken != null) {
                    markSeqOffset = taken.getSequenceStart() + (markOffset - taken.getStartOffset());
                }
                else {
                    // There is some problem with the document.
                    // Document update?
                    // Keep quiet.
                    return;
                }
                
                // Start and end are ordered whatever the selection direction. The end is
                // exclusive: dot 71 and mark 80 give length 9 and an end label of 79.
                int startSeqOffset = Math.min(dotSeqOffset, markSeqOffset);
                int endSeqOffset = Math.max(dotSeqOffset, markSeqOffset);
                int selLength = endSeqOffset - startSeqOffset;
                if (selLength < 0) {
                    selLength = 0;
                }
                
                // At this point taken holds the mark's line; if that line is not a DNALine, every
                // field is cleared.
                if (!(taken instanceof DNALine)) {
                    clearStatus();
                    return;
                }
                
                if (selLength > 0) {
                    String msg = " " + labelStart + ": " + String.valueOf(startSeqOffset);
                    setText("startsel", msg);
                    
                    msg = " " + labelEnd + ": " + String.valueOf(endSeqOffset - 1);
                    setText("endsel", msg);
                    
                    msg = " " + labelLength + ": " + String.valueOf(selLength);
                    setText("lengthsel", msg);
                } else {
                    // With no selection, start is shown and length is 0. End shows endSeqOffset -
                    // 1, except at sequence position 1, where the end field is left blank.
                    String msg = " " + labelStart + ": " + String.valueOf(startSeqOffset);
                    setText("startsel", msg);
                    
                    if (endSeqOffset != 1) {
                        msg = " " + labelEnd + ": " + String.valueOf(endSeqOffset - 1);
                    } else {
                        msg = "";
                    }
                    setText("endsel", msg);
                    msg = " " + labelLength + ": " + "0";
                    setText("lengthsel", msg);
                }

                String NTermSequence = "";
                String CTermSequence = "";
                String ORFSequence = "";
                // Translate only the first selected sequence.
                SequenceViewerComponent viewComp = SequenceViewerComponent.getViewerComponent(localComp);
                // Translation needs the viewer component and a non-empty selection. Only the first
                // selected sequence is used, and only when it is shorter than
                // MAXIMUM_TRANSLATEDSEQUENCE.
                if (viewComp != null && selLength > 0) {
                    // get sequences in the current selection
                    Sequence[] selectedSequences = viewComp.getSelectedSequences();
                    if (selectedSequences != null && selectedSequences.length != 0) {
                        if (selectedSequences[0].length() < MAXIMUM_TRANSLATEDSEQUENCE) {
                            NTermSequence = NTranslate(selectedSequences[0]);
                            CTermSequence = CTranslate(selectedSequences[0]);
                            // The labels and the frame value are added only for a non-empty
                            // N-terminal translation. The frame value is the length modulo 3, so
                            // 10 residues give 1.
                            if (NTermSequence.length() > 0) {
                                ORFSequence = " " + String.valueOf(selectedSequences[0].length() % 3);
                                NTermSequence = " " + labelTranslation + ": " + NTermSequence;
                                CTermSequence = " " + CTermSequence;
                            }
                        }
                    }
                }
                // All three translation fields are written on every path that reaches here, so an
                // earlier translation is blanked when the selection is empty or too long.
                setText("transnterm", NTermSequence);
                setText("transorf", ORFSequence);
                setText("transcterm", CTermSequence);
            }
        }
    }

}
