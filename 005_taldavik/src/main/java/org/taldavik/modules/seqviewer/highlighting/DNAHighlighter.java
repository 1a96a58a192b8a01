/*
 * Keeps a DNA-selection highlight layer in step with the text component's caret. Caret changes and
 * viewer clicks both lead into updateSelection, which works under the document's selection lock
 * and read lock. It computes start and end positions, paints them in this layer and in the
 * sequence background highlighter stored as a client property, and fires a selection change. A
 * collapsed caret on a DNA line activates the layer with an empty range, a caret range is mapped
 * onto DNA positions, a double click selects the coloured block or uncoloured stretch under the
 * caret, and a triple click selects the whole sequence. While updatingSelection is set, caret
 * moves made by highlightSelection do not re-enter updateSelection.
 */
package org.taldavik.modules.seqviewer.highlighting;

import java.awt.event.InputEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.Caret;
import javax.swing.text.JTextComponent;
import javax.swing.text.Position;

import org.mellavio.modules.biocore.sequences.RichIdentifier;
import org.mellavio.modules.biocore.sequences.RichSequenceFactory;
import org.biojava.bio.symbol.Location;
import org.biojavax.RichObjectFactory;
import org.biojavax.bio.seq.RichFeature;
import org.biojavax.bio.seq.RichLocation;
import org.biojavax.bio.seq.RichSequence;
import org.biojavax.bio.seq.SimplePosition;
import org.biojavax.bio.seq.SimpleRichLocation;
import org.taldavik.ibe.seqviewer.lines.LineSelectable;
import org.taldavik.modules.seqcore.sequences.SequenceFactory;
import org.taldavik.modules.seqcore.sequences.features.ColorUtilities;
import org.taldavik.modules.seqviewer.ClickEvent;
import org.taldavik.modules.seqviewer.ClickListener;
import org.taldavik.modules.seqviewer.LineUtilities;
import org.taldavik.modules.seqviewer.ViewerCaret;
import org.taldavik.modules.seqviewer.ViewerDocument;
import org.taldavik.modules.seqviewer.lines.DNALine;
import org.taldavik.modules.seqviewer.lines.ViewLine;
import org.netbeans.spi.editor.highlighting.HighlightsSequence;
import org.openide.util.WeakListeners;

/**
 * Highlighter for DNA selection.
 */
