/*
 * Highlights container for a search-result block. An OffsetsBag holds the highlights, and its
 * change events are forwarded to the container's own listeners. The constructor hooks the layer
 * into the component through SequenceFindSupport. highlightBlock rebuilds the bag inside the
 * document's render call, and gethighlightedBlock reads the first stored range back.
 */
package org.taldavik.modules.seqviewer.highlighting;

import java.util.logging.Logger;

import javax.swing.text.AttributeSet;
import javax.swing.text.JTextComponent;

import org.taldavik.modules.seqviewer.ViewerDocument;
import org.taldavik.modules.seqviewer.search.SequenceFindSupport;
import org.netbeans.spi.editor.highlighting.HighlightsChangeEvent;
import org.netbeans.spi.editor.highlighting.HighlightsChangeListener;
import org.netbeans.spi.editor.highlighting.HighlightsSequence;
import org.netbeans.spi.editor.highlighting.support.AbstractHighlightsContainer;
import org.netbeans.spi.editor.highlighting.support.OffsetsBag;

/**
 * This class highlights the block of the search results
 *
 */
public class SequenceBlockHighlighting extends AbstractHighlightsContainer
        implements HighlightsChangeListener {

    public static final String LAYER_TYPE_ID =
            "org.taldavik.modules.seqviewer.highlighting.SequenceBlockHighlighting"; // NOI18N

    private OffsetsBag highlightsBag;
    private ViewerDocument document;
    private static final Logger logger =
            Logger.getLogger(SequenceBlockHighlighting.class.getName());

    public SequenceBlockHighlighting(JTextComponent textComponent) {
        super();
        document = (ViewerDocument) textComponent.getDocument();
        highlightsBag = new OffsetsBag(document);
        // Without this listener, changes to the bag would not be forwarded to the container's
        // listeners.
        highlightsBag.addHighlightsChangeListener(this);
        //sets this as highlight of the component
        SequenceFindSupport.getInstance().hookLayer(this, textComponent);
    }

    public String getLayerTypeId() {
        return LAYER_TYPE_ID;
    }

    @Override
    public HighlightsSequence getHighlights(int startOffset, int endOffset) {
        return highlightsBag.getHighlights(startOffset,
                endOffset);
    }

    @Override
    public void highlightChanged(HighlightsChangeEvent event) {
        fireHighlightsChange(event.getStartOffset(), event.getEndOffset());
    }

    public void highlightBlock(final int start, final int end, final String attributeName) {

        document.render(new Runnable() {

            @Override
            public final void run() {
                // A start or end of -1 clears the block instead of painting.
                if (start == -1 || end == -1) {
                    highlightsBag.clear();
                    return;
                }
                AttributeSet attributeSet = BaseHighlighter.getAttributeSet(attributeName);
                // Highlights go into a fresh bag first, and setHighlights then swaps them in at
                // once, so the previous block disappears in the same change.
                OffsetsBag bag = new OffsetsBag(document);
                DNAHighlight dna = new DNAHighlight(document,
                        attributeSet, start, end);
                while (dna.moveNext()) {
                    int s = dna.getStartOffset();
                    int e = dna.getEndOffset();
                    // Empty segments from DNAHighlight are skipped.
                    if (e > s) {
                        bag.addHighlight(s, e, attributeSet);
                    }
                }
                highlightsBag.setHighlights(bag);
            }
        });

    }

    /**
     * Gets the start and end off the highlighted block
     */
    public int[] gethighlightedBlock() {
        int[] result;
        // The full int range covers the whole bag; only the first highlight is returned, or null
        // when the bag is empty.
        HighlightsSequence sequence = highlightsBag.getHighlights(Integer.MIN_VALUE, Integer.MAX_VALUE);
        if (sequence.moveNext()) {
            result = new int[]{sequence.getStartOffset(), sequence.getEndOffset()};
        } else {
            result = null;
        }
        return result;
    }
}
