/*
 * Static helpers that translate between text offsets of a ViewerDocument, 1-based sequence
 * coordinates and its tree of ViewLine elements. The root holds SequenceLines, each with a
 * non-positive position equal to minus its index under the root; their children carry positions
 * kept in descending order, the DNA line having position 0. Row navigation climbs to the enclosing
 * SequenceLine, steps to the neighbouring row by that index and descends again by position through
 * findPositionIndex. The removal helpers unlock the document text before changing the tree and
 * relock it in a finally block.
 */
package org.taldavik.modules.seqviewer;

import java.util.Collection;
import java.util.LinkedList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.SwingUtilities;
import javax.swing.text.BadLocationException;
import javax.swing.text.JTextComponent;
import javax.swing.text.Position;

import org.biojava.bio.seq.Sequence;
import org.biojavax.bio.seq.RichSequence;
import org.taldavik.modules.seqviewer.lines.SensLine;
import org.taldavik.modules.seqviewer.lines.SequenceLine;
import org.taldavik.modules.seqviewer.lines.SpaceLine;
import org.taldavik.modules.seqviewer.lines.ViewLine;
import org.netbeans.editor.Utilities;

/** A class containing a set of usefull methodes to lookup elements in a ViewerDocument.
 *
 * !!! You have to lock the document before calling any methode of this class !!!
 *
 */
public class LineUtilities {
    private LineUtilities() {}

    /**
     * Returns its argument so it can sit inside an assert statement: on false it dumps the stack
     * and logs before the assert fails, and when assertions are disabled the call is never
     * evaluated.
     */
    public static boolean catchAssert(boolean b) {
        if (!b) {
            Thread.dumpStack();
            logger.info("False assertion catched!");
        }
        
        return b;
    }
    
    public static SequenceLine findSequenceLine(ViewerDocument document, int offset) {
        // Row index from a 1-based offset: with docWidth 61, offsets 1 to 60 give row 0 and offset
        // 61 gives row 1. Returns null only when the root has no rows.
        int n = ((offset-1) / (document.getDocWidth()-1));
        
        ViewLine root = document.getViewLineRootElement();
        if (root.getElementCount() > 0)
            return (SequenceLine) document.getViewLineRootElement().getElement(n);
        else
            return null;
    }
    
    /**
     * Finds the line with the same position in the next row; the line must be a direct child of a
     * SequenceLine. Returns null when the row is the last one or the next row has no line of that
     * position.
     */
    public static ViewLine findNextLine(ViewLine viewLine) {
        ViewLine parentLine = (ViewLine) viewLine.getParentElement(), nextParent;
        assert (parentLine instanceof SequenceLine) : "The parent of this line if not a sequence line";
        if (!(parentLine instanceof SequenceLine))
            return null;
        // A SequenceLine at position -2 sits at root index 2, so the next row is index 3; if the
        // root has only 3 rows there is none.
        int observedLine = -((SequenceLine) parentLine).getPosition() + 1;
        if ((nextParent = (ViewLine) ((SequenceLine) parentLine).getParentElement()).getElementCount() == observedLine)
            return null;
        nextParent = (SequenceLine) nextParent.getElement(observedLine);
        int index = findPositionIndex(nextParent, viewLine.getPosition());
        if (index == -1)
            return null;
        else
            return (ViewLine) nextParent.getElement(index);
    }

    /**
     * Like findNextLine but for lines nested at any depth: the positions from the line up to its
     * SequenceLine are recorded outermost first, then replayed one level at a time inside the next
     * row, giving null as soon as a level has no match.
     */
    public static ViewLine findNextPositionLine(ViewLine viewLine) {
        LinkedList<Integer> positionStack = new LinkedList<Integer>();
        ViewLine parentLine = viewLine;

        while (!(parentLine instanceof SequenceLine)) {
            positionStack.addFirst(parentLine.getPosition());
            parentLine = (ViewLine) parentLine.getParentElement();
        }

        if (parentLine == null || !(parentLine instanceof SequenceLine))
            return null;
        int observedLine = -parentLine.getPosition() + 1;
        if ((parentLine = (ViewLine) parentLine.getParentElement()).getElementCount() == observedLine)
           return null;
        parentLine = (SequenceLine) parentLine.getElement(observedLine);

        while (positionStack.peekFirst() != null) {
            int posIndex = findPositionIndex(parentLine, positionStack.pop());
            if (posIndex == -1)
                return null;
            if ((parentLine = (ViewLine) parentLine.getElement(posIndex)) == null)
                return null;
        }

        return parentLine;
    }
    
