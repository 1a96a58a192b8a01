/*
 * Singleton that runs sequence searches in the last-focused editor when that editor shows a
 * ViewerDocument. It keeps the shared search-options map, a recent-search history and a
 * highlighting layer per component. find and incSearch resolve the options and call findInRange,
 * which asks SequenceFinder for a match and retries once from the range start when wrapping is on.
 * They then turn the logical sequence positions into document offsets, select and scroll to the
 * match, and highlight the block. A layer must be registered with hookLayer for a component before
 * its matches are highlighted.
 */
package org.taldavik.modules.seqviewer.search;

import java.awt.Insets;
import java.awt.Rectangle;
import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.text.BadLocationException;
import javax.swing.text.Caret;
import javax.swing.text.JTextComponent;

import org.taldavik.ibe.taldavik.dialogs.Dialogs;
import org.taldavik.modules.seqviewer.LineUtilities;
import org.taldavik.modules.seqviewer.ViewerDocument;
import org.taldavik.modules.seqviewer.highlighting.SequenceBlockHighlighting;
import org.netbeans.api.editor.EditorRegistry;
import org.openide.util.NbBundle;

public class SequenceFindSupport {

    private static final Logger logger = Logger.getLogger(SequenceFindSupport.class.getName());

    // Let's declare more properties for a seq-viewer
    public static final String FIND_WHAT = "find-what";  // String
    /**
     * These are keys into the find-properties map; the incremental and wrap values are cast to
     * Boolean when read here, so storing another type under them throws ClassCastException.
     */
    public static final String FIND_HIGHLIGHT_SEARCH = "find-highlight-search"; // Boolean
    public static final String FIND_INC_SEARCH = "find-inc-search"; // Boolean
    /**
     * This key is not put into the default map, so getFindProperty returns null for it until a
     * caller sets it.
     */
    public static final String FIND_INC_SEARCH_DELAY = "find-inc-search-delay";
    public static final String FIND_WRAP_SEARCH = "find-wrap-search"; // Boolean
    public static final String FIND_REV_COMP = "find-rev-comp"; // Boolean

    private static SequenceFindSupport instance;

    /**
     * Built on the first getFindProperties call; callers receive this map itself, so writing to it
     * changes the shared search options.
     */
    private Map<String, Object> findProperties;
    /**
     * Keys are held weakly so discarded components drop out; values are weak references too, so a
     * layer that refers to its component cannot keep the entry alive.
     */
    private final WeakHashMap<JTextComponent, WeakReference<SequenceBlockHighlighting>> layers
            = new WeakHashMap<JTextComponent, WeakReference<SequenceBlockHighlighting>>();
    private PropertyChangeSupport propertyChangeSupport = new PropertyChangeSupport(this);

    /**
     * Most recent entry first, with no duplicates and at most 20 entries.
     */
    private ArrayList<String> history = new ArrayList<String>();

    private SequenceFindSupport() {
    }

    public static SequenceFindSupport getInstance() {
        if (instance == null) {
            instance = new SequenceFindSupport();
        }
        return instance;
    }

    public ArrayList<String> getHistory() {
        // Returns a copy, so callers cannot reorder or grow the stored history.
        return new ArrayList<String>(history);
    }

    public void addToHistory(String str) {
        // Removing the string first moves a repeat to the front instead of listing it twice; for
        // example, [a, b] plus b gives [b, a].
        history.remove(str);
        history.add(0, str);
        // Trims the oldest entries from the end once the list passes 20.
        while (history.size() > 20) {
            history.remove(history.size() - 1);
        }
    }

    public Map<String, Object> createDefaultFindProperties() {
        Map<String, Object> map = new HashMap<String, Object>();
        // There is no search text yet, so findInComponent returns null until FIND_WHAT is set.
        map.put(SequenceFindSupport.FIND_WHAT, null);
        map.put(SequenceFindSupport.FIND_HIGHLIGHT_SEARCH, Boolean.TRUE);
        map.put(SequenceFindSupport.FIND_INC_SEARCH, Boolean.TRUE);
        map.put(SequenceFindSupport.FIND_WRAP_SEARCH, Boolean.TRUE);
        map.put(SequenceFindSupport.FIND_REV_COMP, Boolean.FALSE);
        return map;
    }

    public Map<String, Object> getFindProperties() {
        if (findProperties == null) {
            findProperties = createDefaultFindProperties();
        }
        return findProperties;
    }

    public Object getFindProperty(String key) {
        return getFindProperties().get(key);
    }

    private Map<String, Object> resolveFindProperties(Map<String, Object> findProperties) {
        return (findProperties != null) ? findProperties : getFindProperties();
    }