public class DNAHighlighter extends SelectionHighlighter
        implements PropertyChangeListener, ChangeListener, ClickListener {

    private static final Logger logger =
            Logger.getLogger(DNAHighlighter.class.getName());
    public static final String LAYER_ID =
            "org.taldavik.modules.seqviewer.highlighting.SequenceSelectionHighlighter";
    /**
     * Caret currently listened to; it is swapped for the new one when the component's caret
     * property changes.
     */
    private Caret caret;
    /**
     * Bounds of the current selection, held as document positions so they follow edits; both are
     * set to null whenever the layer is made inactive.
     */
    private Position startPosition;
    private Position endPosition;
    private final AttributeSet selectionAttributes =
            BaseHighlighter.getAttributeSet(HighlightsColorNames.DNA_SELECTION_COLORING);
    /**
     * Re-entrance guard: set just before this class moves the caret itself, so the resulting
     * stateChanged call returns at once; cleared in updateSelection's finally block.
     */
    private boolean updatingSelection;

    public DNAHighlighter(JTextComponent component) {
        super(component);

        // The component holds only a weak link to this highlighter, so registering here does not
        // keep the highlighter alive.
        component.addPropertyChangeListener(WeakListeners.propertyChange(this, component));

        caret = component.getCaret();

        if (caret != null) {
            caret.addChangeListener(this);
            if (caret instanceof ViewerCaret) {
                ((ViewerCaret) caret).attachClickListener(this);
            }
            // Syncs the layer with the caret's state at construction time, as if the caret had
            // just moved.
            updateSelection((ClickEvent) null);
        }
    }

    @Override
    protected void setLayerActive(boolean active) {
        logger.log(Level.FINE, "layer : {0} + now is: {1}", new Object[]{
                    toString(), (active ? "active" : "inactive")});
        super.setLayerActive(active);
        // Dropping both positions makes a later notifySelectionChange fire a null selection.
        if (!active) {
            if (startPosition != null) {
                startPosition = null;
            }
            if (endPosition != null) {
                endPosition = null;
            }
        }
    }

    /**
     * Requires startPosition to be set; getSelection reaches these only after
     * notifySelectionChange has checked that both positions are non-null.
     */
    protected int startOffset() {
        return startPosition.getOffset();
    }

    protected int endOffset() {
        return endPosition.getOffset();
    }

    /**
     * Any caret movement re-evaluates the selection through the no-click path.
     */
    @Override
    public void stateChanged(ChangeEvent e) {
        updateSelection((ClickEvent) null);
    }

    @Override
    public void propertyChange(PropertyChangeEvent evt) {

        // A null property name means any property may have changed, so the caret is re-read in
        // that case too.
        if (evt.getPropertyName() == null
                || "caret".equals(evt.getPropertyName())) {
            if (caret != null) {
                // Only a ViewerCaret carries a click listener to detach.
                caret.removeChangeListener(this);
                if (caret instanceof ViewerCaret) {
                    ((ViewerCaret) caret).detachClickListener(this);
                }
            }

            // Re-reads the caret; if it is not a ViewerCaret, no listener is attached to it.
            caret = getComponent().getCaret();

            if (caret != null) {
                if (caret instanceof ViewerCaret) {
                    caret.addChangeListener(this);
                    ((ViewerCaret) caret).attachClickListener(this);
                    updateSelection((ClickEvent) null);
                }
            }
        }
    }

    /**
     * With a null event, the selection is derived from the caret's dot and mark; otherwise it
     * comes from a double or triple click. Holding the selection lock and then the read lock keeps
     * positions and lines stable while they are read.
     */
    private void updateSelection(ClickEvent event) {
        if (updatingSelection) {
            return;
        }
        ViewerDocument doc = getDocument();
        synchronized (doc.takeSelectionLock()) {
            doc.readLock();
            try {
                if (event == null) {
                    int dot = caret.getDot();
                    int mark = caret.getMark();
                    // A collapsed caret either turns the layer off or starts an empty selection at
                    // the dot.
                    if (dot == mark) {
                        if (isLayerActive()) {
                            clearBag();
                            ((BaseHighlighter) getComponent().
                                    getClientProperty("org.taldavik.modules.seqviewer.highlighting.SequenceBackgroundHighlighter")).clearBag();
                        }
                        ViewLine line = doc.getCachedLeafLine(0, mark);

                        // Off a DNA line the layer is turned off, which also drops both positions.
                        // For a LineSelectable line no event is fired; otherwise listeners receive
                        // a null selection.
                        if (!(line instanceof DNALine)) {
                            setLayerActive(false);
                            ((BaseHighlighter) getComponent().getClientProperty("org.taldavik.modules.seqviewer.highlighting.SequenceBackgroundHighlighter")).clearBag();

                            if (line instanceof LineSelectable) {
                                return;
                            }

                            notifySelectionChange();
                            return;
                        }
                        // An empty range with both positions at the dot; the sequence
                        // highlighter's bag is cleared after listeners are told.
                        setLayerActive(true);
                        startPosition = doc.createPosition(dot, Position.Bias.Backward);
                        endPosition = doc.createPosition(dot);
                        notifySelectionChange();
                        getSequenceHighLighter().clearBag();
                        return;
                    }
                    // A real range is handled only while the layer is active, that is, only after
                    // a collapsed caret has landed on a DNA line.
                    if (isLayerActive()) {
                        int selStart = mark;
                        int selEnd = dot;

                        Position markPos = LineUtilities.getDNAPosition(doc, selStart);
                        Position dotPos = LineUtilities.getDNAPosition(doc, selEnd);
                        // If either end has no DNA position, the previous selection stays
                        // untouched.
                        if (markPos == null || dotPos == null) {
                            return;
                        }

                        // Orders the two ends: for mark 40 and dot 12, posStart is the dot (12)
                        // and posEnd is the mark (40). With equal offsets, posStart is the dot and
                        // posEnd is the mark.
                        Position posStart = markPos.getOffset() < dotPos.getOffset() ? markPos : dotPos;
                        Position posEnd = markPos.getOffset() >= dotPos.getOffset() ? markPos : dotPos;

                        // The painted range uses the unadjusted ends, but the stored positions use
                        // these bias-adjusted offsets, so getSelection works from the adjusted
                        // bounds.
                        Position fixedStart =
                                LineUtilities.getDNAPosition(doc, posStart, Position.Bias.Forward);
                        Position fixedEnd =
                                LineUtilities.getDNAPosition(doc, posEnd, Position.Bias.Backward);

                        highlightPositions(new Position[]{posStart, posEnd});

                        startPosition = doc.createPosition(fixedStart.getOffset(),
                                Position.Bias.Backward);
                        endPosition = doc.createPosition(fixedEnd.getOffset());

                        notifySelectionChange();
                    }
                } else {
                    int clickCount = event.getClickCount();
                    // Double click: select the block under the caret, then extend the current
                    // selection if Shift is held.
                    if (clickCount == 2) {
                        ViewerCaret cs = (ViewerCaret) event.getSource();
                        RichSequence seq = doc.getSequence();
                        int seqPos = LineUtilities.getSeqPosition(doc, cs.getDot());
                        RichFeature color = ColorUtilities.getColorFeature(seq, seqPos);
                        int start = 0;
                        int end = 0;
                        // Picks the block of the colour feature that contains seqPos; if no block
                        // contains it, the feature's whole min-to-max span is used. For blocks
                        // 10..20 and 40..60 with seqPos 45, the selection covers 40..60.
                        if (color != null) {
                            RichLocation loc = RichLocation.Tools.enrich(color.getLocation());

                            Iterator iterator = loc.blockIterator();
                            int lstart = loc.getMin();
                            int lend = loc.getMax();
                            while (iterator.hasNext()) {
                                Location next = (Location) iterator.next();
                                if (seqPos >= next.getMin() && seqPos <= next.getMax()) {
                                    lstart = next.getMin();
                                    lend = next.getMax();
                                    break;
                                }
                            }
                            int[] off = LineUtilities.getOffsetsSelection(doc, lstart, lend);

                            start = off[0];
                            end = off[1];
                        } else {
                            // Without a colour feature, the uncoloured stretch around seqPos is
                            // used; if none is found, the whole leaf line is used, its end pulled
                            // back by one unless it is at offset 0 or the document end.
                            int[] bounds = ColorUtilities.getNoColorBounds(seq, seqPos);
                            if (bounds != null) {
                                int[] off = LineUtilities.getOffsetsSelection(doc, bounds[0], bounds[1]);

                                start = off[0];
                                end = off[1];
                            } else {
                                ViewLine line = doc.getCachedLeafLine(2, cs.getDot());
                                if (line != null) {
                                    start = line.getStartOffset();
                                    end = line.getEndOffset();
                                    if (end > 0 && end < doc.getLength()) {
                                        end--;
                                    }
                                }
                            }
                        }

                        // Shift extends the existing selection: a current range of 100..150 and a
                        // new range of 120..180 give 100..180. A start of 0 is not extended.
                        if (start != 0 && (event.getModifiers() & InputEvent.SHIFT_MASK) != 0) {
                            if (startPosition != null) {
                                int curStart = startPosition.getOffset();
                                int curEnd = endPosition.getOffset();

                                start = Math.min(start, curStart);
                                end = Math.max(end, curEnd);
                            }
                        }
                        
                        // Must be set before the caret moves, or the caret's change event would
                        // overwrite the new selection through updateSelection.
                        updatingSelection = true;
                        highlightSelection(start, end);
                        startPosition = doc.createPosition(start, Position.Bias.Backward);
                        endPosition = doc.createPosition(end);
                        highlightPositions(new Position[]{startPosition, endPosition});
                        notifySelectionChange();

                    } else if (clickCount == 3) {
                        ViewerCaret cs = (ViewerCaret) event.getSource();
                        ViewLine line = doc.getCachedLeafLine(2, cs.getDot());
                        if (line instanceof DNALine) {
                            RichSequence seq = doc.getSequence();
                            if (seq != null) {
                                int[] off = LineUtilities.getOffsetsSelection(doc, 1, seq.length());
                                updatingSelection = true;
                                // The dot is set at the end offset and then moved to the start, so
                                // the mark lies at the end and the dot at the start.
                                highlightSelection(off[1], off[0]);
                                startPosition = doc.createPosition(off[0], Position.Bias.Backward);
                                endPosition = doc.createPosition(off[1]);
                                highlightPositions(new Position[]{startPosition, endPosition});
                                notifySelectionChange();
                            }
                        }
                    }
                }
            } catch (BadLocationException ex) {
                // A bad offset is only logged, and the state reached so far is kept.
                logger.log(Level.INFO, ex.getMessage(), ex);
            } finally {
                // Runs on every exit, including the early returns, so the guard and the read lock
                // never stay held.
                updatingSelection = false;
                doc.readUnlock();
            }
        }
    }

    /**
     * Replaces this layer's highlights with the single range and passes the same range to the
     * background highlighter; expects exactly two positions, start first.
     */
    private void highlightPositions(Position[] positions) {
        clearBag();
        addAllHighlights(getHighlightsToAdd(positions[0].getOffset(), positions[1].getOffset()));
        ((SequenceBackgroundHighlighter) getComponent().
                getClientProperty("org.taldavik.modules.seqviewer.highlighting.SequenceBackgroundHighlighter")).highlight(positions[0].getOffset(), positions[1].getOffset());
    }

    /**
     * Removes each span the sequence yields, one by one.
     */
    protected void removeAllHighlights(HighlightsSequence seq) {
        while (seq.moveNext()) {
            removeHighlights(seq.getStartOffset(), seq.getEndOffset(), true);
        }
    }

    /**
     * The same span type serves removal with no attributes and addition with the selection
     * attributes.
     */
    protected HighlightsSequence getHighlightsToRemove(int s, int e) {
        return new DNAHighlight(getDocument(), s, e, null);
    }

    protected HighlightsSequence getHighlightsToAdd(int s, int e) {
        return new DNAHighlight(getDocument(), s, e, selectionAttributes);
    }

    /**
     * Listeners receive null unless both positions exist.
     */
    private void notifySelectionChange() {
        Object[] obj = null;
        if (startPosition != null && endPosition != null) {
            obj = getSelection();
        }
        fireSelectionChange(obj);
    }

    /**
     * Leaves the caret's mark at start and its dot at end.
     */
    protected void highlightSelection(int start, int end) {
        this.caret.setDot(start);
        this.caret.moveDot(end);
    }

    /**
     * Turns the stored offsets into sequence coordinates, where 1 is the first base. With a start
     * line at offset 500 whose sequence start is 61, an offset of 505 gives start 66. With an end
     * line at offset 700 whose sequence start is 121, an end offset of 712 gives end 121 + 712 - 1
     * - 700 = 132.
     */
    protected Object[] getSelection() {

        final ViewerDocument doc = getDocument();
        doc.readLock();

        try {
            RichSequence sequence = doc.getSequence();
            // With no sequence, the result is a one-element array holding null.
            if (sequence == null) {
                return new Object[]{null};
            }

            ViewLine startLine =
                    doc.getCachedLeafLine(0, startOffset());
            ViewLine endLine =
                    doc.getCachedLeafLine(0, endOffset());

            int start = startLine.getSequenceStart() + startOffset() - startLine.getStartOffset();
            int end = endLine.getSequenceStart() + endOffset() - 1 - endLine.getStartOffset();

            //not need to create new sequence
            if (start == 1 && end == sequence.length()) {
                return new Object[]{sequence};
            }

            // A partial range becomes a subsequence under a newly created accession, with a
            // location spanning start to end.
            String accession = RichSequenceFactory.createAccession(sequence.getName());

            RichSequence subSeq =
                    SequenceFactory.subSequence(
                    sequence, start, end,
                    RichObjectFactory.getDefaultNamespace(),
                    accession, accession, "", 1, 0.0);

            RichLocation location =
                    new SimpleRichLocation(
                    new SimplePosition(start),
                    new SimplePosition(end), 0);

            subSeq.setDivision("");
            // For a circular source, the location is given the full sequence length as its
            // circular length.
            if (sequence.getCircular()) {
                location.setCircularLength(sequence.length());
            }
            RichSequence sel =
                    RichSequenceFactory.createSelectionSequence(subSeq,
                    RichIdentifier.create(subSeq),
                    sequence,
                    location);
            return new Object[]{sel};
        } finally {
            doc.readUnlock();
        }
    }

    @Override
    public void viewClicked(ClickEvent e) {
        // Clicks are ignored while the layer is inactive.
        if (!isLayerActive()) {
            return;
        }
        updateSelection(e);
    }

    /**
     * After a release, a caret left on a non-DNA line has its dot moved to the offset
     * getDNAPosition returns; this is skipped when there is no such position.
     */
    @Override
    public void viewUnclicked(ClickEvent e) {
        if (!isLayerActive()) {
            return;
        }

        ViewerDocument doc = getDocument();

        synchronized (doc.takeSelectionLock()) {
            doc.readLock();
            try {
                int offset = caret.getDot();
                ViewLine line = doc.getCachedLeafLine(0, offset);
                if (!(line instanceof DNALine)) {
                    Position posStart = LineUtilities.getDNAPosition(doc, offset);
                    if (posStart != null) {
                        offset = posStart.getOffset();
                        caret.moveDot(offset);
                    }
                }
            } finally {
                doc.readUnlock();
            }
        }
    }
}