    /**
     * Mirror of findNextLine for the row above; a SequenceLine at position 0 is the first row and
     * has no predecessor.
     */
    public static ViewLine findPrevLine(ViewLine viewLine) {
        ViewLine parentLine = (ViewLine) viewLine.getParentElement(), prevParent;
        assert (parentLine instanceof SequenceLine) : "The parent of this line if not a sequence line";
        if (!(parentLine instanceof SequenceLine))
            return null;
        int observedLine = -((SequenceLine) parentLine).getPosition();
        if (observedLine == 0)
            return null;
        prevParent = (ViewLine) ((SequenceLine) parentLine).getParentElement();
        prevParent = (SequenceLine) prevParent.getElement(observedLine-1);
        int index = findPositionIndex(prevParent, viewLine.getPosition());
        if (index == -1)
            return null;
        else
            return (ViewLine) prevParent.getElement(index);
    }
    
    /**
     * Mirror of findNextPositionLine for the row above, replaying the same recorded path of
     * positions.
     */
    public static ViewLine findPrevPositionLine(ViewLine viewLine) {
        LinkedList<Integer> positionStack = new LinkedList<Integer>();
        ViewLine parentLine = viewLine;

        while (!(parentLine instanceof SequenceLine)) {
            positionStack.addFirst(parentLine.getPosition());
            parentLine = (ViewLine) parentLine.getParentElement();
        }

        if (parentLine == null || !(parentLine instanceof SequenceLine))
            return null;
        int observedLine = -parentLine.getPosition();
        if (observedLine == 0)
           return null;
        parentLine = (ViewLine) parentLine.getParentElement();
        parentLine = (SequenceLine) parentLine.getElement(observedLine-1);

        while (positionStack.peekFirst() != null) {
            int posIndex = findPositionIndex(parentLine, positionStack.pop());
            if (posIndex == -1)
                return null;
            if ((parentLine = (ViewLine) parentLine.getElement(posIndex)) == null)
                return null;
        }

        return parentLine;
    }

    /**
     * Descends from the root, at each level taking the child whose range contains offset, until a
     * leaf or a childless line is reached. The range assert only runs while assertions are
     * enabled.
     */
    public static ViewLine getLeafLine(ViewerDocument document, int offset) {
        assert catchAssert((offset >= 0) && (offset <= document.getLength()));
        ViewLine leaf = document.getViewLineRootElement();
        while (!leaf.isLeaf()) {
            if (leaf.getElementCount() == 0)
                return leaf;
            else
                leaf = (ViewLine) leaf.getElement(leaf.getElementIndex(offset));
        }

        // Trick to be able to select the line above if the last element in the filter line is a feature box.
        if (leaf instanceof SpaceLine) {
            SequenceLine seqLine;
            ViewLine parent;
            if ((parent = leaf.getParent()) instanceof SequenceLine) {
                seqLine = (SequenceLine) parent;
                // The substitution applies only to a SpaceLine under a SequenceLine that reports
                // no space line of its own; the element just before the last one, at index size-2,
                // is returned when it is a SensLine.
                if (!seqLine.hasSpaceLine()) {
                    int size;
                    if ((size = seqLine.getElementCount()) > 1) {
                        ViewLine lastElement = (ViewLine) parent.getElement(size - 2);
                        if (lastElement instanceof SensLine)
                            return lastElement;
                    }
                }
            }
        }
        
        return leaf;
    }
    
    /**
     * Depth-first removal of each descendant whose class is one of lineTypes or a subclass;
     * removed lines are invalidated and their subtrees are not visited. The finally block relocks
     * the text even if a removal throws.
     */
    public static void removeLines(ViewerDocument document, ViewLine viewLine, Class<? extends ViewLine>... lineTypes) {
        try {
            document.unlockText();
            int i = 0;
            boolean removed;
            while (i < viewLine.getElementCount()) {
                removed = false;
                ViewLine element = (ViewLine) viewLine.getElement(i);
                for (Class clazz: lineTypes)
                    if (clazz.isAssignableFrom(element.getClass())) {
                        viewLine.removeLine(element);
                        removed = true;
                        element.invalidate();
                        i--; // The following element has shifted to this index.
                        break;
                    }
                // Only kept, non-leaf children are searched further.
                if (!removed && !element.isLeaf())
                    LineUtilities.removeLines(document, element, lineTypes);
                i++;
            }
        } finally {
            document.lockText();
        }
    }
    
