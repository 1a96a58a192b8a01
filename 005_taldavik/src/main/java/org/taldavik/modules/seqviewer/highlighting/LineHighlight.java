/*
 * Feeds highlight ranges to the editor highlighting API as a HighlightsSequence: moveNext steps
 * forward, then getStartOffset, getEndOffset and getAttributes read the current range. Ranges come
 * from a list of feature bindings, from the highlight locations of Highlightable lines in a
 * container, or, in FullLine, from whole lines. One attribute set is used for all ranges of an
 * instance. Ends that fall on a multiple of the document width are pulled back by one.
 */
package org.taldavik.modules.seqviewer.highlighting;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.swing.text.AttributeSet;

import org.taldavik.ibe.seqviewer.lines.LineContainer;
import org.taldavik.modules.seqviewer.ViewerDocument;
import org.taldavik.modules.seqviewer.features.FeatureBinding;
import org.taldavik.modules.seqviewer.lines.ViewLine;
import org.netbeans.spi.editor.highlighting.HighlightsSequence;

/**
 * Highlights sequence over highlightable line offsets or feature bindings.
 *
 */
public class LineHighlight implements HighlightsSequence {

    private ViewerDocument document;
    /**
     * Each entry holds an absolute start, an absolute end and the start offset of its line;
     * getEndOffset uses the last value.
     */
    private List<int[]> offsets;
    private Iterator<int[]> offsetIterator;
    private int[] currentOffsets;
    /**
     * When set, bindings take priority over offsetIterator in every accessor.
     */
    private Iterator<FeatureBinding> bindingIterator;
    private FeatureBinding currentBinding;
    private AttributeSet attributes;

    /**
     * Leaves document and both iterators null, so it only serves a subclass that overrides every
     * accessor, as FullLine does.
     */
    private LineHighlight(AttributeSet attributes) {
        this.attributes = attributes;
    }

    /**
     * Create sequence with constant attribute set
     *
     * @param document   the document
     * @param lines      the container of lines
     * @param attributes the attribute set
     */
    public LineHighlight(ViewerDocument document, LineContainer lines, AttributeSet attributes) {
        this.document = document;
        offsets = new ArrayList();
        for (ViewLine line : lines.getLines()) {
            if (line instanceof Highlightable) {
                Highlightable hl = (Highlightable) line;
                // Locations are relative to their line; a line starting at 100 with location {3,
                // 7} yields {103, 107, 100}.
                int startOffset = line.getStartOffset();
                List<int[]> lineOffs = hl.getHighlightLocations(attributes);
                for (int[] lineOff : lineOffs) {
                    offsets.add(new int[]{
                                startOffset + lineOff[0],
                                startOffset + lineOff[1],
                                startOffset});
                }
            }
        }
        offsetIterator = offsets.iterator();
        this.attributes = attributes;
    }

    public LineHighlight(ViewerDocument document, List<FeatureBinding> featureBindings, AttributeSet attributes) {
        this.document = document;
        bindingIterator = featureBindings.iterator();
        this.attributes = attributes;
    }

    /**
     * The path is fixed for the object's life: bindingIterator if set, otherwise offsetIterator.
     * The accessors read whatever element this call last moved to.
     */
    public boolean moveNext() {
        if (bindingIterator != null) {
            if (bindingIterator.hasNext()) {
                currentBinding = bindingIterator.next();
                return true;
            }
        } else {
            if (offsetIterator != null && offsetIterator.hasNext()) {
                currentOffsets = offsetIterator.next();
                return true;
            }
        }
        return false;
    }

    public int getStartOffset() {
        if (bindingIterator != null) {
            return currentBinding.getStartOffset();
        } else if (offsetIterator != null) {
            return currentOffsets[0];
        } else {
            return 0;
        }
    }

    public int getEndOffset() {
        int endOffs = 0;
        if (bindingIterator != null) {
            endOffs = currentBinding.getEndOffset();
            // A non-empty binding ending on a multiple of getDocWidth() ends one earlier; with
            // width 60, start 45 and end 60 it ends at 59.
            if (endOffs != getStartOffset() && endOffs % document.getDocWidth() == 0) {
                endOffs--;
            }
        } else if (offsetIterator != null) {
            endOffs = currentOffsets[1];
            // For line ranges this only applies when the range ends exactly one width past its
            // line start. With width 60, end 180 on a line starting at 120 becomes 179, but end
            // 240 on that line stays 240.
            if (endOffs != getStartOffset() && endOffs % document.getDocWidth() == 0 && endOffs - currentOffsets[2] == document.getDocWidth()) {
                endOffs--;
            }
        }
        return endOffs;
    }

    public AttributeSet getAttributes() {
        return attributes;
    }

    /**
     * Sequence covering the full offsets of each line in a container.
     */
    public static class FullLine extends LineHighlight {

        private Iterator<ViewLine> lineIterator;
        private ViewLine currentLine;

        public FullLine(LineContainer lines, AttributeSet attributes) {
            super(attributes);
            this.lineIterator = lines.getLines().iterator();
        }

        @Override
        public boolean moveNext() {
            if (lineIterator.hasNext()) {
                currentLine = lineIterator.next();
                return true;
            }
            return false;
        }

        @Override
        public int getStartOffset() {
            return currentLine.getStartOffset();
        }

        @Override
        public int getEndOffset() {
            int endOffs = currentLine.getEndOffset();
            // An empty line keeps equal start and end instead of ending before it starts.
            if (endOffs != getStartOffset()) {
                endOffs--;
            }
            return endOffs;
        }
    }
}
