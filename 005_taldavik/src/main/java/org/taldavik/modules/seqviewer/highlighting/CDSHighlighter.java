/*
 * Highlights a coding-sequence feature when the caret rests on one of its CDS lines, and reports
 * that feature as the selection. Caret changes drive updateSelection, which marks the feature's
 * lines in this bag and its sequence range through the sequence highlighter. Clicks arriving
 * through a ViewerCaret can select the whole feature. The last CDSUniliner shown is kept, so caret
 * moves within the same feature do nothing. All of this work runs under the document's selection
 * lock and then its read lock.
 */
package org.taldavik.modules.seqviewer.highlighting;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.Caret;
import javax.swing.text.JTextComponent;

import org.biojava.bio.symbol.Location;
import org.biojavax.bio.seq.RichLocation;
import org.taldavik.ibe.seqviewer.lines.LineSelectable;
import org.taldavik.modules.seqviewer.ClickEvent;
import org.taldavik.modules.seqviewer.ClickListener;
import org.taldavik.modules.seqviewer.LineUtilities;
import org.taldavik.modules.seqviewer.ViewerCaret;
import org.taldavik.modules.seqviewer.ViewerDocument;
import org.taldavik.modules.seqviewer.features.CDSUniline;
import org.taldavik.modules.seqviewer.features.CDSUniliner;
import org.taldavik.modules.seqviewer.lines.ViewLine;
import org.openide.util.WeakListeners;

