package org.taldavik.modules.seqviewer.lines;

import java.util.ArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.Document;
import javax.swing.text.Element;
import javax.swing.text.Position;

import org.taldavik.ibe.seqviewer.lines.LineContainer;
import org.taldavik.modules.seqviewer.LineUtilities;
import org.taldavik.modules.seqviewer.ViewerDocument;
import org.taldavik.modules.seqviewer.lexer.ViewerTokenId;
import org.netbeans.editor.BaseDocument;

/**
 * A node in the tree of view lines. Leaf lines own a span of document text followed by a newline;
 * non-leaf lines derive their offsets from their children.
 */
public class BasicViewLine implements ViewLine {

    private static final Logger logger = Logger.getLogger(BasicViewLine.class.getName());
    private ViewLine parent;
    private ArrayList<ViewLine> children;
    private String name;
    /**
     * MIN_VALUE means the position is undefined; such lines are appended at the end and never
     * commit text.
     */
    private int position = Integer.MIN_VALUE;
    /**
     * Holds the text of line when the underlying document space of the line
     * is yet to be allocated.
     */
    private String viewText;
    /**
     * When initialized each line will define both a start offset in the document
     * and a width (amount of underlying document space). Calling initialize()
     * commits the line to the document at the latest setStartOffset().
     */
    private boolean initialized;
    private Position startPosition;
    /**
     * Represents the documents offset at which the line starts. Calculated
     * or set by call to setStartOffset().
     */
    private int startOffset;
    private Document cachedDocument;
    /**
     * Length of text in the view document space. Subclasses must set
     * the width after construction if they want to initialize the line
     * before viewing. This value must be updated as contents are added
     * and removed during viewing.
     */
    private int width = 0;
    private boolean viewTextPending;
    private final Object lock = new Object();
    private int childCapacity = 5;
    private boolean valid;
    private boolean leaf;
    private LineContainer container;
    /**
     * Marks a position within the children where we expect to find the child 
     * mapping for the next offset which will be asked for.
     */
    private transient int elementIndexHint = 0;

    /**
     * Creates a new line. Non-leaf lines keep children lines, leaf lines
     * keep sequence text.
     */
    public BasicViewLine(String name, ViewLine parent, LineContainer container, boolean isLeaf) {
        this.parent = parent;
        this.container = container;
        assert name != null && name.length() > 0;
        this.name = name;
        this.leaf = isLeaf;
        if (!isLeaf) {
            children = new ArrayList<ViewLine>();
        }
        // Non-leaf lines start valid; leaf lines become valid only once a start offset is set.
        if (!isLeaf()) {
            valid = true;
        }
    }

    /**
     * The argument is ignored; capacity is always raised to 50.
     */
    final void expandChildCapacity(int itemCount) {
        this.childCapacity = 50;
        this.children.ensureCapacity(childCapacity);
    }

    //=========================================================================
    // ViewLine methods
    //=========================================================================
    public void setStartOffset(int startOffset) {
        this.startOffset = startOffset;
        // Setting an offset is what makes a leaf valid again after invalidate().
        valid = true;
    }

    /**
     * True when line is inserted or pointing to a document offset.
     * Updates are allowed only by inserted lines.
     */
    public final boolean isInitialized() {
        return initialized;
    }

    public int getPosition() {
        return position;
    }

    public void setPosition(int position) {
        this.position = position;
    }

    public Document getDocument() {
        if (cachedDocument == null) {
            // Taken from the parent on first use, so a line must be attached to a parent before
            // its document is needed.
            cachedDocument = getParentElement().getDocument();
        }
        return cachedDocument;
    }

    public ViewerTokenId getColorId() {
        return ViewerTokenId.TEXT;
    }

    public javax.swing.text.Element getParentElement() {
        return parent;
    }

    public ViewLine getParent() {
        return (ViewLine) getParentElement();
    }

    public String getName() {
        return name;
    }

