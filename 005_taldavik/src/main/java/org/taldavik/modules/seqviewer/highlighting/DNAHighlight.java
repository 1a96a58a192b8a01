package org.taldavik.modules.seqviewer.highlighting;

import javax.swing.text.AttributeSet;

import org.taldavik.modules.seqviewer.LineUtilities;
import org.taldavik.modules.seqviewer.ViewerDocument;
import org.taldavik.modules.seqviewer.lines.DNALine;
import org.taldavik.modules.seqviewer.lines.ViewLine;
import org.netbeans.spi.editor.highlighting.HighlightsSequence;

/**
 * Highlighting of a motif region of a sequence
 */
public class DNAHighlight implements HighlightsSequence {

    // The document we are working on
    private ViewerDocument document;

    // The current line associated with last movenext call;
    private ViewLine currentLine;

    // The start postion of the motif to be Highlaighted
    private int startPosition;

    // The end position of the motif to be Highlaighted
    private int endPosition;

    // The start offset on the line to be highlighted
    private int startInLine;

    // The end offser on the line to be highlighted.
    private int endInLine;

    // The attribute set use for higlighting
    private AttributeSet attributes;

    // The current start offset from last move next call
    private int startOffset;

    // The current end offset from last move next call
    private int endOffset;

    // Is there more higlighting required
    private boolean hasMore = true;

    // Do we hae a pending previous line
    private boolean pendingPrevLine = false;

    // Do we have a pending next line
    private boolean pendingNextLine = false;

    /**
     * Set only by the offset constructor; it turns on the echo on the -10 sibling line.
     */
    private boolean absoluteOffsets = false;

    /**
     * Constructor
     *
     * @param document
     *            document containing the DNA viewer
     * @param attributes
     *            highlighting attributes to be applied
     * @param start
     *            start of motif region
     * @param end
     *            end of motif region
     */
    public DNAHighlight(ViewerDocument document,
            AttributeSet attributes, int start, int end) {
        this.document = document;
        // Sequence positions start..end are mapped to document offsets; the other constructor
        // takes offsets as given.
        int[] offsets = LineUtilities.getOffsetsSelection(document, start, end);
        this.startPosition = offsets[0];
        this.endPosition = offsets[1];
        this.attributes = attributes;
    }

    public DNAHighlight(ViewerDocument document, int start, int end,
            AttributeSet attributes) {
        this.document = document;
        this.startPosition = start;
        this.endPosition = end;
        this.attributes = attributes;
        this.absoluteOffsets = true;
    }

    /**
     * Move on to the next highlight area
     *
     * @return true - yes has a next highlight otherwise false
     */
    public boolean moveNext() {

        if (pendingPrevLine && absoluteOffsets) {
            pendingPrevLine = false;
            ViewLine parentLine = (ViewLine) currentLine.getParentElement();
            boolean added = false;
            int newLineIndex = LineUtilities.findPositionIndex(parentLine,
                    -10);
            if (newLineIndex != -1) {
                ViewLine line = (ViewLine) parentLine
                        .getElement(newLineIndex);
                startOffset = line.getStartOffset() + startInLine;
                endOffset = line.getStartOffset() + endInLine;
                added = true;
            }
            if (added) {
                return true;
            }
        }
        if (pendingNextLine) {
            pendingNextLine = false;
            ViewLine parentLine = (ViewLine) currentLine.getParentElement();
            boolean added = false;
            int newLineIndex = LineUtilities.findPositionIndex(parentLine,
                    -20);
            if (newLineIndex != -1) {
                ViewLine line = (ViewLine) parentLine
                        .getElement(newLineIndex);
                startOffset = line.getStartOffset() + startInLine;
                endOffset = line.getStartOffset() + endInLine;
                added = true;
            }
            if (added) {
                return true;
            }
        }

        if (!hasMore) {
            return false;
        }

        // The first call finds the leaf line holding startPosition. Later calls start at column 0
        // of the next line.
        if (currentLine == null) {
            currentLine = document.getCachedLeafLine(1,
                    startPosition);
            startOffset = startPosition;
            startInLine = startPosition - currentLine.getStartOffset();
            assert (startPosition == 0 || (currentLine instanceof DNALine)) : "Start offset: "
                    + startPosition + " is incorrect";
        } else {
            currentLine = LineUtilities.findNextLine(currentLine);
            if (currentLine == null) {
                return false;
            }
            startOffset = currentLine.getStartOffset();
            startInLine = 0;
        }

        // The segment is clipped at the line end. The line holding endPosition gives the last
        // segment.
        if (currentLine.getEndOffset() < endPosition) {
            endOffset = currentLine.getEndOffset();
        } else {
            endOffset = endPosition;
            hasMore = false;
        }

        // Column kept so the sibling echoes cover the same span.
        endInLine = endOffset - currentLine.getStartOffset();

        pendingPrevLine = true;
        pendingNextLine = true;

        return true;

    }

    /**
     * get start offset of next highlight region
     *
     * @return start offset
     */
    public int getStartOffset() {
        return startOffset;
    }

    /**
     * get end offset of next highlight region
     *
     * @return end offset
     */
    public int getEndOffset() {
        // A segment ending on a multiple of the doc width on a full-width line loses its last
        // offset. Example: width 60, segment 120..180 gives 179. The field is changed, so repeat
        // calls return the same value.
        if (endOffset != startOffset && (endOffset % document.getDocWidth()) == 0 && currentLine.getEndOffset() - currentLine
                .getStartOffset() == document.getDocWidth()) {
            endOffset--;
        }
        return endOffset;

    }

    /**
     * get the attribute set to be applied to next highlight region
     *
     * @return attribute set to be applied
     */
    public AttributeSet getAttributes() {
        return attributes;
    }
}