    public int[] getBlocks(int[] presentBlocks, ViewerDocument doc, int pos, int end) throws BadLocationException {
        Map<String, Object> findProps = null;
        // findProps starts as null, so this always searches with the shared options map.
        findProps = resolveFindProperties(findProps);
        return SequenceFinder.findBlocks(doc, pos, end, findProps, presentBlocks);
    }

    public void putFindProperties(Map<String, Object> findProperties) {
        // This is an identity check: passing the shared map itself skips the copy, but listeners
        // are notified either way.
        if (getFindProperties() != findProperties) {
            getFindProperties().putAll(findProperties);
        }
        // A null name with null values means any option may have changed; PropertyChangeSupport
        // still fires because both values are null.
        propertyChangeSupport.firePropertyChange(null, null, null);
    }

    /**
     * Searches forward from initialPosition over the whole document and, on a hit, selects and
     * highlights it; when the option is off or nothing matches, it clears the incremental
     * highlight and returns false.
     */
    public boolean incSearch(Map<String, Object> findProperties, int initialPosition) {
        findProperties = resolveFindProperties(findProperties);
        Boolean val = (Boolean) findProperties.get(SequenceFindSupport.FIND_INC_SEARCH);
        if (val != null && val.booleanValue()) {
            // Searches whichever editor last had focus; with no such editor it returns false
            // without clearing anything.
            JTextComponent component = EditorRegistry.lastFocusedComponent();
            if (component != null) {
                Object doc = component.getDocument();
                if (!(doc instanceof ViewerDocument)) {
                    return false;
                }
                int[] foundLogicalPositions = null;
                try {
                    // A range of 0 to -1 means the whole document; findInRange replaces -1 with
                    // the document length.
                    foundLogicalPositions = findInBlock(component, initialPosition, 0, -1, findProperties, false);
                    if (foundLogicalPositions == null) {
                        incSearchReset();
                        return false;
                    }
                } catch (BadLocationException ex) {
                    logger.log(Level.INFO, ex.getMessage(), ex);
                    return false;
                }
                // A hit at logical position 0 is not selected and falls through to return false.
                if (foundLogicalPositions[0] > 0) {
                    selectRange(component,
                            LineUtilities.getNucleotideOffset((ViewerDocument) component.getDocument(), foundLogicalPositions[0]),
                            LineUtilities.getNucleotideOffset((ViewerDocument) component.getDocument(), foundLogicalPositions[1]),
                            false);

                    SequenceBlockHighlighting layer = findLayer(component);
                    if (layer != null) {
                        // The layer gets an end one below the selection end; for example, a match
                        // at 10 to 15 highlights 10 to 14.
                        layer.highlightBlock(foundLogicalPositions[0], foundLogicalPositions[1] - 1, "inc-seq-search");
                    }
                    return true;
                }
            }
        } else {
            incSearchReset();
        }
        return false;
    }

    public void incSearchReset() {
        JTextComponent component = EditorRegistry.lastFocusedComponent();
        // Passing (-1, -1) with no tag clears the highlighted block on the last-focused
        // component's layer.
        SequenceBlockHighlighting layer = (component == null) ? null : findLayer(component);
        if (layer != null) {
            layer.highlightBlock(-1, -1, null);
        }
    }

    private void selectRange(JTextComponent target, int start, int end, boolean reverse) {
        Caret caret = target.getCaret();

        // Scrolls first so the whole match, plus margins, is brought into view.
        scrollRegionToVisible(target, start, end, new Insets(10, 10, 10, 10));

        // In reverse the dot ends at the match start and the mark at its end, and forward it is
        // the other way round, so findInComponent reads the next start from the side the search
        // moves toward.
        if (reverse) {
            caret.setDot(end);
            caret.moveDot(start);
        } else {
            caret.setDot(start);
            caret.moveDot(end);
        }
    }