    public AttributeSet getAttributes() {
        return null;
    }

    public void invalidate() {
        // Dropping the tracked position makes the line fall back to the cached startOffset.
        this.valid = false;
        startPosition = null;
        if (!isLeaf()) {
            for (ViewLine line : children) {
                line.invalidate();
            }
        }
    }

    /**
     * A non-leaf line counts as valid while at least one child is valid.
     */
    public boolean isValid() {
        if (isLeaf()) {
            if (valid) {
                return true;
            }
            return false;
        } else {
            for (ViewLine line : children) {
                if (line.isValid()) {
                    return true;
                }
            }
            return false;
        }
    }

    /**
     * Set this line start and end offset
     */
    public void initialize() {
        synchronized (lock) {
            if (initialized) {
                return;
            }

            // The position is anchored at the line end with backward bias so that text inserted at
            // the start of the next line does not move it; the start is derived as end minus
            // width.
            if (isLeaf()) {
                initialized = true;
                viewText = null;
                try {
                    if (startPosition == null) {
                        // Example: startOffset 100 and width 60 anchor a position at 160, so
                        // getStartOffset later yields 100.
                        startPosition = ((BaseDocument) getDocument()).createPosition(
                                startOffset + width(), Position.Bias.Backward);
                    }
                } catch (BadLocationException ex) {
                    logger.log(Level.SEVERE, "", ex);
                    assert false : "Bad location during creation of position";
                }
            } else {
                // Non-leaf lines hold no position of their own; only their children are
                // initialized.
                for (ViewLine line : children) {
                    line.initialize();
                }
            }
        }
    }

