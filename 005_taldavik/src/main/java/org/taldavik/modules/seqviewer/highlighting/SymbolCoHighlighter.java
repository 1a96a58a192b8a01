/*
 * Highlights, on request, the symbol bindings that belong to a feature site, using the
 * "symbol-cosite" attributes. The bindings come from the first SymbolLiner registered for the
 * document in LineManager, found lazily, and are passed in start-offset order to a single
 * LineHighlight.
 */
package org.taldavik.modules.seqviewer.highlighting;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.logging.Logger;

import javax.swing.text.AttributeSet;
import javax.swing.text.JTextComponent;

import org.taldavik.modules.seqviewer.ViewerDocument;
import org.taldavik.modules.seqviewer.features.FeatureBinding;
import org.taldavik.modules.seqviewer.features.SymbolLiner;
import org.taldavik.modules.seqviewer.lines.LineManager;
import org.taldavik.modules.seqviewer.sequences.FeatureSite;

public class SymbolCoHighlighter extends BaseHighlighter {

    public static final String LAYER_ID = "org.taldavik.modules.seqviewer.highlighting.SymbolCoHighlighter";

    private final ViewerDocument document;

    private SymbolLiner liner;
    private final AttributeSet cositeAttributes;

    static {
        Logger.getLogger(SymbolCoHighlighter.class.getName());
    }

    public SymbolCoHighlighter(JTextComponent component) {
        super(component);
        this.document = (ViewerDocument) component.getDocument();
        this.cositeAttributes = getAttributeSet("symbol-cosite");
        // Registered on the component under LAYER_ID so it can be looked up from there.
        component.putClientProperty(LAYER_ID, this);
    }

    /**
     * Returns the cached liner or looks up the document's first SymbolLiner container; while none
     * exists it returns null and the lookup is repeated on the next call.
     */
    public SymbolLiner getLiner() {
        if (liner == null) {
            List l = LineManager.getInstance().getLineContainers(document, SymbolLiner.class);
            if (!l.isEmpty()) {
                SymbolLiner line = (SymbolLiner) l.get(0);
                this.liner = line;
            }
        }
        return liner;
    }

    /**
     * Highlights the symbol bindings of the given feature site.
     */
    public void highlightFeatureLabel(FeatureSite feature) {
        // Clearing first means a null feature or a missing liner leaves nothing highlighted.
        clearBag();

        if (feature == null)
            return;
        SymbolLiner liner = getLiner();
        if (liner == null)
            return;

        // sort by start offset
        Set<FeatureBinding> featLabels = new TreeSet<FeatureBinding>(new Comparator() {
            public int compare(Object o1, Object o2) {
                FeatureBinding b1 = (FeatureBinding) o1;
                FeatureBinding b2 = (FeatureBinding) o2;
                return b1.getStartOffset() - b2.getStartOffset();
            }
        });
        
        featLabels.addAll(liner.getFeatureSiteBinding(feature));

        List<FeatureBinding> labels = new ArrayList<FeatureBinding>();
        for (FeatureBinding binding : featLabels) {
            labels.add((FeatureBinding) binding);
        }
        // All bindings go into one LineHighlight; when the liner reports none, the list passed is
        // empty.
        addAllHighlights(new LineHighlight(getDocument(), labels, cositeAttributes));
    }

    @Override
    public void clearBag() {
        super.clearBag();
    }

}
