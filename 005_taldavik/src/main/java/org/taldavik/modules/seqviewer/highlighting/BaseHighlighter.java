/*
 * Shared base for the viewer's highlighters. It binds to a text component holding a ViewerDocument
 * and keeps one offsets bag that subclasses fill and clear. It also finds sibling highlighters
 * stored on the same component as client properties.
 */
package org.taldavik.modules.seqviewer.highlighting;

import java.util.logging.Logger;

import javax.swing.text.AttributeSet;
import javax.swing.text.JTextComponent;
import javax.swing.text.SimpleAttributeSet;

import org.taldavik.modules.seqviewer.ViewerDocument;
import org.netbeans.api.editor.mimelookup.MimeLookup;
import org.netbeans.api.editor.mimelookup.MimePath;
import org.netbeans.api.editor.settings.FontColorSettings;
import org.netbeans.spi.editor.highlighting.HighlightsContainer;
import org.netbeans.spi.editor.highlighting.HighlightsSequence;
import org.netbeans.spi.editor.highlighting.support.OffsetsBag;

/**
 * The Base Highlighter all the other motifHighlighters are based
 */
public class BaseHighlighter {

    private JTextComponent component;

    private ViewerDocument document;

    private final OffsetsBag highlights;

    /**
     * Looks up the named font and colour setting for the viewer's MIME type in the editor
     * settings. Returns an empty attribute set when that name has no setting.
     */
    protected static AttributeSet getAttributeSet(String attributeName) {

        String mimeType = "text/biology-seq-viewer"; // NOI18N
        MimePath mimePath = MimePath.parse(mimeType);
        FontColorSettings fcs = MimeLookup.getLookup(mimePath).lookup(FontColorSettings.class);
        AttributeSet as = fcs.getFontColors(attributeName);

        if (as != null) {
            return as;
        }

        return SimpleAttributeSet.EMPTY;

    }

    private static final Logger LOG = Logger.getLogger(SequenceSiteHighlighter.class.getName());

    /**
     * The component's document must be a ViewerDocument or the cast fails. The bag is tied to that
     * document, and the true flag makes it merge overlapping highlights.
     */
    public BaseHighlighter(JTextComponent component) {
        this.component = component;
        this.document = (ViewerDocument) this.component.getDocument();
        this.highlights = new OffsetsBag(this.document, true);

    }

    protected void clearBag() {
        this.highlights.clear();
    }

    public HighlightsContainer getHighlights() {
        return this.highlights;
    }

    protected void addAllHighlights(HighlightsSequence hs) {
        this.highlights.addAllHighlights(hs);
    }

    protected void removeHighlights(int startOffset, int endOffset, boolean lazyUpdate) {
        this.highlights.removeHighlights(startOffset, endOffset, lazyUpdate);
    }

    protected final JTextComponent getComponent() {
        return this.component;
    }

    protected final ViewerDocument getDocument() {
        return this.document;
    }

    /**
     * These three lookups read client properties keyed by the highlighter's full class name. They
     * return null unless that highlighter has been stored on this component under that key.
     */
    protected SequenceSiteHighlighter getSequenceHighLighter() {
        return (SequenceSiteHighlighter) getComponent().getClientProperty(
                "org.taldavik.modules.seqviewer.highlighting.SequenceSiteHighlighter");
    }

    protected LabelCoHighlighter getLabelCoHighlighter() {
        return (LabelCoHighlighter) getComponent().getClientProperty(
                "org.taldavik.modules.seqviewer.highlighting.LabelCoHighlighter");
    }

    protected SymbolCoHighlighter getSymbolCoHighlighter() {
        return (SymbolCoHighlighter) getComponent().getClientProperty(
                "org.taldavik.modules.seqviewer.highlighting.SymbolCoHighlighter");
    }

}