    /**
     * Each inset widens the union of the start and end character boxes. A positive value counts
     * end-box heights or widths, and a negative value counts a percentage of the visible area; for
     * example, top 10 with a 16-pixel end box adds 160 pixels above.
     */
    private void scrollRegionToVisible(JTextComponent target, int startPos, int endPos, Insets insets) {
        try {
            // Put the needed area into visible part of the scroll...
            Rectangle startR = target.modelToView(startPos);
            Rectangle endR = target.modelToView(endPos);

            if (startR != null && endR != null) {
                startR.add(endR);

                Rectangle visibleR = target.getVisibleRect();

                // top
                int top = insets.top;
                if (top < 0) {
                    top = -(top * visibleR.height / 100);
                } else {
                    top *= endR.height;
                }
                // Moving y up by top while growing height by the same amount keeps the bottom edge
                // where it was.
                startR.y -= top;
                startR.height += top;

                // bottom
                int bottom = insets.bottom;
                if (bottom < 0) {
                    bottom = -(bottom * visibleR.height / 100);
                } else {
                    bottom *= endR.height;
                }
                startR.height += bottom;

                // left
                int left = insets.left;
                if (left < 0) {
                    left = -(left * visibleR.width / 100);
                } else {
                    left *= endR.width;
                }
                startR.x -= left;
                startR.width += left;

                // right
                int right = insets.right;
                if (right < 0) {
                    right = -(right * visibleR.width / 100);
                } else {
                    right *= endR.width;
                }
                startR.width += right;

                target.scrollRectToVisible(startR);
            }
        } catch (BadLocationException e) {
            // An offset outside the document abandons the scroll, but selectRange still moves the
            // caret.
            logger.log(Level.FINE, "Issue!!", e);
        }
    }

    /**
     * Uses the last-focused editor; with none, findInComponent returns null and this returns
     * false.
     */
    public boolean find(Map<String, Object> findProperties, boolean reverse) {
        JTextComponent component = EditorRegistry.lastFocusedComponent();
        SequenceFinder.FindResult result = findInComponent(findProperties, reverse, component);
        if (result != null) {
            return true;
        }
        return false;
    }

    private SequenceFinder.FindResult findInComponent(Map<String, Object> findProperties, boolean reverse, JTextComponent component) {
        // Clears the incremental highlight before any early return, so even a search with no text
        // removes it.
        incSearchReset();
        findProperties = resolveFindProperties(findProperties);

        Object findWhat = findProperties.get(SequenceFindSupport.FIND_WHAT);
        if (findWhat == null) {
            return null;
        }
        if (component != null) {
            int startOffset;
            Caret caret = component.getCaret();
            startOffset = caret.getDot();
            Object selection = component.getSelectedText();
            // setup search start offset according to the previously found text
            // or selection block
            if (findWhat.equals(selection)) {
                // When the selection equals the search text and the dot sits on its leading edge
                // for this direction, the start steps by one so the same match is not found again;
                // for example, forward with 100 to 103 selected and the dot at 100, the search
                // starts at 101.
                int selStart = reverse ? component.getSelectionEnd()
                        : component.getSelectionStart();
                if (startOffset == selStart) {
                    startOffset += reverse ? -1 : 1;
                }
            }

            try {
                SequenceFinder.FindResult findResult = findInRange(component, startOffset, 0, -1, findProperties, reverse);
                int[] foundLogicalPositions = null;
                if (findResult != null) {
                    foundLogicalPositions = findResult.getFoundSequencePositions();
                }
                if (foundLogicalPositions == null) {
                    // Setting the dot to itself collapses any selection while leaving the caret in
                    // place.
                    component.getCaret().setDot(component.getCaret().getDot());
                    return null;
                }
                selectRange(component,
                        LineUtilities.getNucleotideOffset((ViewerDocument) component.getDocument(), foundLogicalPositions[0]),
                        LineUtilities.getNucleotideOffset((ViewerDocument) component.getDocument(), foundLogicalPositions[1]),
                        reverse);

                SequenceBlockHighlighting layer = findLayer(component);
                if (layer != null) {
                    layer.highlightBlock(foundLogicalPositions[0], foundLogicalPositions[1] - 1, "inc-seq-search");
                }

                StringBuilder msg = new StringBuilder("'").append(findWhat).append("' ");
                msg.append(NbBundle.getBundle(SequenceFindSupport.class).getString("find-found"));
                msg.append(' ').append(foundLogicalPositions[0]);
                // The third slot is 1 when the hit came from the wrapped second pass; the status
                // message then names the end the search restarted from.
                if (foundLogicalPositions[2] == 1) { // wrap scan
                    msg.append("; ").append(!reverse ? NbBundle.getBundle(SequenceFindSupport.class).getString("find-wrap-start") : NbBundle.getBundle(SequenceFindSupport.class).getString("find-wrap-end"));
                    Dialogs.notifyStatus(msg.toString(), 800, true);
                } else {
                    Dialogs.notifyStatus(msg.toString(), 800, false);
                }

                return findResult;
            } catch (BadLocationException e) {
                // Logged, then null is returned, so find reports false.
                logger.log(Level.WARNING, e.getMessage(), e);
            }
        }
        return null;
    }