    /**
     * Lines with no parent are skipped; the others are removed from their parent and invalidated.
     */
    public static void removeLineCollection(ViewerDocument document, Collection<ViewLine> lines) {
        try {
            document.unlockText();
            for (ViewLine line: lines) {
                ViewLine parent = (ViewLine) line.getParentElement();
                if (parent != null) {
                    parent.removeLine(line);
                    line.invalidate();
                }
            }
        } finally {
            document.lockText();
        }
    }
    
    /**
     * Maps an offset on any row line to the same column of that row's DNA line, the child at
     * position 0. Example: offset 510 on a line starting at 500, with the DNA line starting at
     * 400, gives 410. A SensLine offset is kept as it is, a missing cached line gives offset 0,
     * and failures give null.
     */
    public static Position getDNAPosition(ViewerDocument document, int offset) {
        try {
            ViewLine viewLine = document.getCachedLeafLine(2, offset);
            
            if (viewLine == null)
                return document.createPosition(0);

            if (viewLine instanceof SensLine)
                return document.createPosition(viewLine.getStartOffset()+offset-viewLine.getStartOffset());
            else {
                ViewLine parent = viewLine;
                while (!(parent instanceof SequenceLine)) {
                    parent = (ViewLine) parent.getParentElement();
                }

                int position = findPositionIndex((SequenceLine) parent, 0);
                if (position == -1) {
                    logger.info("DNA line not found on sequence line");
                    return null;
                } else {
                    ViewLine dnaLine = (ViewLine) parent.getElement(position);
                    return document.createPosition(dnaLine.getStartOffset()+offset-viewLine.getStartOffset());
                }
            }
        } catch (BadLocationException ex) {
            logger.log(Level.INFO, ex.getMessage(), ex);
        }
        return null;
    }

    private static final Logger logger = Logger.getLogger(LineUtilities.class.getName());

    /**
     * Converts a 1-based sequence coordinate into a document offset on the DNA line of its row,
     * returning 0 when there is no document, sequence, row or DNA line. Coordinates are clamped to
     * the range 1 through length+1.
     */
    public static int getNucleotideOffset(ViewerDocument document, int offset) {
        if (document == null)
            return 0;

        Sequence sequence = document.getSequence();
        if (sequence == null)
            return 0;
        int trimmedOffset = offset, cachedLineOffset = offset;
        if (offset <= 0)
            trimmedOffset = cachedLineOffset = 1;
        else if (offset > sequence.length()) {
            trimmedOffset = cachedLineOffset = sequence.length() + 1;
            // When the length fills whole rows, length+1 falls on the next row index: with 120
            // residues and docWidth 61, 121 gives row 2, so the row lookup uses 120 and lands on
            // row 1, which holds the last residue, while 121 is still used for the column.
            if (sequence.length() % (document.getDocWidth()-1) == 0)
                cachedLineOffset--;
        }

        SequenceLine seqLine = LineUtilities.findSequenceLine(document, cachedLineOffset);
        if (seqLine == null)
            return 0;

        int position = findPositionIndex(seqLine, 0);
        if (position == -1) {
            logger.info("DNA line not found");
            assert catchAssert(position != -1);
            return 0;
        } else {
            ViewLine line = (ViewLine) seqLine.getElement(position);
            position = line.getStartOffset();
            // DNA line start plus coordinate minus the row's first sequence coordinate; for
            // example start 300, row starting at residue 61 and coordinate 121 give 360.
            return position + trimmedOffset - line.getSequenceStart();
        }
    }

    /**
     * Inverse of getNucleotideOffset for any leaf: the leaf's first sequence coordinate plus the
     * distance of offset from the leaf's start. Offset 0 or no sequence gives 1.
     */
    public static int getSeqPosition(ViewerDocument document, int offset) {
        if (offset == 0)
            return 1;

        Sequence sequence = document.getSequence();
        if (sequence == null)
            return 1;

        ViewLine viewLine = getLeafLine(document, offset);
        
        return viewLine.getSequenceStart() + offset - viewLine.getStartOffset();
    }
    
