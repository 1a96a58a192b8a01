/*
 * Colours the sequence viewer's text by binding colour: each coloured FeatureBinding of the
 * document's SymbolLiner is painted with the editor font-colour style named after its colour
 * index. Highlights live in an OffsetsBag whose change events are forwarded as this container's
 * own, and getHighlights reads straight from it. The bag is rebuilt at construction and whenever a
 * sequence change arrives whose innermost chained event is a Colorable FEATURE or SEQUENCE change.
 * Each rebuild is queued on the event thread, handed to the document's postrenderViewer, and
 * builds a complete new bag that replaces the old contents in one setHighlights call.
 */
package org.taldavik.modules.seqviewer.highlighting;

import java.awt.Color;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.SwingUtilities;
import javax.swing.text.AttributeSet;
import javax.swing.text.JTextComponent;

import org.biojava.utils.ChangeEvent;
import org.biojava.utils.ChangeType;
import org.taldavik.ibe.seqcore.sequences.ColorNames;
import org.taldavik.ibe.seqcore.sequences.Colorable;
import org.taldavik.modules.seqcore.sequences.features.ColorUtilities;
import org.taldavik.modules.seqviewer.DocumentSequenceChangeEvent;
import org.taldavik.modules.seqviewer.DocumentSequenceListener;
import org.taldavik.modules.seqviewer.ViewerDocument;
import org.taldavik.modules.seqviewer.features.FeatureBinding;
import org.taldavik.modules.seqviewer.features.SymbolLiner;
import org.taldavik.modules.seqviewer.lines.LineManager;
import org.netbeans.api.editor.mimelookup.MimeLookup;
import org.netbeans.api.editor.mimelookup.MimePath;
import org.netbeans.api.editor.settings.FontColorSettings;
import org.netbeans.spi.editor.highlighting.HighlightsChangeEvent;
import org.netbeans.spi.editor.highlighting.HighlightsChangeListener;
import org.netbeans.spi.editor.highlighting.HighlightsSequence;
import org.netbeans.spi.editor.highlighting.support.AbstractHighlightsContainer;
import org.netbeans.spi.editor.highlighting.support.OffsetsBag;
import org.openide.util.WeakListeners;

public class SymbolColorHighlighting extends AbstractHighlightsContainer
        implements DocumentSequenceListener, HighlightsChangeListener {
    
    private static final Logger logger = Logger.getLogger(MotifHighlighting.class.getName());

    public static final String LAYER_TYPE_ID = "org.taldavik.modules.seqviewer.highlighting.SymbolColorHighlighting";

    private final ViewerDocument document;

    private final OffsetsBag highlights;

    SymbolLiner liner;
    public SymbolColorHighlighting(JTextComponent component) {
        this.document = (ViewerDocument) component.getDocument();
        // The listener is held weakly, so registering with the document does not keep this
        // container alive.
        document.addDocumentSequenceListener((DocumentSequenceListener) WeakListeners.create(DocumentSequenceListener.class, this, document));
        highlights = new OffsetsBag(document);
        highlights.addHighlightsChangeListener(this);
        refreshHighlights();
    }

    /**
     * Relays the bag's changed range so the editor repaints exactly those offsets.
     */
    public void highlightChanged(HighlightsChangeEvent event) {
        fireHighlightsChange(event.getStartOffset(), event.getEndOffset());
    }

    public HighlightsSequence getHighlights(int startOffset, int endOffset) {
        return highlights.getHighlights(startOffset, endOffset);
    }

    private void refreshHighlights() {
        final ViewerDocument document = this.document;
        final OffsetsBag highlights = this.highlights;
        final Runnable cmd = new Runnable() {
            
            public void run() {
                // The liner is looked up on first use and cached; if none is registered yet the
                // rebuild does nothing and the lookup is tried again on the next refresh.
                if (liner == null) {
                    List l = LineManager.getInstance().getLineContainers(document, SymbolLiner.class);
                    if (!l.isEmpty()) {
                        SymbolLiner line = (SymbolLiner) l.get(0);
                        liner = line;
                    }
                }
                SymbolLiner line = liner;
                if (line == null) {
                    return;
                }
                String mimeType = "text/biology-seq-viewer";
                MimePath mimePath = MimePath.parse(mimeType);
                // Styles come from the viewer MIME type's font-colour settings, keyed by each
                // binding's colour name.
                final FontColorSettings fontColors = (FontColorSettings) MimeLookup.getLookup(mimePath).lookup(FontColorSettings.class);
                // A fresh bag replaces the old highlights in a single setHighlights call, so
                // bindings whose colour was removed lose their highlight too.
                final OffsetsBag bag = new OffsetsBag(document);

                List<FeatureBinding> bindings = line.getColoredBindings();

                for (FeatureBinding binding : bindings) {
                    int colorIndex = binding.getColor();
                    // Invalid colour indices and colours whose foreground is white are skipped,
                    // leaving that text in its default colours.
                    if (ColorUtilities.isValidColor(colorIndex)) {
                        Color color = ColorNames.getForegroundColorValue(colorIndex);
                        if (color.getRGB() != Color.WHITE.getRGB()) {
                            String colorName = ColorNames.getColorName(colorIndex);
                            AttributeSet a = fontColors.getFontColors(colorName);
                            bag.addHighlight(binding.getStartOffset(), binding.getEndOffset(), a);
                        }
                    }
                }

                highlights.setHighlights(bag);
                logger.log(Level.FINE, "Feature Symbol Colored");
            }
        };

        SwingUtilities.invokeLater(new Runnable() {
            
            public void run() {
                document.postrenderViewer(cmd);
            }
        });
    }

    public void sequenceChange(DocumentSequenceChangeEvent evt) {
        ChangeEvent tmp = evt.getChangeEvent();
        if (tmp == null) {
            return;
        }
        // Follows the chain to its last event; only that event's type decides whether colours are
        // rebuilt, and an event with no ChangeEvent is ignored.
        while (tmp.getChainedEvent() != null) {
            tmp = tmp.getChainedEvent();
        }
        ChangeType type = tmp.getType();
        if (Colorable.FEATURE == type || Colorable.SEQUENCE == type) {
            refreshHighlights();
        }
    }

}