    /**
     * Runs the same search as findInRange but returns only the array {start, end, wrapped}, or
     * null when nothing is found.
     */
    public int[] findInBlock(JTextComponent component, int startPos, int rangeStart, int rangeEnd, Map<String, Object> findProperties, boolean backwards) throws BadLocationException {
        int[] ret = null;
        SequenceFinder.FindResult findResult = findInRange(component, startPos, rangeStart, rangeEnd, findProperties, backwards);
        if (findResult != null) {
            ret = findResult.getFoundSequencePositions();
        }
        return ret;
    }

    /**
     * Returns a result holding seq-start, seq-end and a flag that indicates
     * whether the search wrapped around to the range start, {1 | 0}. Returns
     * null when nothing is found.
     */
    private SequenceFinder.FindResult findInRange(JTextComponent component, int startPos, int rangeStart, int rangeEnd, Map<String, Object> findProperties, boolean backwards) throws BadLocationException {
        if (component == null) {
            return null;
        }

        if (!(component.getDocument() instanceof ViewerDocument)) {
            return null;
        }
        findProperties = resolveFindProperties(findProperties);
        ViewerDocument document = (ViewerDocument) component.getDocument();

        int[] seqResult;
        int searchStart = startPos;
        boolean wraparound = false;
        int foundPos = -1;

        Boolean wrapValue = (Boolean) findProperties.get(SequenceFindSupport.FIND_WRAP_SEARCH);
        boolean wrap = wrapValue != null && wrapValue.booleanValue();
        int docLength = document.getLength();

        // A value of -1 stands for the document end, both for the range end and for the start
        // position.
        if (rangeEnd == -1) {
            rangeEnd = docLength;
        }

        if (searchStart == -1) {
            searchStart = docLength;
        }

        while (true) {
            int currentStart = searchStart;
            int currentEnd = rangeEnd;

            // Bounds are swapped so SequenceFinder always gets them in ascending order; for
            // example, start 500 with range end 300 searches 300 to 500.
            if (currentEnd < currentStart) {
                int tmp = currentEnd;
                currentEnd = currentStart;
                currentStart = tmp;
            }
            SequenceFinder.FindResult findResult = SequenceFinder.findResult(document, currentStart, currentEnd, findProperties, backwards);
            // A null result returns at once without wrapping, while a null position array ends the
            // loop and yields null below.
            if (findResult == null) {
                return null;
            }
            seqResult = findResult.getFoundSequencePositions();
            if (seqResult == null) {
                break;
            }
            foundPos = seqResult[0];
            // A hit, or wrapping being off, ends the search; the second pass runs with wrap
            // cleared, so the loop runs at most twice.
            if ((foundPos != -1) || !wrap) {
                break;
            }
            // nothing found up to the end; continue once from the range start
            searchStart = rangeStart;
            wraparound = true;
            wrap = false;
        }

        if (foundPos != -1) {
            int[] positions = new int[3];
            positions[0] = foundPos;
            positions[1] = seqResult[1];
            positions[2] = (wraparound) ? 1 : 0;
            return new SequenceFinder.FindResult(positions);
        }

        return null;
    }

    public void hookLayer(SequenceBlockHighlighting layer, JTextComponent target) {
        // Only the first layer hooked for a component is kept; later calls are ignored until it is
        // unhooked, even if the first layer has since been collected.
        synchronized (layers) {
            WeakReference<SequenceBlockHighlighting> weak = layers.get(target);
            if (weak == null) {
                weak = new WeakReference<SequenceBlockHighlighting>(layer);
                layers.put(target, weak);
            }
        }
    }

    public void unhookLayer(SequenceBlockHighlighting layer, JTextComponent target) {
        synchronized (layers) {
            // Removes the component's entry whatever layer is passed in.
            WeakReference weak = layers.get(target);
            if (weak != null) {
                layers.remove(target);
            }
        }
    }

    public SequenceBlockHighlighting findLayer(JTextComponent target) {
        synchronized (layers) {
            // Returns null when no layer was hooked or the hooked one was collected, and callers
            // then skip highlighting.
            WeakReference<SequenceBlockHighlighting> weak = layers.get(target);
            SequenceBlockHighlighting layer = null;
            if (weak != null) {
                layer = weak.get();
            }
            return layer;
        }
    }

    public void addPropertyChangeListener(PropertyChangeListener listener) {
        propertyChangeSupport.addPropertyChangeListener(listener);
    }

    /**
     * putFindProperties fires with a null property name, and PropertyChangeSupport delivers such
     * events only to listeners added without a name.
     */
    public synchronized void addPropertyChangeListener(String property, PropertyChangeListener listener) {
        propertyChangeSupport.addPropertyChangeListener(property, listener);
    }

    public void removePropertyChangeListener(PropertyChangeListener listener) {
        propertyChangeSupport.removePropertyChangeListener(listener);
    }
}