public class CDSHighlighter extends SelectionHighlighter implements
	PropertyChangeListener, ChangeListener, ClickListener {

    private static final Logger logger = Logger.getLogger(CDSHighlighter.class
	    .getName());

    public static final String LAYER_ID = "org.taldavik.modules.seqviewer.highlighting.CDSLineHighlighter";

    private Caret caret;

    private CDSUniliner uniliner;

    private final AttributeSet selectionAttributes;

    /**
     * The property listener is weak, so the component does not keep this highlighter alive. Caret
     * change events, and click events for a ViewerCaret, are taken directly.
     */
    public CDSHighlighter(JTextComponent component) {
        super(component);
        component
                .addPropertyChangeListener(WeakListeners.propertyChange(this,
                        component));
        caret = component.getCaret();
        if (caret != null) {
            caret.addChangeListener(this);
            if (caret instanceof ViewerCaret) {
                ((ViewerCaret) caret).attachClickListener(this);
            }
        }
        getAttributeSet("cds-background");
        selectionAttributes = getAttributeSet("cds-selection");
    }

    /**
     * The caret has been changed. Re-register listener and retrieve new
     * CDSUniliner object if needed
     *
     * @param evt
     *            property change event
     */
    public void propertyChange(PropertyChangeEvent evt) {
        // A null property name may mean any property changed, so it is handled like a caret
        // change: the old caret is detached and the new one attached. Change listening resumes
        // only if the new caret is a ViewerCaret, and the click listener is attached only when the
        // caret object differs from the old one.
        if (evt.getPropertyName() == null
                || "caret".equals(evt.getPropertyName())) { // NOI18N
            Caret oldCaret = caret;
            if (caret != null) {
                caret.removeChangeListener(this);
            }
            caret = getComponent().getCaret();
            if (caret != null && caret instanceof ViewerCaret) {

                caret.addChangeListener(this);
                if (caret != oldCaret) {
                    ((ViewerCaret) caret).attachClickListener(this);
                }
                updateSelection();
            }
        }
    }

    /**
     * caret position changed. Register interest in this in this action
     *
     * @param e
     *            cange event
     */
    public void stateChanged(ChangeEvent e) {
        updateSelection();

    }

    /**
     * User changed highligted region. Find if he/she is on a CDS Line. If so
     * highlight the CDS feature.
     */
    private void updateSelection() {
        ViewerDocument doc = getDocument();
        Object lock = doc.takeSelectionLock();
        // The selection lock is taken first and the read lock second; viewClicked uses the same
        // order.
        synchronized (lock) {
            doc.readLock();
            try {
                int start = caret.getDot();
                int end = caret.getMark();
                // Only an empty selection picks a feature; while text is selected, the highlight
                // stays as it is.
                if (start == end) {
                    ViewLine line = doc.getCachedLeafLine(0, end);
                    // The feature is identified by the line's container. Moving within the same
                    // feature's lines neither redraws nor fires an event, while moving to another
                    // feature clears and redraws.
                    if (line instanceof CDSUniline) {
                        CDSUniliner newUniLiner = (CDSUniliner) ((CDSUniline) line)
                                .getContainer();
                        if (!isLayerActive()) {
                            setLayerActive(true);
                            uniliner = newUniLiner;
                            highlightSelection();
                            fireSelectionChange(new Object[] {
                                uniliner.getRichFeature() });
                        } else if (uniliner != newUniLiner) {
                            // different LIne
                            uniliner = newUniLiner;
                            clearBag();
                            highlightSelection();
                            fireSelectionChange(new Object[] {
                                uniliner.getRichFeature() });
                        }
                    } else {
                        // not valid type of Line
                        if (isLayerActive()) {
                            clearBag();
                            setLayerActive(false);
                            // A LineSelectable line can supply its own selection, so for it the
                            // null event and the clearing of the sequence highlights are left out.
                            if (!(line instanceof LineSelectable)) {
                                // no alternate selection
                                fireSelectionChange(null);
                                getSequenceHighLighter().clearBag();
                            }
                        }
                    }
                }

            } finally {
                doc.readUnlock();
            }
        }
    }

    private void highlightSelection() {
        assert uniliner != null;
        // Marks this feature's lines, then replaces the sequence highlighter's marks with the
        // feature's location converted to a RichLocation.
        LineHighlight highlight = new LineHighlight(getDocument(), uniliner,
                selectionAttributes);

        addAllHighlights(highlight);

        getSequenceHighLighter().clearBag();
        getSequenceHighLighter().highlightSequenceLocation(
                RichLocation.Tools.enrich(uniliner.getRichFeature()
                        .getLocation()));
    }

    @Override
    public void clearBag() {
        super.clearBag();
    }

    public void viewClicked(final ClickEvent e) {
        // Clicks matter only while a feature is highlighted.
        if (!isLayerActive()) {
            return;
        }

        int clickCount = e.getClickCount();
        if (clickCount == 0) {
            return;
        }

        ViewerDocument doc = getDocument();
        Object lock = doc.takeSelectionLock();
        synchronized (lock) {
            doc.readLock();
            try {
                int dot = caret.getDot();
                ViewLine line = doc.getCachedLeafLine(0, dot);
                if (!(line instanceof CDSUniline)) {
                    // not part of CDS motif stop processing
                    fireSelectionChange(null);
                    return;
                }
                char[] chars = doc.getChars(dot, 1);
                // A click on whitespace, or where no character is returned, does not select
                // anything.
                boolean validChar = chars == null ? false : !Character
                        .isWhitespace(chars[0]);

                int modifiers = e.getModifiers();
                boolean altPressed = (modifiers & 2) != 0;
                // A double click on a character with the tested modifier bit set selects the whole
                // feature. Its min and max are mapped to document offsets, and the caret is set at
                // the end and then moved to the start.
                if (validChar && altPressed && clickCount == 2) {
                    Location location = uniliner.getRichFeature().getLocation();
                    final int[] offsets = LineUtilities.getOffsetsSelection(doc, location.getMin(), location.getMax());
                    // Queued on the event thread, so the caret is not moved while the locks taken
                    // here are held.
                    SwingUtilities.invokeLater(new Runnable() {
                        public final void run() {
                            caret.setDot(offsets[1]);
                            caret.moveDot(offsets[0]);
                        }
                    });
                }
            } catch (BadLocationException bl) {
                logger.log(Level.FINE, "Error text location", bl);
            } finally {
                doc.readUnlock();
            }
        }
    }

    /**
     * Releasing a click needs no action here.
     */
    public void viewUnclicked(ClickEvent e) {
    }
}
