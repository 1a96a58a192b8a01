/*
 * Keeps the user's selection of restriction sites in the sequence viewer and paints it. Caret
 * moves switch the layer on while a collapsed caret sits on a restriction site line, and off when
 * it leaves. While the layer is on, clicks and short drags reported by a ViewerCaret change the
 * selected site set according to click count and modifier keys. After each such change,
 * refreshHighlights repaints the line highlights, puts labelled marks under LAYER_ID, lets the
 * sequence highlighter show a single site and tells selection listeners which features are
 * selected. Caret-driven work runs under the document's selection lock and then its read lock.
 */
package org.taldavik.modules.seqviewer.highlighting;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.MouseEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.Action;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.Caret;
import javax.swing.text.JTextComponent;

import org.biojava.bio.symbol.Location;
import org.biojavax.bio.seq.RichFeature;
import org.taldavik.ibe.seqviewer.lines.LineSelectable;
import org.taldavik.modules.seqcore.sequences.features.FeatureUtilities;
import org.taldavik.modules.seqcore.sequences.features.actions.EditFeatureAction;
import org.taldavik.modules.seqviewer.ClickEvent;
import org.taldavik.modules.seqviewer.ClickListener;
import org.taldavik.modules.seqviewer.LineUtilities;
import org.taldavik.modules.seqviewer.ViewerCaret;
import org.taldavik.modules.seqviewer.ViewerDocument;
import org.taldavik.modules.seqviewer.annotations.ViewerMarkProvider;
import org.taldavik.modules.seqviewer.features.FeatureBinding;
import org.taldavik.modules.seqviewer.features.RestrictionLiner;
import org.taldavik.modules.seqviewer.features.RestrictionSiteLine;
import org.taldavik.modules.seqviewer.lines.ViewLine;
import org.taldavik.modules.seqviewer.sequences.RestrictionSite;
import org.netbeans.editor.Coloring;
import org.openide.util.ContextAwareAction;
import org.openide.util.Lookup;
import org.openide.util.Utilities;
import org.openide.util.WeakListeners;
import org.openide.util.actions.SystemAction;

/**
 * User can select restriction sites and highlight them.
 *
 */
