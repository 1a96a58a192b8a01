/*
 * Highlights, with the feature co-selection attributes, the label bindings that belong to one
 * feature site. The constructor registers this highlighter as a client property of the component
 * under LAYER_ID. The label liner is found lazily through LineManager and cached.
 * highlightFeatureLabel always clears the bag first, then adds the site's bindings, sorted by
 * start offset, as one LineHighlight.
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
import org.taldavik.modules.seqviewer.features.LabelLiner;
import org.taldavik.modules.seqviewer.lines.LineManager;
import org.taldavik.modules.seqviewer.sequences.FeatureSite;

/**
 * Highlighter for labels corresponding to a given feature site.
 */
public class LabelCoHighlighter extends BaseHighlighter {

    private static final Logger logger =
            Logger.getLogger(LabelCoHighlighter.class.getName());
    public static final String LAYER_ID =
            "org.taldavik.modules.seqviewer.highlighting.LabelCoHighlighter";
    private final ViewerDocument document;
    private LabelLiner liner;
    private final AttributeSet coSiteAttributes;

    public LabelCoHighlighter(JTextComponent desc) {
        super(desc);
        document = (ViewerDocument) desc.getDocument();
        coSiteAttributes =
                BaseHighlighter.getAttributeSet(HighlightsColorNames.FEATURE_COSELECTION_COLORING);
        desc.putClientProperty(LAYER_ID, this);
    }

    /**
     * Caches the first LabelLiner found for the document; if none exists yet, the method returns
     * null and looks again on the next call.
     */
    public LabelLiner getLiner() {
        if (liner == null) {
            List liners =
                    LineManager.getInstance().getLineContainers(document, LabelLiner.class);
            if (!liners.isEmpty()) {
                liner = (LabelLiner) liners.get(0);
            }
        }
        return liner;
    }

    public void highlightFeatureLabel(FeatureSite site) {
        clearBag();

        // A null site or a missing liner leaves the highlights empty.
        if (site == null) {
            return;
        }

        LabelLiner liner = getLiner();
        if (liner == null) {
            return;
        }
        
        // Sorting by start offset also drops bindings that share a start offset with one already
        // added: starts 30, 10, 30 leave 10 and 30.
        Set<FeatureBinding> lineBindings =
                new TreeSet<FeatureBinding>(new Comparator() {
            @Override
            public int compare(Object o1, Object o2) {
                FeatureBinding fb1 = (FeatureBinding) o1;
                FeatureBinding fb2 = (FeatureBinding) o2;
                return fb1.getStartOffset() - fb2.getStartOffset();
    }
        });
        lineBindings.addAll(liner.getFeatureSiteBinding(site));

        // Copies the bindings into a list, keeping their sorted order.
        List bindings = new ArrayList<FeatureBinding>();
        for (FeatureBinding binding : lineBindings) {
            bindings.add(binding);
        }

        addAllHighlights(new LineHighlight(getDocument(), bindings, coSiteAttributes));
    }

    @Override
    public void clearBag() {
        super.clearBag();
    }
}