    public static int[] getOffsetsSelection(ViewerDocument document, int start, int end) {
        int[] offsetsArray = new int[2];
        Sequence sequence = document.getSequence();
        if (sequence == null) {
            offsetsArray[0] = 0;
            offsetsArray[1] = 0;
            return offsetsArray;
        }
        
        offsetsArray[0] = LineUtilities.getNucleotideOffset(document, start);
        // end+1 places the second offset just after the last selected residue; both offsets are 0
        // without a sequence.
        offsetsArray[1] = LineUtilities.getNucleotideOffset(document, end+1);
        
        return offsetsArray;
    }
    
    /**
     * Moves a position on a SensLine row boundary across to the neighbouring row according to
     * bias. At the line's start, any bias other than Forward jumps to the last character of the
     * same-position line in the row above; at its last character, any bias other than Backward
     * jumps to the start of that line in the row below. Elsewhere, or with no neighbouring row,
     * the position is returned unchanged; a position not on a SensLine throws
     * IllegalArgumentException.
     */
    public static Position getDNAPosition(ViewerDocument document, Position position, Position.Bias bias) {
        try {
            ViewLine viewLine = document.getCachedLeafLine(2, position.getOffset());

            if (! (viewLine instanceof SensLine))
                throw new IllegalArgumentException("This position is not on a SensLine");

            int start = viewLine.getStartOffset(), end = viewLine.getEndOffset();
            if (position.getOffset() == start) {
                if (bias == Position.Bias.Forward)
                    return position;
                else {
                    viewLine = findPrevLine(viewLine);
                    if (viewLine == null)
                        return position;
                    else
                        return document.createPosition(viewLine.getEndOffset()-1);
                }
            } else if (position.getOffset()+1 == end) {
                if (bias == Position.Bias.Backward)
                    return position;
                else {
                    viewLine = findNextLine(viewLine);
                    if (viewLine == null)
                        return position;
                    else
                        return document.createPosition(viewLine.getStartOffset());
                }
            } else
                return position;
                        
        } catch (BadLocationException ex) {
            logger.log(Level.INFO, ex.getMessage(), ex);
        }
        
        return position;
    }
    
    // Position = Integer.MIN_VALUE => no next position.
    public static int findPositionIndex(ViewLine line, int position) {
        if (position == Integer.MIN_VALUE)
            return -1;

        int high = line.getElementCount() - 1;
        if (high == -1)
            throw new IllegalArgumentException("There is no line to find");
        int low = 0, pivot = (low + high) / 2, pivotPos;
        int lowPos = ((ViewLine) line.getElement(high)).getPosition(), highPos = ((ViewLine) line.getElement(0)).getPosition();

        // Outside the range from the last child's position up to the first child's, no child can
        // match.
        if ((position < lowPos) || (position > highPos))
            return -1;

        while (low < high) {
            pivotPos = ((ViewLine) line.getElement(pivot)).getPosition();
            if (position < pivotPos)
                low = pivot + 1;
            else if (pivotPos < position)
                high = pivot - 1;
            else
                return pivot;
            pivot = (low + high) / 2;
        }

        // The loop can stop without having compared the element at low, so it is checked here.
        if (position == ((ViewLine) line.getElement(low)).getPosition())
            return low;
        else
            return -1;
    }

    /**
     * Appends the leaves under line to list in depth-first, left-to-right order; a leaf argument
     * is added itself.
     */
    public static void collectLeafLines(List<ViewLine> list, ViewLine line) {
        if (line.isLeaf()) {
            list.add(line);
            return;
        }

        ViewLine vl;
        for (int i=0; i<line.getElementCount(); i++) {
            vl = (ViewLine) line.getElement(i);
            if (vl.isLeaf())
                list.add(vl);
            else
                collectLeafLines(list, vl);
        }
    }

    /**
     * Posts to the Swing event thread, then treats offset as a sequence coordinate, converts it
     * with getNucleotideOffset and moves the caret of the last active editor, only when that
     * editor shows a ViewerDocument.
     */
    public static void setCaret(final int offset) {
            SwingUtilities.invokeLater(
                    new Runnable() {
                        public void run() {
                            JTextComponent editor = Utilities.getLastActiveComponent();
                            if (editor != null) {
                                if (editor.getDocument() instanceof ViewerDocument) {
                                    int startOffset = LineUtilities.getNucleotideOffset((ViewerDocument) editor.getDocument(), offset);
                                    editor.getCaret().setDot(startOffset);
                                }
                            }
                        }
                    }
            );
    }
}
