/*
 * Colours the sequence text for those extra features of the document's sequence that carry a valid
 * colour. A rebuild runs through the document's postrenderViewer, builds a fresh bag from each
 * feature's location blocks, and swaps it into the live bag. Changes to the live bag are forwarded
 * to this container's listeners. The rebuild runs once at construction and again whenever the
 * innermost cause of a sequence change event has the SEQUENCE type.
 */
package org.taldavik.modules.seqviewer.highlighting;

import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.text.AttributeSet;
import javax.swing.text.JTextComponent;

import org.biojava.bio.symbol.Location;
import org.biojava.utils.ChangeEvent;
import org.biojava.utils.ChangeType;
import org.biojavax.bio.seq.RichFeature;
import org.biojavax.bio.seq.RichSequence;
import org.taldavik.ibe.seqcore.sequences.ColorNames;
import org.taldavik.ibe.seqcore.sequences.Colorable;
import org.taldavik.ibe.seqcore.sequences.ExtraFeatureHolder;
import org.taldavik.modules.seqcore.sequences.features.ColorUtilities;
import org.taldavik.modules.seqviewer.DocumentSequenceChangeEvent;
import org.taldavik.modules.seqviewer.DocumentSequenceListener;
import org.taldavik.modules.seqviewer.ViewerDocument;
import org.netbeans.api.editor.mimelookup.MimeLookup;
import org.netbeans.api.editor.mimelookup.MimePath;
import org.netbeans.api.editor.settings.FontColorSettings;
import org.netbeans.spi.editor.highlighting.HighlightsChangeEvent;
import org.netbeans.spi.editor.highlighting.HighlightsChangeListener;
import org.netbeans.spi.editor.highlighting.HighlightsSequence;
import org.netbeans.spi.editor.highlighting.support.AbstractHighlightsContainer;
import org.netbeans.spi.editor.highlighting.support.OffsetsBag;
import org.openide.util.WeakListeners;

/**
 * This class manages feature colouring on Sequence strings
 */
public class DNAColorHighlighting extends AbstractHighlightsContainer implements
        DocumentSequenceListener, HighlightsChangeListener {

    private static final Logger logger = Logger
            .getLogger(MotifHighlighting.class.getName());

    public static final String LAYER_TYPE_ID = "org.taldavik.modules.seqviewer.highlighting.DNAColorHighlighing"; // NOI18N

    private final ViewerDocument document;

    private final OffsetsBag highlights;

    public DNAColorHighlighting(JTextComponent component) {
        super();
        this.document = (ViewerDocument) component.getDocument();
        // Registered weakly, so the document does not keep this container alive.
        this.document.addDocumentSequenceListener((DocumentSequenceListener) WeakListeners.create(DocumentSequenceListener.class, this, this.document));
        this.highlights = new OffsetsBag(this.document);
        // Any change in the bag is passed on as a highlights change over the same range.
        this.highlights.addHighlightsChangeListener(this);
        rebuildHighlights();
    }

    public void highlightChanged(HighlightsChangeEvent event) {
        fireHighlightsChange(event.getStartOffset(), event.getEndOffset());
    }

    public HighlightsSequence getHighlights(int startOffset, int endOffset) {
        return this.highlights.getHighlights(startOffset, endOffset);
    }

    /**
     * The live bag is captured in a local so the deferred runnable updates this container's bag.
     */
    private void rebuildHighlights() {

        final ViewerDocument doc = this.document;
        final OffsetsBag target = this.highlights;

        doc.postrenderViewer(new Runnable() {

            public final void run() {

                // The new highlights are built apart from the live bag, and setHighlights replaces
                // the live contents in one call, so readers never see a half-filled set.
                OffsetsBag ob = new OffsetsBag(doc);

                RichSequence sequence = document.getSequence();
                // A sequence without extra features leaves the new bag empty, which clears all
                // colouring once it is swapped in.
                if ((sequence != null) && (sequence instanceof ExtraFeatureHolder)) {

                    String mimeType = "text/biology-seq-viewer"; // NOI18N
                    MimePath mimePath = MimePath.parse(mimeType);
                    FontColorSettings fcs = MimeLookup.getLookup(mimePath).lookup(FontColorSettings.class);

                    Iterator it = ((ExtraFeatureHolder) sequence).extraFeatures();
                    while (it.hasNext()) {
                        RichFeature extraFeature = (RichFeature) it.next();
                        // Each feature's colour maps to a named font and colour setting; features
                        // whose colour is not valid get no highlight.
                        int color = ColorUtilities.getColorFromFeature(extraFeature);
                        if(ColorUtilities.isValidColor(color)) {
                            AttributeSet as = fcs.getFontColors(
                                    ColorNames.getColorName(color));
                            Iterator at = extraFeature.getLocation().blockIterator();
                            while(at.hasNext()) {
                                Location loc = (Location)at.next();
                                // DNAHighlight maps the block's sequence positions to one or more
                                // document ranges, and only ranges whose end is above their start
                                // are added.
                                HighlightsSequence hs = new DNAHighlight(document,
                                     as, loc.getMin(), loc.getMax());
                                while(hs.moveNext()) {
                                    int startOff = hs.getStartOffset();
                                    int endOff = hs.getEndOffset();
                                    if(endOff > startOff)
                                        ob.addHighlight(startOff, endOff, as);
                                }
                            }
                        }
                    }
                }
                target.setHighlights(ob);
                logger.log(Level.FINE, "DNA Highlighted");
            }
        });
    }

    public void sequenceChange(DocumentSequenceChangeEvent event) {
        ChangeEvent ce = event.getChangeEvent();
        // An event with no underlying change is ignored.
        if (ce == null) {
            return;
        }
        // Chained events are followed to the innermost one, and only that event's type decides
        // whether to rebuild.
        while (ce.getChainedEvent() != null) {
            ce = ce.getChainedEvent();
        }
        ChangeType ct = ce.getType();
        if (Colorable.SEQUENCE == ct) {
            this.rebuildHighlights();
        }
    }
}
