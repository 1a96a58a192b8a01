/*
 * Builds, for one sequence viewer, the two sets of layers it draws with. createLines returns the
 * extra sequence lines: a DNA line, six TranslationLiner instances for frames 1 to 6, symbols,
 * labels, two CDS lines and restriction sites, each tagged with a string id and an integer
 * position. createLayers returns the NetBeans editor highlight layers, each placed in a z-order
 * rack. Both methods fill an ArrayList in a fixed order and copy it into an array of matching
 * size. No state is kept between calls apart from the shared logger.
 */
package org.taldavik.modules.seqviewer.lines;

import java.util.ArrayList;
import java.util.logging.Logger;

import org.taldavik.ibe.seqviewer.lines.LineLayer;
import org.taldavik.ibe.seqviewer.lines.LineLayerFactory;
import org.taldavik.modules.seqviewer.ViewerDocument;
import org.taldavik.modules.seqviewer.features.CDSLiner;
import org.taldavik.modules.seqviewer.features.LabelLiner;
import org.taldavik.modules.seqviewer.features.RestrictionLiner;
import org.taldavik.modules.seqviewer.features.SymbolLiner;
import org.taldavik.modules.seqviewer.highlighting.CDSHighlighter;
import org.taldavik.modules.seqviewer.highlighting.DNAColorHighlighting;
import org.taldavik.modules.seqviewer.highlighting.DNAHighlighter;
import org.taldavik.modules.seqviewer.highlighting.LabelCoHighlighter;
import org.taldavik.modules.seqviewer.highlighting.LabelHighlighter;
import org.taldavik.modules.seqviewer.highlighting.MotifHighlighting;
import org.taldavik.modules.seqviewer.highlighting.RestrictionHighlighter;
import org.taldavik.modules.seqviewer.highlighting.SequenceBackgroundHighlighter;
import org.taldavik.modules.seqviewer.highlighting.SequenceBlockHighlighting;
import org.taldavik.modules.seqviewer.highlighting.SequenceSiteHighlighter;
import org.taldavik.modules.seqviewer.highlighting.SequenceTipHighlighter;
import org.taldavik.modules.seqviewer.highlighting.SymbolCoHighlighter;
import org.taldavik.modules.seqviewer.highlighting.SymbolColorHighlighting;
import org.taldavik.modules.seqviewer.highlighting.SymbolHighlighter;
import org.taldavik.modules.seqviewer.highlighting.TranslationHighlighter;
import org.taldavik.modules.seqviewer.translation.TranslationLiner;
import org.netbeans.spi.editor.highlighting.HighlightsLayer;
import org.netbeans.spi.editor.highlighting.HighlightsLayerFactory;
import org.netbeans.spi.editor.highlighting.ZOrder;

public class ViewerLineLayerFactory  implements LineLayerFactory {

    private static final Logger logger = Logger.getLogger(ViewerLineLayerFactory.class.getName());
    
    /**
     * Returns a new array of twelve line layers on every call, in insertion order: DNA, the six
     * frames, symbols, labels, sense CDS, inverse CDS, restriction sites. Each liner is built over
     * the same context document cast to ViewerDocument, so the context must carry a
     * ViewerDocument; any other document type makes the first cast throw ClassCastException before
     * anything is returned.
     */
    public LineLayer[] createLines(Context ctx) {
        logger.fine("Creating lines for viewer");
        ArrayList<LineLayer> llayers = new ArrayList<LineLayer>();
        llayers.add(LineLayer.create("org.taldavik.modules.seqviewer.lines.DNALiner", 0, new DNALiner((ViewerDocument)ctx.getDocument())));
        //adding widgets for translation for each frame
        for (int j = 1; j < 7; j++) {
            // j runs from 1 to 6, one liner per frame. frameToID and frameToZpos turn the frame
            // number into the layer id and position, and the same number goes to the liner itself,
            // so id, position and content stay matched for each frame.
            llayers.add(LineLayer.create(TranslationLiner.frameToID(j), TranslationLiner.frameToZpos(j), new TranslationLiner((ViewerDocument)ctx.getDocument(), j)));
        }
        // Symbols and labels get mirrored positions -2000 and 2000. The two CDS lines below use
        // +10000 and -10000, and each CDSLiner receives that same value in its constructor. The
        // #SEN and #INV suffixes keep the two CDS layer ids distinct, although both layers use one
        // class.
        llayers.add(LineLayer.create("org.taldavik.modules.seqviewer.features.SymbolLiner", -2000, new SymbolLiner((ViewerDocument)ctx.getDocument())));
        llayers.add(LineLayer.create("org.taldavik.modules.seqviewer.features.LabelLiner", 2000, new LabelLiner((ViewerDocument)ctx.getDocument())));
        //adding line for cathegory: CDS: sensi
        llayers.add(LineLayer.create("org.taldavik.modules.seqviewer.features.CDSLiner#SEN", 10000, new CDSLiner((ViewerDocument)ctx.getDocument(), 10000)));
        //adding line for cathegory: CDS: inv
        llayers.add(LineLayer.create("org.taldavik.modules.seqviewer.features.CDSLiner#INV", -10000, new CDSLiner((ViewerDocument)ctx.getDocument(), -10000)));
        llayers.add(LineLayer.create("org.taldavik.modules.seqviewer.features.RestrictionLiner", 20000, new RestrictionLiner((ViewerDocument)ctx.getDocument())));
        
        // An array of exactly the list's size lets toArray fill it in place instead of allocating
        // another, and the array keeps the insertion order built above.
        final LineLayer[] lLayers = new LineLayer[llayers.size()];
        llayers.toArray(lLayers);
        return lLayers;
    }

