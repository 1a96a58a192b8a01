/*
 * Paints one background range over the sequence with the "sequence-background" attributes; each
 * call to highlight clears the previous range before adding the new one.
 */
package org.taldavik.modules.seqviewer.highlighting;

import java.util.logging.Logger;

import javax.swing.text.AttributeSet;
import javax.swing.text.JTextComponent;

/**
 * Simple highlighter for sequence display
 */
public class SequenceBackgroundHighlighter extends BaseHighlighter {

    private static final Logger logger =
            Logger.getLogger(SequenceBackgroundHighlighter.class.getName());
    /**
     * Constant Layer ID
     */
    public static final String LAYER_ID =
            "org.taldavik.modules.seqviewer.highlighting.SequenceBackgroundHighlighter"; // NOI18N
    /**
     * Attributes
     */
    private final AttributeSet attributes;

    public SequenceBackgroundHighlighter(JTextComponent component) {
        super(component);
        attributes = BaseHighlighter.getAttributeSet("sequence-background");// NOI18N
        // Stores itself as a client property under LAYER_ID, so other code can fetch this
        // highlighter from the component.
        component.putClientProperty(LAYER_ID, this);
    }

    public void highlight(int start, int end) {
        clearBag();
        addAllHighlights(new SequenceHighlight(getDocument(),
                start, end, attributes));
    }
}
