/*
 * Walks a selection as a HighlightsSequence that repeats each row's selected columns across the
 * leaf lines drawn for that row. For each DNA leaf line the selection touches, moveNext computes a
 * start trim and an end trim relative to that line. It then yields the same trimmed span on each
 * leaf line under that line's parent, skipping SpaceLine leaves reached through the iterator.
 * Iteration stops once the group of the DNA line holding selectionEnd has been drained.
 */
package org.taldavik.modules.seqviewer.highlighting;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.swing.text.AttributeSet;

import org.taldavik.modules.seqviewer.LineUtilities;
import org.taldavik.modules.seqviewer.ViewerDocument;
import org.taldavik.modules.seqviewer.lines.DNALine;
import org.taldavik.modules.seqviewer.lines.SpaceLine;
import org.taldavik.modules.seqviewer.lines.ViewLine;
import org.netbeans.spi.editor.highlighting.HighlightsSequence;

/**
 * Implementation of highlight sequence for the sequence viewer.
 *
 */
public class SequenceHighlight implements HighlightsSequence {

    private ViewerDocument document;
    private ViewLine currentLine;        //current iterator processed line
    private ViewLine currentLeafLine;    //current leaf processed line 
    private int selectionStart;          //Start of the selection
    private int selectionEnd;            //End offset of selection
    /**
     * startTrim and endTrim are offsets within the current DNA line; adding them to any sibling
     * line's start gives that line's segment.
     */
    private int startTrim;               //Start trim
    private int endTrim;                 //end trim
    private AttributeSet attributes;     //Attributes
    private int segmentStart;            //Segment start offset
    private int segmentEnd;              //Segment end offset
    /**
     * Becomes false once the DNA line that contains selectionEnd has been reached.
     */
    private boolean hasMore = true;      //Indicates is there more
    private Iterator<ViewLine> lineIterator;//Iterator over line set
    private final static Object CONST = new Object();

    public SequenceHighlight(ViewerDocument document, AttributeSet attributes,
            int selectionStart, int selectionEnd) {
        this.document = document;
        // get optimal presentation of the selection
        int[] offsets = LineUtilities.getOffsetsSelection(document, selectionStart, selectionEnd);
        this.selectionStart = offsets[0];
        this.selectionEnd = offsets[1];
        this.attributes = attributes;
    }

    public SequenceHighlight(ViewerDocument document,
            int selectionStart, int selectionEnd, AttributeSet attributes) {
        this.document = document;
        this.selectionStart = selectionStart;
        this.selectionEnd = selectionEnd;
        this.attributes = attributes;
    }

    @Override
    public boolean moveNext() {
        // First phase: yield the remaining sibling lines of the current group.
        if (lineIterator != null) {
            if (!lineIterator.hasNext()) {
                lineIterator = null;
            } else {
                while (lineIterator.hasNext()) {
                    currentLine = lineIterator.next();
                    if (!(currentLine instanceof SpaceLine)) {
                        segmentStart = currentLine.getStartOffset()
                                + startTrim;
                        segmentEnd = currentLine.getStartOffset()
                                + endTrim;

                        return true;

                    }
                }

            }
        }
        if (lineIterator == null) {
            if (!hasMore) {
                return false;
            }
            // Second phase: move to the next DNA line; the first one is the line holding
            // selectionStart, so only that line gets a nonzero start trim.
            if (currentLeafLine == null) {
                currentLeafLine = document.getCachedLeafLine(1,
                        selectionStart);
                assert currentLeafLine instanceof DNALine : "Start offset: " + selectionStart + " is incorrect";
                startTrim = selectionStart - currentLeafLine.getStartOffset();
            } else {
                currentLeafLine = LineUtilities.findNextLine(currentLeafLine);
                startTrim = 0;
            }
            // Example: a DNA line from 0 to 60 with a selection from 10 to 200 gives startTrim 10
            // and endTrim 60; if the next DNA line runs from 180 to 240, it gives startTrim 0 and
            // endTrim 20 and ends the walk.
            if (currentLeafLine.getEndOffset() < selectionEnd) {
                endTrim = currentLeafLine.getEndOffset() - currentLeafLine.getStartOffset();
            } else {
                endTrim = selectionEnd - currentLeafLine.getStartOffset();
                hasMore = false;
            }

            ViewLine root = currentLeafLine.getParent();
            List<ViewLine> lines = new ArrayList<ViewLine>();
            LineUtilities.collectLeafLines(lines, root);
            lineIterator = lines.iterator();
            // The first collected leaf is returned right away, without the SpaceLine check used in
            // the first phase.
            currentLine = lineIterator.next();
            segmentStart = currentLine.getStartOffset()
                    + startTrim;
            segmentEnd = currentLine.getStartOffset()
                    + endTrim;
        }
        return true;
    }

    @Override
    public int getStartOffset() {
        return segmentStart;
    }

    @Override
    public int getEndOffset() {
        if (segmentEnd != segmentStart) {
            // Example with a document width of 61: a segment ending at 122 on a line exactly 61
            // offsets long is shortened to 121; empty segments are never changed.
            if ((segmentEnd % document.getDocWidth()) == 0) { // right end
                if ((currentLine.getEndOffset() - currentLine.getStartOffset()) == document.getDocWidth()) {
                    // full line - don't highlight the first char of the next line
                    --segmentEnd;
                }
            }
        }
        return segmentEnd;
    }

    public AttributeSet getAttributes() {
        return attributes;
    }
}
