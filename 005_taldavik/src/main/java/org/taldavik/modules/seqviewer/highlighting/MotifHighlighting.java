/*
 * Keeps a highlight layer of sequence-search hits for one viewer component. It rebuilds at
 * construction, on updateMotifs, and when SequenceFindSupport reports a change to the search text
 * or the highlight switch. A rebuild runs only for the last focused component and is posted
 * through postrenderViewer. It fills a new OffsetsBag that replaces the live bag's contents in one
 * step. Changes to the live bag are forwarded as this container's change events, and edits drop
 * highlights around the edited range until the next rebuild.
 */
package org.taldavik.modules.seqviewer.highlighting;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.JTextComponent;

import org.biojavax.bio.seq.RichSequence;
import org.taldavik.modules.seqviewer.ViewerDocument;
import org.taldavik.modules.seqviewer.search.SequenceFindSupport;
import org.netbeans.api.editor.EditorRegistry;
import org.netbeans.spi.editor.highlighting.HighlightsChangeEvent;
import org.netbeans.spi.editor.highlighting.HighlightsChangeListener;
import org.netbeans.spi.editor.highlighting.HighlightsSequence;
import org.netbeans.spi.editor.highlighting.support.AbstractHighlightsContainer;
import org.netbeans.spi.editor.highlighting.support.OffsetsBag;
import org.openide.util.WeakListeners;

public class MotifHighlighting extends AbstractHighlightsContainer implements PropertyChangeListener, DocumentListener, HighlightsChangeListener {

    private static final Logger log = Logger.getLogger(MotifHighlighting.class.getName());

    public static final String LAYER_TYPE_ID =
            "org.taldavik.modules.seqviewer.highlighting.MotifHighlighting"; // NOI18N
    private final JTextComponent component;
    private final ViewerDocument document;
    /**
     * Live bag behind getHighlights; this object listens to it so every change in it reaches the
     * composite highlighting.
     */
    private final OffsetsBag highlights;

    /**
     * Creates new motif highlighting layer
     *
     * @param component target component of this highlights layer
     */
    public MotifHighlighting(JTextComponent component) {
        this.component = component;
        this.document = (ViewerDocument) component.getDocument();
        // Document and search listeners are weak, so neither the document nor the shared
        // SequenceFindSupport instance keeps this layer alive.
        document.addDocumentListener(WeakListeners.document(this, document));
        document.attachMotifLayer(this);
        highlights = new OffsetsBag(document);
        highlights.addHighlightsChangeListener(this);
        SequenceFindSupport.getInstance().addPropertyChangeListener(WeakListeners.propertyChange(this, SequenceFindSupport.getInstance()));
        refreshMotifs();
    }

    public void updateMotifs() {
        refreshMotifs();
    }

    @Override
    public HighlightsSequence getHighlights(int i, int i2) {
        return highlights.getHighlights(i, i2);
    }

    /*
     * Delegates the highlights change on the delegate layer
     * to the composite highlighting.
     * @param event 
     */
    public void highlightChanged(HighlightsChangeEvent event) {
        // Forwards the same offset range that changed in the bag.
        fireHighlightsChange(event.getStartOffset(), event.getEndOffset());
    }

    public void propertyChange(PropertyChangeEvent evt) {
        // A null property name means any property may have changed, so it triggers a rebuild too.
        if (evt.getPropertyName() == null || "find-what".equals(evt.getPropertyName()) || "find-highlight-search".equals(evt.getPropertyName())) {
            refreshMotifs();
        }
    }

    public void insertUpdate(DocumentEvent e) {
        // An insertion drops highlights from one before to one after its offset, clamped to the
        // document; an insert at offset 0 clears 0 to 1.
        highlights.removeHighlights(
                Math.max(e.getOffset() - 1, 0),
                Math.min(e.getOffset() + 1, document.getLength()),
                false);
    }

    public void removeUpdate(DocumentEvent e) {
        // A removal drops highlights over exactly the removed range.
        highlights.removeHighlights(e.getOffset(), e.getOffset() + e.getLength(), false);
    }

    public void changedUpdate(DocumentEvent e) {
    }

    private void refreshMotifs() {
        JTextComponent focused = EditorRegistry.lastFocusedComponent();
        // Unfocused viewers skip the rebuild and keep their current highlights.
        if (component == focused) {
            document.postrenderViewer(new Runnable() {
                public final void run() {
                    OffsetsBag freshHL = new OffsetsBag(document);
                    RichSequence seq = document.getSequence();
                    if (seq != null && isHighlightSearchEnabled(MotifHighlighting.this)) {
                        try {
                            // The result is read as start and end pairs; the loop below stops at
                            // the array end or at the first pair whose start is -1.
                            int[] searchBlocks = SequenceFindSupport.getInstance().getBlocks(new int[]{-1, -1}, document, 1, seq.length());

                            assert searchBlocks.length % 2 == 0 : "Wrong number of block offsets"; // NOI18N
                            AttributeSet attribs = BaseHighlighter.getAttributeSet("highlight-seq-search"); // NOI18N
                            for (int i = 0; i < searchBlocks.length / 2 && searchBlocks[2 * i] != -1; i++) {
                                // Each block is handed on with its end reduced by one, and each
                                // resulting piece is added only if it is non-empty.
                                HighlightsSequence blockHL = new DNAHighlight(document, attribs, searchBlocks[2 * i], searchBlocks[2 * i + 1] - 1);
                                while (blockHL.moveNext()) {
                                    int hlStartOff = blockHL.getStartOffset();  // hl begin
                                    int hlEndOff = blockHL.getEndOffset();      // hl end
                                    if (hlEndOff > hlStartOff) {
                                        freshHL.addHighlight(hlStartOff, hlEndOff, attribs);
                                    }
                                }
                            }
                        } catch (BadLocationException ex) {
                            log.log(Level.INFO, ex.getMessage(), ex);
                        }
                    }
                    // Always runs, so a missing sequence or a disabled highlight switch leaves the
                    // layer empty.
                    highlights.setHighlights(freshHL);
                }
            });
        }

    }

    static boolean isHighlightSearchEnabled(MotifHighlighting layer) {
        Object obj = SequenceFindSupport.getInstance().getFindProperty("find-highlight-search"); // NOI18N
        // Only a Boolean true enables highlighting; a missing or non-Boolean property counts as
        // off.
        return obj instanceof Boolean && ((Boolean) obj).booleanValue();
    }
}