    /**
     * Returns an empty array when the context document is not a ViewerDocument, so other documents
     * get none of these layers; otherwise it returns sixteen. Every highlighter is built over the
     * editor component from the context. Every layer is created with the fixed-size flag set to
     * true, which declares that its highlights do not change the metrics of the rendered text.
     */
    public HighlightsLayer[] createLayers(HighlightsLayerFactory.Context context) {
        logger.fine("Creating layers for viewer");
        ArrayList<HighlightsLayer> list = new ArrayList<HighlightsLayer>();

        if (context.getDocument() instanceof ViewerDocument) {
            // Layers in SHOW_OFF_RACK sit above the DEFAULT_RACK layers further down, and within a
            // rack a higher position is painted over a lower one. MotifHighlighting,
            // SequenceBlockHighlighting, DNAColorHighlighting and SymbolColorHighlighting are
            // passed in as highlight containers themselves. The ...Highlighter classes instead
            // hand over their container through getHighlights().
            list.add(HighlightsLayer.create("org.taldavik.modules.seqviewer.highlighting.MotifHighlighting", ZOrder.SHOW_OFF_RACK.forPosition(100), true, new MotifHighlighting(context.getComponent())));
            list.add(HighlightsLayer.create("org.taldavik.modules.seqviewer.highlighting.SequenceBlockHighlighting", ZOrder.SHOW_OFF_RACK.forPosition(200), true, new SequenceBlockHighlighting(context.getComponent())));
            list.add(HighlightsLayer.create("org.taldavik.modules.seqviewer.highlighting.SequenceSiteHighlighter", ZOrder.SHOW_OFF_RACK.forPosition(300), true, new SequenceSiteHighlighter(context.getComponent()).getHighlights()));
            list.add(HighlightsLayer.create("org.taldavik.modules.seqviewer.highlighting.SequenceBlockHighlighting", ZOrder.SHOW_OFF_RACK.forPosition(100), true, new SequenceBlockHighlighting(context.getComponent())));


            list.add(HighlightsLayer.create("org.taldavik.modules.seqviewer.highlighting.SequenceTipHighlighter", ZOrder.SHOW_OFF_RACK.forPosition(400), true, new SequenceTipHighlighter(context.getComponent()).getHighlights()));

            // At position 10, this background layer is the lowest of the default-rack layers here.
            // DNA colouring at 20, symbol colouring at 80 and the position-100 layers are all
            // drawn over it.
            list.add(HighlightsLayer.create("org.taldavik.modules.seqviewer.highlighting.SequenceBackgroundHighlighter", ZOrder.DEFAULT_RACK.forPosition(10), true, new SequenceBackgroundHighlighter(context.getComponent()).getHighlights()));
            list.add(HighlightsLayer.create("org.taldavik.modules.seqviewer.highlighting.DNAColorHighlighing", ZOrder.DEFAULT_RACK.forPosition(20), true, new DNAColorHighlighting(context.getComponent())));
            list.add(HighlightsLayer.create("org.taldavik.modules.seqviewer.highlighting.SequenceSelectionHighlighter", ZOrder.DEFAULT_RACK.forPosition(100), true, new DNAHighlighter(context.getComponent()).getHighlights()));
            list.add(HighlightsLayer.create("org.taldavik.modules.seqviewer.highlighting.RESelectionHighlighter", ZOrder.DEFAULT_RACK.forPosition(100), true, new RestrictionHighlighter(context.getComponent()).getHighlights()));
            list.add(HighlightsLayer.create("org.taldavik.modules.seqviewer.highlighting.CDSLineHighlighter", ZOrder.DEFAULT_RACK.forPosition(100), true, new CDSHighlighter(context.getComponent()).getHighlights()));            
            list.add(HighlightsLayer.create("org.taldavik.modules.seqviewer.highlighting.SymbolHighlighter", ZOrder.DEFAULT_RACK.forPosition(100), true, new SymbolHighlighter(context.getComponent()).getHighlights()));
            list.add(HighlightsLayer.create("org.taldavik.modules.seqviewer.highlighting.SymbolColorHighlighting", ZOrder.DEFAULT_RACK.forPosition(80), true, new SymbolColorHighlighting(context.getComponent())));

            list.add(HighlightsLayer.create("org.taldavik.modules.seqviewer.highlighting.SymbolCoHighlighter", ZOrder.DEFAULT_RACK.forPosition(100), true, new SymbolCoHighlighter(context.getComponent()).getHighlights()));
            list.add(HighlightsLayer.create("org.taldavik.modules.seqviewer.highlighting.LabelHighlighter", ZOrder.DEFAULT_RACK.forPosition(100), true, new LabelHighlighter(context.getComponent()).getHighlights()));
            list.add(HighlightsLayer.create("org.taldavik.modules.seqviewer.highlighting.LabelCoHighlighter", ZOrder.DEFAULT_RACK.forPosition(100), true, new LabelCoHighlighter(context.getComponent()).getHighlights()));
            list.add(HighlightsLayer.create("org.taldavik.modules.seqviewer.highlighting.TranslationHighlighter", ZOrder.DEFAULT_RACK.forPosition(100), true, new TranslationHighlighter(context.getComponent()).getHighlights()));
        }

        final HighlightsLayer[] hLayers = new HighlightsLayer[list.size()];
        list.toArray(hLayers);

        return hLayers;
    }
}