public class RestrictionHighlighter extends SelectionHighlighter
        implements PropertyChangeListener, ChangeListener, ClickListener {

    private static final Logger logger = Logger.getLogger(RestrictionHighlighter.class.getName());
    /**
     * Constant identifies selection layer
     */
    public static final String LAYER_ID = "org.taldavik.modules.seqviewer.highlighting.RESelectionHighlighter";

    /**
     * Listen caret and documents cursor changes.
     */
    private Caret caret;
    /**
     * Selection attributes for selected site
     */
    private final AttributeSet selectionAttributes;
    /**
     * Stripe attributes for selected site
     */
    private final AttributeSet stripeAttributes;
    /**
     * Selected set of restriction sites
     */
    private final Set<RestrictionSite> selectedSites = new HashSet<RestrictionSite>();

    /**
     * The caret change listener and, if the caret is a ViewerCaret, the click listener follow the
     * component's caret. The property listener is weak, so it does not keep this highlighter reachable from the
     * component.
     */
    public RestrictionHighlighter(JTextComponent component) {
        super(component);
        component.addPropertyChangeListener(WeakListeners.propertyChange(this,
                component));
        caret = component.getCaret();
        if (caret != null) {
            caret.addChangeListener(this);
            if (caret instanceof ViewerCaret) {
                ((ViewerCaret) caret).attachClickListener(this);
            }
        }
        // Both attribute sets are looked up by name through BaseHighlighter; only the background
        // color of the stripe set is used, as the color of the marks built in refreshHighlights.
        selectionAttributes = BaseHighlighter.getAttributeSet("re-selection");
        stripeAttributes = BaseHighlighter.getAttributeSet("re-stripe");
    }//end of constructor

    /**
     * Replaces the caret listener when the caret of the component changes
     *
     * @param evt property change event
     */
    @Override
    public void propertyChange(PropertyChangeEvent evt) {
        // A null property name means several properties may have changed at once, so it is handled
        // like a caret change.
        if (evt.getPropertyName() == null
                || "caret".equals(evt.getPropertyName())) { // NOI18N
            //replace caret listener
            if (caret != null) {
                // Listeners come off the old caret first, so it stops driving this highlighter
                // once it has been replaced.
                caret.removeChangeListener(this);
                if (caret instanceof ViewerCaret) {
                    ((ViewerCaret) caret).detachClickListener(this);
                }
            }
            caret = getComponent().getCaret();
            // A replacement caret gets the change and click listeners only if it is a ViewerCaret.
            if (caret != null && caret instanceof ViewerCaret) {
                caret.addChangeListener(this);
                ((ViewerCaret) caret).attachClickListener(this);
                // Recomputes the active flag at once so it matches where the new caret stands.
                updateLayerState();
            }
        }
    }

    /**
     * If document caret position changed we should update active state of the
     * layer
     *
     * @param e change event
     */
    @Override
    public void stateChanged(ChangeEvent e) {
        // Every caret move ends here, including selection drags; updateLayerState ignores carets
        // that have a non-empty selection.
        updateLayerState();
    }

    /**
     * Init active state of the layer
     */
    private void updateLayerState() {
        // The cast assumes the component holds a ViewerDocument.
        ViewerDocument document = (ViewerDocument) getDocument();
        // The selection lock is taken before the read lock, the same order that handleClick and
        // viewUnclicked use.
        Object lock = document.takeSelectionLock();
        synchronized (lock) {
            document.readLock();
            try {
                int dot = caret.getDot();
                int mark = caret.getMark();
                // Only a collapsed caret changes the active state; while text is selected the
                // layer keeps whatever state it had.
                if (dot == mark) {
                    // Looks up the cached leaf line at the caret to tell whether it is a
                    // restriction site line.
                    ViewLine line = document.getCachedLeafLine(0, mark);
                    if (line instanceof RestrictionSiteLine) {
                        // Sequence highlights are cleared only on the switch from inactive to
                        // active, not on every move between restriction lines.
                        if (!isLayerActive()) {
                            setLayerActive(true);
                            //clear sequence selection on activation of restriction
                            getSequenceHighLighter().clearBag();
                        }
                    } else {
                        // If the layer is already inactive there is nothing to undo.
                        if (!isLayerActive()) {
                            return;
                        }
                        // Leaving restriction lines drops this layer's highlights and marks (see
                        // clearBag) before the layer is deactivated.
                        clearBag();
                        setLayerActive(false);
                        // If the caret landed on a LineSelectable line, the sequence highlights
                        // and the listeners' selection are kept; otherwise both are cleared and
                        // listeners get a null selection.
                        if (!(line instanceof LineSelectable)) {
                            getSequenceHighLighter().clearBag();
                            fireSelectionChange(null);
                        }
                    }
                }

            } finally {
                document.readUnlock();
            }
        }
    }

    /**
     * Update highlights when there selection changes
     */
    private void refreshHighlights() {
        // Rebuilds everything from selectedSites; both this layer and the sequence highlighter are
        // cleared first, so an empty set leaves nothing highlighted and fires null.
        clearBag();
        getSequenceHighLighter().clearBag();
        if (!selectedSites.isEmpty()) {
            //To assure correct order of highlighting
            Set<FeatureBinding> features = new TreeSet<FeatureBinding>(new Comparator<FeatureBinding>() {

                // Orders bindings by start offset; because a TreeSet uses the comparator to decide
                // equality, two bindings with the same start offset count as one, and only the
                // first one added is kept.
                @Override
                public final int compare(FeatureBinding o1, FeatureBinding o2) {
                    return o1.getStartOffset() - o2.getStartOffset();
                }
            });

            for (RestrictionSite restrictionSite : selectedSites) {
                // Each site's container is expected to be a RestrictionLiner, which maps the site
                // to its feature bindings.
                RestrictionLiner liner = (RestrictionLiner) restrictionSite.getContainer();
                features.addAll(liner.getFeatureSiteBinding(restrictionSite));

            }
            // The list keeps the ascending start-offset order for the line highlight and for the
            // marks below, so each mark location and its label share an index.
            List<FeatureBinding> sorted = new ArrayList();
            for (FeatureBinding iterable_element : features) {

                sorted.add(iterable_element);
            }

            addAllHighlights(new LineHighlight(getDocument(), sorted, selectionAttributes));

            //create marks
            List<int[]> markLocations = new ArrayList<int[]>();
            List<String> labels = new ArrayList<String>();
            for (FeatureBinding iterable_element : sorted) {
                markLocations.add(new int[]{iterable_element.getStartOffset(),
                            iterable_element.getEndOffset()});
                RichFeature feature = iterable_element.getFeature();

                // The label is the enzyme name, a space and the feature location's minimum; for
                // example, a site whose location minimum is 120 gets the name followed by " 120".
                String label = FeatureUtilities.extractREFromFeature(feature).getName()+" "+feature.getLocation().getMin();
                labels.add(label);
            }
            Color color = Coloring.fromAttributeSet(stripeAttributes).getBackColor();
            Collection marks = ViewerMarkProvider.createMarks((ViewerDocument) getDocument(), markLocations, color, labels);
            // The marks replace any earlier set stored under LAYER_ID, and clearBag removes them
            // by the same key.
            ViewerMarkProvider.get(getDocument()).setMarks(marks, RestrictionHighlighter.LAYER_ID);
        }
        // With exactly one site the sequence highlighter also shows that site; the loop only
        // fetches the single element of the set.
        if (selectedSites.size() == 1) {
            for (RestrictionSite restrictionSite : selectedSites) {
                getSequenceHighLighter().highlightRestrictionSite(restrictionSite);
                break;
            }
        }
        // Listeners get one feature, an array of all selected features in the set's unordered
        // iteration order, or null when nothing is selected.
        if (selectedSites.size() == 1) {
            for (RestrictionSite restrictionSite : selectedSites) {
                fireSelectionChange(new Object[]{restrictionSite.getFeature()});
                break;
            }

        } else if (!selectedSites.isEmpty()) {
            List<RichFeature> features = new ArrayList<RichFeature>();
            for (RestrictionSite restrictionSite : selectedSites) {
                RichFeature feature = restrictionSite.getFeature();
                features.add(feature);
            }
            fireSelectionChange(features.toArray(new RichFeature[features.size()]));
        } else {
            fireSelectionChange(null);
        }
    }

    /**
     * Process click events
     *
     * @param clickCount click count
     * @param modifiers added modifiers (shift, alt, ctrl)
     */
    private void handleClick(int clickCount, int modifiers) {

        // Reads the caret dot, finds the sites under it, updates selectedSites from the click
        // count and modifiers, then repaints through refreshHighlights.
        ViewerDocument document = (ViewerDocument) getDocument();
        Object lock = document.takeSelectionLock();
        RestrictionSiteLine line;
        RestrictionSite resSite = null;
        synchronized (lock) {
            document.readLock();
            try {
                int dot = caret.getDot();
                ViewLine vline = document.getCachedLeafLine(0, dot);

                // A click off restriction lines only sends listeners a null selection;
                // selectedSites and the highlights stay as they are.
                if (!(vline instanceof RestrictionSiteLine)) {
                    fireSelectionChange(null);
                    return;
                }
                line = (RestrictionSiteLine) vline;
                // Reads the single character at the caret to tell blank space from site text.
                char[] t_chars = document.getChars(dot, 1);
                Set<RestrictionSite> singleSite = null;
                // Null text, or whitespace other than a line break, counts as blank; a newline or
                // carriage return still goes on to the site lookup.
                if (t_chars == null || (Character.isWhitespace(t_chars[0]) && (!(t_chars[0] == '\n' || t_chars[0] == '\r')))) {
                    // clicked on blank space: no site selected
                } else {
                    RestrictionSite site = (RestrictionSite) line.getFeatureSiteAtOffset(dot);
                    resSite = site;
                    if (site != null) {
                        singleSite = new HashSet<RestrictionSite>();
                        // Click count picks the set: 1 gives the site itself, 2 every site of its
                        // enzyme, 3 whatever the liner returns for a null enzyme; any higher count
                        // leaves the set empty, which is handled like a blank click.
                        if (clickCount == 1) {
                            singleSite.add(site);
                        } else if (clickCount == 2) {
                            //select all elements for enzyme
                            RestrictionLiner liner = (RestrictionLiner) line.getContainer();
                            singleSite.addAll(liner.getAllEnzymeSite(site.getEnzyme()));
                        } else if (clickCount == 3) {
                            RestrictionLiner liner = (RestrictionLiner) line.getContainer();
                            singleSite.addAll(liner.getAllEnzymeSite(null));
                        }
                    }
                }
                boolean shiftPressed = (modifiers & MouseEvent.SHIFT_MASK) != 0;
                boolean ctrlPressed = (modifiers & MouseEvent.CTRL_MASK) != 0;
                boolean altPressed = (modifiers & MouseEvent.ALT_MASK) != 0;
                boolean metaPressed = (modifiers & MouseEvent.META_MASK) != 0;
                // Without sites, a plain click clears the selection, while any modifier leaves it
                // unchanged.
                if (singleSite == null || singleSite.isEmpty()) {
                    if (!shiftPressed && !ctrlPressed
                            && !altPressed && !metaPressed) {
                        selectedSites.clear();
                    }
                } else {
                    // Shift alone extends the selection; sites already selected stay selected
                    // because the set ignores duplicates.
                    if (shiftPressed && !ctrlPressed
                            && !altPressed && !metaPressed) {
                        //shift pressed - highlight all supersets
                        selectedSites.addAll(singleSite);
                    } else {
                        // Ctrl alone never changes selectedSites; on a double click it selects the
                        // site's sequence range in the text instead.
                        if (!shiftPressed && ctrlPressed
                                && !altPressed && !metaPressed) {
                            //ctrl pressed - select the sequence of the site
                            if (clickCount == 2) {
                                if (resSite != null) {
                                    Location location = resSite.getFeature().getLocation();
                                    // The feature location's min and max are converted to document
                                    // offsets; the caret moves are posted with invokeLater instead
                                    // of being made while the locks are held.
                                    final int offsets[] = LineUtilities.getOffsetsSelection(document, location.getMin(),
                                            location.getMax());
                                    SwingUtilities.invokeLater(new Runnable() {

                                        @Override
                                        public final void run() {
                                            // Calling setDot and then moveDot leaves the mark at
                                            // offsets[1] and the dot at offsets[0], so the text
                                            // selection runs backwards.
                                            caret.setDot(offsets[1]);
                                            caret.moveDot(offsets[0]);
                                        }
                                    });
                                }
                            }

                        } else {
                            // A plain click replaces the selection; other modifier mixes, such as
                            // alt alone, leave it unchanged.
                            if (!shiftPressed && !ctrlPressed
                                    && !altPressed && !metaPressed) {
                                selectedSites.clear();
                                selectedSites.addAll(singleSite);
                            }
                        }
                    }
                }
                // Runs for every click that reached a restriction line, so listeners are notified
                // even when selectedSites did not change.
                refreshHighlights();
                // Alt alone with a double click opens the feature editor through the global action
                // context, after the new selection has been fired.
                if (!shiftPressed && !ctrlPressed
                        && !metaPressed && altPressed) {
                    if (clickCount == 2) {
                        Lookup contextLook = Utilities.actionsGlobalContext();
                        SystemAction action = SystemAction.get(EditFeatureAction.class);
                        // The cast assumes EditFeatureAction is a ContextAwareAction.
                        Action contextAction = ((ContextAwareAction) action).createContextAwareInstance(contextLook);
                        if (contextAction != null) {
                            contextAction.actionPerformed(new ActionEvent(this, 0, ""));
                        }
                    }
                }
            } catch (BadLocationException ex) {
                // A BadLocationException stops the click before any refresh and is only logged at
                // FINE.
                logger.log(Level.FINE, "Error text location", ex);
            } finally {
                document.readUnlock();
            }
        }
    }

    @Override
    public void viewClicked(ClickEvent ce) {
        // Clicks matter only while the caret sits on a restriction line, as set by
        // updateLayerState.
        if (!isLayerActive()) {
            return;
        }

        handleClick(ce.getClickCount(), ce.getModifiers());
        return;
    }

    @Override
    public void viewUnclicked(ClickEvent ce) {
        if (!isLayerActive()) {
            return;
        }

        ViewerDocument document = (ViewerDocument) getDocument();
        Object lock = document.takeSelectionLock();
        synchronized (lock) {
            document.readLock();
            try {
                int dot = caret.getDot();
                int mark = caret.getMark();
                // A release with dot and mark fewer than 4 offsets apart counts as a single click;
                // for example, a drag from 100 to 103 is treated as a click, but a drag from 100
                // to 104 is not.
                if (Math.abs(dot - mark) < 4) {
                    // handleClick takes the selection lock and the read lock again while this
                    // method still holds them.
                    handleClick(1, ce.getModifiers());
                }

            } finally {
                document.readUnlock();
            }
        }
    }

    @Override
    public void clearBag() {
        // Besides the highlights, the marks stored under LAYER_ID are removed by setting them to
        // null.
        super.clearBag();
        ViewerMarkProvider provider = ViewerMarkProvider.get(getDocument());
        provider.setMarks(null, RestrictionHighlighter.LAYER_ID);
    }
}