    private boolean isValidState() {
        if (isValid()) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Position is commited when line is inserted.
     * Lines that are not inserted use the cached value stored in startOffset.
     */
    public int getStartOffset() {
        if (isLeaf()) {
            assert LineUtilities.catchAssert(isValidState());
            if (startPosition == null) {
                return startOffset;
            } else {
                return startPosition.getOffset() - width();
            }
        } else {
            // get first valid child start offset
            int i = 0;
            while (i < getElementCount()) {
                ViewLine element = (ViewLine) getElement(i);
                if (element.isValid()) {
                    return element.getStartOffset();
                }
                i++;
            }
            // otherwise the end offset of the nearest valid preceding sibling of this line or of an ancestor
            ViewLine parentLine = this;
            ViewLine ancestor = parentLine;
            while ((ancestor = (ViewLine) ancestor.getParentElement()) != null) {
                // findPositionIndex locates this line among its ancestor's children by position,
                // so positions must be set and unique within a parent.
                int index = LineUtilities.findPositionIndex(ancestor, parentLine.getPosition());
                --index;
                while (index >= 0) {
                    ViewLine element = (ViewLine) ancestor.getElement(index);
                    if (element.isValid()) {
                        return element.getEndOffset();
                    }
                    index--;
                }
                parentLine = ancestor;
            }
            // there is no valid child
            return 0;
        }
    }

    /**
     * Position is commited when line is inserted.
     * Lines that are not inserted use the cached value stored in startOffset.
     */
    public int getEndOffset() {
        if (isLeaf()) {
            assert isValidState();
            int endOffset = getStartOffset() + width();
            // The trailing newline counts toward the line, except for the last line, which has
            // none.
            if (endOffset != ((ViewerDocument) getDocument()).getLength()) {
                // Example: start 100, width 60 gives end 161 unless 160 is the document length.
                endOffset++;
            }
            return endOffset;
        } else {
            // get last valid child end offset
            int i = getElementCount() - 1;
            while (i >= 0) {
                ViewLine element = (ViewLine) getElement(i);
                if (element.isValid()) {
                    return element.getEndOffset();
                }
                i--;
            }

            // otherwise the start offset of the nearest valid following sibling of this line or of an ancestor
            ViewLine parentLine = this;
            ViewLine ancestor = parentLine;
            while ((ancestor = (ViewLine) ancestor.getParentElement()) != null) {
                int index = LineUtilities.findPositionIndex(ancestor, parentLine.getPosition());
                ++index;
                while (index < ancestor.getElementCount()) {
                    ViewLine element = (ViewLine) ancestor.getElement(index);
                    if (element.isValid()) {
                        return element.getStartOffset();
                    }
                    index++;
                }
                parentLine = ancestor;
            }
            // there is no valid children at all... return the document length
            ViewerDocument doc = (ViewerDocument) getDocument();
            int length = doc.getLength();
            return length;
        }
    }

    @Override
    public String toString() {
        if (isLeaf()) {
            String offset = (isInitialized()) ? String.valueOf(getStartOffset()) : startOffset + " (not initialized)";
            return name + " start: " + offset + " width: " + width();
        } else {
            return name + " start: " + startOffset + " (leaf) width: " + width();
        }
    }

    /**
     * Length of text in the view document space. Subclasses must set
     * the width after construction if they want to initialize the line
     * before viewing. This value must be updated as contents are added
     * and removed during viewing.
     */
    public final int width() {
        // A zero width is replaced by the parent's width and cached, so a leaf with no width set
        // inherits it; the root must then have a non-zero width.
        if (width == 0) {
            ViewLine parentLine = (ViewLine) getParentElement();
            width = parentLine.width();
        }
        return width;
    }

    protected void setWidth(int width) {
        this.width = width;
    }

    /**
     * Returns the index of the child containing the given document offset,
     * starting the search at the child remembered from the previous call.
     */
    public int getElementIndex(int offset) {
        assert LineUtilities.catchAssert(offset >= 0 && offset <= getDocument().getLength());
        int lower = 0;
        int upper = getElementCount() - 1;
        int mid = 0;
        int hint = elementIndexHint;
        boolean queryEqualsEndOffset = false;
        // With no children, index 0 is returned rather than -1.
        if (upper == -1) {
            return 0;
        }
        if (hint > upper) {
            hint = upper;
        }

        // check if we already recorded the mapping
        int hintStartOffset = getElement(hint).getStartOffset();
        int hintEndOffset = getElement(hint).getEndOffset();
        // An offset at the hint's end belongs to the next child, so the next hint moves on.
        if (offset == hintEndOffset) {
            queryEqualsEndOffset = true;
        }
        // The hint narrows the search window before the binary search runs.
        if (offset >= hintStartOffset) {
            lower = hint;
        }
        if (offset < hintEndOffset) {
            upper = hint;
        }

        while (lower < upper) {
            assert lower < upper;
            mid = (lower + upper) / 2;
            if (offset < getElement(mid).getStartOffset()) {
                upper = mid - 1;
            } else if (offset < getElement(mid).getEndOffset()) {
                lower = mid;
                break;
            } else {
                lower = mid + 1;
            }
        }
        // check that the original offset hits within the line positions given by the 
        // expected line index 
        int index = lower;
        assert LineUtilities.catchAssert(checkMapping(offset, index));

        // SET NEW HINT
        // first: if this child maps directly to offset, then increment previous by one
        // last : if this child maps to a range of offsets, then mark this child again
        int userElementIndexHint;
        // After a leaf hit, the next query is expected on the following child, wrapping to 0 past
        // the last.
        if (getElement(hint).isLeaf()) {
            userElementIndexHint = index + 1;
            if (userElementIndexHint > getElementCount() - 1) {
                userElementIndexHint = 0;
            }
        } else if (queryEqualsEndOffset) {
            userElementIndexHint = index + 1;
            if (userElementIndexHint > getElementCount() - 1) {
                userElementIndexHint = 0;
            }
        } else {
            userElementIndexHint = index;
        }
        this.elementIndexHint = userElementIndexHint;
        return index;
    }

    private boolean checkMapping(int originalOffset, int index) {
        int returnOffset = originalOffset;
        int returnIndex = index;
        boolean success = false;
        BasicViewLine impl = this;
        // Offset 0 with index 0 and the document end are accepted as boundary mappings.
        if (returnIndex == 0 && returnOffset == 0
                || this.getDocument().getLength() == returnOffset) {
            success = true;
        } else {
            success = (returnOffset >= impl.getElement(returnIndex).getStartOffset()
                    && returnOffset < impl.getElement(returnIndex).getEndOffset());
            if (!success) {
                int start = impl.getElement(returnIndex).getStartOffset();
                int end = impl.getElement(returnIndex).getEndOffset();
            }
        }
        return success;
    }

    public int getElementCount() {
        if (isLeaf()) {
            return 0;
        } else {
            return children.size();
        }
    }

    public javax.swing.text.Element getElement(int index) {
        if (isLeaf()) {
            return null;
        }
        return children.get(index);
    }

    /**
     * True when element hasn't children
     */
    public final boolean isLeaf() {
        return leaf;
    }

    /**
     * Returns the index at which a new element should be inserted at.
     * -1 if adding at the end of the list.
     */
    public int findInsertionIndex(final int position) {
        if (position == Integer.MIN_VALUE) {
            // if the position is undefined, insert at the end of the alist
            return -1;
        }

        int lower = 0;
        int upper = getElementCount() - 1;
        int mid = 0;

        if (upper == -1) {
            return -1;
        }

        int highPosition = ((ViewLine) getElement(upper)).getPosition();
        // Greater than every existing position except the last one appends at the end.
        if (highPosition > position) {
            return -1;
        }

        int lowPosition = ((ViewLine) getElement(0)).getPosition();
        if (lowPosition > position) {
        } else {
            return 0;
        }

        while (lower < upper) {
            mid = (lower + upper) / 2;
            int midPosition = ((ViewLine) getElement(mid)).getPosition();

            if (midPosition > position) {
                lower = mid + 1;
            } else if (midPosition < position) {
                upper = mid;
            } else {
                return mid;
            }
        }

        if (lower < 0) {
            lower = 0;
        } else if (lower > getElementCount() - 1) {
            // out of range
            lower = -1;
        }

        return lower;
    }

    /**
     * Inserts the line among the children ordered by position, or appends it
     * when no place is found. When commitTextToDocument is set, the line text
     * is also inserted into the document and the line is initialized.
     */
    public void insertLine(final ViewLine newLine, boolean commitTextToDocument) {
        int pos = newLine.getPosition();
        int insertionIndex = findInsertionIndex(pos);
        if (insertionIndex == -1) {
            children.add(newLine);
        } else {
            children.add(insertionIndex, newLine);
        }

        // Now insert the text of the line
        if (commitTextToDocument) {
            assert pos != Integer.MIN_VALUE : "Text to insert at undefined line position!";
            try {
                ViewerDocument doc = (ViewerDocument) getDocument();
                StringBuffer buffer = new StringBuffer(newLine.getViewText());
                int offset = -1;
                boolean needShift = false;

                // Sole child: the line starts where this parent line starts.
                if (children.size() == 1) {
                    // this is the only line in this view
                    offset = getStartOffset();
                } else if (insertionIndex == -1) {
                    // appended: the offset is the end offset of the previous last line
                    BasicViewLine superParent = (BasicViewLine) getElement(children.size() - 2);
                    assert superParent.isInitialized() || !superParent.isLeaf();
                    offset = superParent.getEndOffset();
                } else {
                    // the offset is the start offset of the following line
                    offset = getElement(insertionIndex + 1).getStartOffset();
                }

                // at the document end the newline goes before the text, otherwise after it
                if (offset == doc.getLength()) {
                    // At document end there is no following newline to reuse, so the separator
                    // goes before the text and the line starts one character later.
                    buffer.insert(0, '\n');
                    needShift = true;
                } else {
                    buffer.append('\n');
                }
                // after a leading newline the line starts one character later
                newLine.setStartOffset(offset + ((needShift) ? 1 : 0));
                // The start offset is set before insertion so initialize anchors its position at
                // the new text.
                doc.insertString(offset, buffer.toString(), null);
                newLine.initialize();
            } catch (BadLocationException ex) {
                logger.log(Level.SEVERE, "", ex);
                assert false : "Bad location during insertion of line";
            }
        }
    }

    /**
     * Removes the child line. Lines without a defined position are only
     * removed from the children; otherwise the line text is removed from the
     * document as well and the line is invalidated.
     */
    public void removeLine(ViewLine line) {
        assert isValid();
        int lineIndex = -1;

        int pos = line.getPosition();
        // Lines without a position never committed text, so only the child entry is removed.
        if (pos == Integer.MIN_VALUE) {
            assert !line.isLeaf();
            children.remove(line);
            return;
        }

        ViewerDocument doc = (ViewerDocument) getDocument();
        assert doc.canModifyText();
        // remove from document when the line has text and it is tracked by document
        int start = line.getStartOffset();
        int end = line.getEndOffset();
        if (start != end) {
            // The last line has no trailing newline, so the preceding one is removed instead to
            // leave no blank line.
            if (end == doc.getLength()) { // remove the previous newline as well
                if (start > 0) {
                    start--;
                }
            } // else remove the following newline
            int length = end - start;
            if (length > 0) {
                try {
                    doc.remove(start, length);
                } catch (BadLocationException ex) {
                    logger.log(Level.INFO, "Severe: Fix your offsets", ex);
                    assert LineUtilities.catchAssert(false);
                }
            }
        }

        // Document text is removed before the child is unlinked, while the line's offsets are
        // still resolvable.
        lineIndex = LineUtilities.findPositionIndex(this, pos);
        assert children.get(lineIndex) == line;
        children.remove(lineIndex);

        line.invalidate();
    }

    public String getViewText() {
        if (isLeaf()) {
            if (!isInitialized()) {
                assert viewText != null;
                return viewText;
            } else {
                assert !viewTextPending;
                String text = null;
                try {
                    int offset = getStartOffset();
                    text = getDocument().getText(offset, width());
                } catch (BadLocationException ex) {
                    logger.log(Level.SEVERE, "Severe: Fix your offsets", ex);
                }
                return text;
            }
        } else {
            assert false : "Not implemented yet";
            return null;
        }
    }

    public void setViewText(String s) {
        assert isLeaf() : "Attemp to assign sequence text to a non-leaf line";
        // Text can be set only once while uninitialized; after that it lives in the document.
        assert viewText == null;
        if (!isInitialized()) {
            viewText = s;
            return;
        }
        try {
            int offset = getStartOffset();
            ViewerDocument doc = (ViewerDocument) getDocument();
            assert doc.canModifyText();

            if (isLeaf()) {
                // The position is dropped and the line marked uninitialized during the replace so
                // offsets read meanwhile use the cached start.
                synchronized (lock) {
                    startOffset = getStartOffset();
                    startPosition = null;
                    viewTextPending = true;
                    initialized = false;
                }
            }
            // replace text into line
            doc.remove(offset, width());
            doc.insertString(offset, s, null);
            width = s.length();

            if (isLeaf()) {
                synchronized (lock) {
                    viewTextPending = false;
                    initialize();
                }
            }
        } catch (BadLocationException ex) {
            logger.log(Level.SEVERE, "", ex);
        }
    }

    /**
     * Delegated up the tree; the line at the top must supply its own value.
     */
    public int getSequenceStart() {
        ViewLine parentLine = (ViewLine) getParentElement();
        return parentLine.getSequenceStart();
    }

    public LineContainer getContainer() {
        return container;
    }
}
