/*
 * Highlights feature labels picked by clicking on label lines, together with the sequence
 * positions their features bind to. Caret change events turn the layer on while a collapsed caret
 * sits on a LabelSiteLine, and off on other lines. Clicks reported by a ViewerCaret then edit the
 * selectedSites set in selectFromClick. refreshSelection redraws everything from that set: site
 * highlights, overview marks, the sequence and symbol co-highlighters, and the fired selection.
 * Click handling and layer syncing both take the document's selection lock first and its read lock
 * second, then read the caret and lines.
 */
package org.taldavik.modules.seqviewer.highlighting;

import java.awt.Color;
import java.awt.event.ActionEvent;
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
import org.taldavik.ibe.seqviewer.lines.LineSelectable;
import org.taldavik.modules.seqcore.sequences.features.DefaultFeatureNodeFactory;
import org.taldavik.modules.seqcore.sequences.features.FeatureUtilities;
import org.taldavik.modules.seqcore.sequences.features.actions.EditFeatureAction;
import org.taldavik.modules.seqviewer.ClickEvent;
import org.taldavik.modules.seqviewer.ClickListener;
import org.taldavik.modules.seqviewer.LineUtilities;
import org.taldavik.modules.seqviewer.ViewerCaret;
import org.taldavik.modules.seqviewer.ViewerDocument;
import org.taldavik.modules.seqviewer.annotations.ViewerMarkProvider;
import org.taldavik.modules.seqviewer.features.FeatureBinding;
import org.taldavik.modules.seqviewer.features.LabelLiner;
import org.taldavik.modules.seqviewer.features.LabelSiteLine;
import org.taldavik.modules.seqviewer.features.SymbolLiner;
import org.taldavik.modules.seqviewer.lines.ViewLine;
import org.taldavik.modules.seqviewer.sequences.FeatureSite;
import org.netbeans.editor.Coloring;
import org.openide.nodes.Node;
import org.openide.util.ContextAwareAction;
import org.openide.util.Lookup;
import org.openide.util.Utilities;
import org.openide.util.WeakListeners;
import org.openide.util.actions.SystemAction;

/**
 * Highlight the selected label and its corresponding sequence positions when a label is selected.
 * Highlight with specific color all the sites from, the same feature-type when a label is selected
 *
 */
public class LabelHighlighter extends SelectionHighlighter
        implements PropertyChangeListener, ChangeListener, ClickListener {

    private static final Logger log =
            Logger.getLogger(LabelHighlighter.class.getName());

    /** Type of this highlighter as registered in layer.xml. */
    public static final String LAYER_ID = "org.taldavik.modules.seqviewer.highlighting.LabelHighlighter"; // NOI18N

    /**
     * The caret currently listened to; propertyChange replaces it when the component's caret
     * changes, detaching both listeners from the old one first.
     */
    private Caret caret;
    /**
     * Attributes for the "feature-site" highlights drawn over the bound sequence positions.
     */
    private final AttributeSet siteAttributes;
    /**
     * Only the background colour of this "feature-stripe" coloring is used, to tint the overview
     * marks.
     */
    private final AttributeSet stripeAttributes;
    /**
     * Sites currently selected. Only selectFromClick changes it and only refreshSelection renders
     * it, so every change must be followed by a refresh to show up.
     */
    private final Set<FeatureSite> selectedSites = new HashSet<FeatureSite>();

    /**
     * Creates a new instance of LabelHighlighter
     */
    public LabelHighlighter(JTextComponent component) {
        super(component);
        // Registered weakly so the component does not keep this highlighter alive; this listener
        // is how a later caret replacement is noticed.
        component.addPropertyChangeListener(
                WeakListeners.propertyChange(this, component));
        caret = component.getCaret();
        if (caret != null) {
            caret.addChangeListener(this);
            // Only a ViewerCaret reports clicks, so with any other caret the layer can still
            // toggle but click selection never happens.
            if (caret instanceof ViewerCaret) {
                ((ViewerCaret) caret).attachClickListener(this);
            }
        }
        siteAttributes = BaseHighlighter.getAttributeSet("feature-site"); // NOI18N
        stripeAttributes = BaseHighlighter.getAttributeSet("feature-stripe"); // NOI18N
    }

    public void propertyChange(PropertyChangeEvent evt) {
        // A null property name means any property may have changed, so it is handled like a
        // "caret" change.
        if (evt.getPropertyName() == null || "caret".equals(evt.getPropertyName())) { //NOI18N
            if (caret != null) {
                caret.removeChangeListener(this);
                if (caret instanceof ViewerCaret) {
                    ((ViewerCaret) caret).detachClickListener(this);
                }
            }
            caret = getComponent().getCaret();
            // The new caret gets listeners and an immediate sync only when it is a ViewerCaret;
            // any other caret is stored in the field without listeners.
            if (caret != null && caret instanceof ViewerCaret) {
                caret.addChangeListener(this);
                if (caret instanceof ViewerCaret) {
                    ((ViewerCaret) caret).attachClickListener(this);
                }
                syncLayerState();
            }
        }
    }

    public void stateChanged(ChangeEvent e) {
        syncLayerState();
    }

    /**
     * Activation follows the caret only while dot equals mark. A LabelSiteLine under the caret
     * turns the layer on. Any other line turns an active layer off and clears its highlights and
     * marks. During a range selection nothing changes.
     */
    private void syncLayerState() {
        ViewerDocument document = getDocument();
        synchronized (document.takeSelectionLock()) {
            document.readLock();
            try {
                int dot = caret.getDot();
                int mark = caret.getMark();
                if (dot == mark) {
                    ViewLine vl = document.getCachedLeafLine(0, mark);
                    if (vl instanceof LabelSiteLine) {
                        if (!isLayerActive()) {
                            setLayerActive(true);
                        }
                    } else if (isLayerActive()) {
                        clearBag();
                        setLayerActive(false);
                        // Landing on a line that is not LineSelectable also clears the global
                        // selection and the sequence highlights; a LineSelectable line leaves both
                        // untouched.
                        if (!(vl instanceof LineSelectable)) {
                            fireSelectionChange(null);
                            getSequenceHighLighter().clearBag();
                        }
                    }
                }
            } finally {
                document.readUnlock();
            }
        }
    }

    /**
     * Rebuilds all output from selectedSites. It clears first, so an empty selection ends with
     * nothing highlighted, no marks and a null selection fired.
     */
    private void refreshSelection() {
        // clear previous highlights
        this.clearBag();
        getSequenceHighLighter().clearBag();

        if (!selectedSites.isEmpty()) {
            // select and highlight the  corresponding positions in sequence
            // sort the feature site by position in the sequence
            Set<FeatureBinding> sortFeatureBindings = new TreeSet<FeatureBinding>(new Comparator() {

                @Override
                public final int compare(Object o1, Object o2) { // sort the sites
                    FeatureBinding featureBinding1 = (FeatureBinding) o1;
                    FeatureBinding featureBinding2 = (FeatureBinding) o2;
                    FeatureBinding temp = featureBinding1;
                    return featureBinding1.getStartOffset() - featureBinding2.getStartOffset();
                }
            });
            for (FeatureSite featureSite : selectedSites) {
                FeatureSite selected;
                if ((selected = featureSite) != null) {
                    // The site's container is cast to LabelLiner, which supplies the sequence
                    // bindings of that site; null entries in the set are skipped.
                    LabelLiner fliner = (LabelLiner) selected.getContainer();
                    sortFeatureBindings.addAll(fliner.getFeatureSiteBinding(selected));
                }
            }

            // The sorted bindings are copied into a list, the form LineHighlight's binding
            // constructor takes, and reused below for the marks.
            List<FeatureBinding> bindings = new ArrayList<FeatureBinding>();
            for (FeatureBinding b : sortFeatureBindings) {
                bindings.add(b);
            }
            // Add highlighters for this feature binding
            addAllHighlights(new LineHighlight(getDocument(), bindings, siteAttributes));

            // Create feature marks
            List<int[]> starts = new ArrayList<int[]>();
            List<String> tips = new ArrayList<String>();
            for (FeatureBinding b : bindings) {
                // Each mark spans its binding's start and end offsets. Its tip is the text
                // getFeatureKeyBundle returns for the feature type, a space, then the feature
                // location's minimum, so a feature starting at 120 ends in " 120".
                starts.add(new int[]{b.getStartOffset(), b.getEndOffset()});
                String fKey = FeatureUtilities.getFeatureKeyBundle(
                        b.getFeature().getType());
                int start = b.getFeature().getLocation().getMin();
                tips.add(fKey + " " + start); // NOI18N
            }
            Color fColor = Coloring.fromAttributeSet(stripeAttributes).getBackColor();
            Collection marks = ViewerMarkProvider.createMarks(getDocument(), starts, fColor, tips);
            // Marks are stored under LAYER_ID, which is also the key clearBag uses to remove them.
            ViewerMarkProvider.get(getDocument()).setMarks(marks, LAYER_ID);
        }

        // In case of only one site is selected
        if (selectedSites.size() == 1) {
            // Synchronise position in sequence pane
            for (FeatureSite featureSite : selectedSites) {
                // With exactly one site selected, that site is also handed to the sequence
                // highlighter.
                getSequenceHighLighter().highlightFeatureSequence(featureSite);
            }
        }

        // In case of only one label is selected
        if (selectedSites.size() == 1) {
            // Highlight corresponding label on the symbol line
            SymbolCoHighlighter symbolHighlighter = getSymbolCoHighlighter();
            // For a single site, every FeatureSite of the same feature on the symbol liner is
            // highlighted, not only the one clicked.
            SymbolLiner symbolLiner = symbolHighlighter.getLiner();
            // Iterate through feature of sites selected 
            for (FeatureSite featureSite : selectedSites) {
                // get All the feature site from the corresponding feature
                List<FeatureSite> featuresite = symbolLiner.getAllFeatureSite(
                        featureSite.getFeature());
                for (FeatureSite sym : featuresite) {
                    symbolHighlighter.highlightFeatureLabel(sym);
                }
            }
        }

        // Fire events
        if (!selectedSites.isEmpty()) {
            if (selectedSites.size() == 1) {
                // One site fires its feature object, several fire one rich node per feature from
                // the default factory, and an empty set fires null.
                FeatureSite featureSite = selectedSites.iterator().next();
                if (featureSite != null) {
                    fireSelectionChange(new Object[]{featureSite.getFeature()});
                }
            } else {
                List<Node> nodes = new ArrayList<Node>();
                for (FeatureSite featureSite : selectedSites) {
                    FeatureSite selected;
                    if ((selected = featureSite) != null) {

                        nodes.add(DefaultFeatureNodeFactory
                                .DEFAULT_FACTORY.createRichFeatureNode(
                                selected.getFeature()));
                    }
                }
                fireSelectionChange(
                        nodes.toArray(new Node[nodes.size()]));
            }
        } else {
            fireSelectionChange(null);
        }
    }

    /**
     * mode is the click count. A single click picks the site under the caret, a double click every
     * site of that feature's type, and a triple click passes null to get sites of every type.
     * Other counts give an empty set, so a plain click then empties the selection.
     */
    private void selectFromClick(int mode, int modifiers) {
        ViewerDocument doc = getDocument();
        synchronized (doc.takeSelectionLock()) {
            doc.readLock();
            try {
                int pos = caret.getDot();
                ViewLine viewLine =
                        doc.getCachedLeafLine(0, pos);
                if (viewLine instanceof LabelSiteLine) {
                    // If no character is read at the caret, siteSet stays null and the click is
                    // handled as a click elsewhere.
                    char[] chars = doc.getChars(pos, 1);
                    FeatureSite label = null;
                    Set<FeatureSite> siteSet = null;
                    if (chars != null) {
                        LabelSiteLine labelSiteLine = (LabelSiteLine) viewLine;
                        label = labelSiteLine.getFeatureSiteAtOffset(pos);
                        if (label != null) {
                            siteSet = new HashSet<FeatureSite>();

                            // single click
                            if (mode == 1) {
                                siteSet.add(label);
                            }

                            // double click
                            else if (mode == 2) {
                                LabelLiner fliner =
                                        (LabelLiner) labelSiteLine.getContainer();
                                siteSet.addAll(fliner
                                        .getAllFeatureSiteForFeatureType(label.getFeature()));
                            }

                            // triple click
                            else if (mode == 3) {
                                // Get all site for the entire semantic view
                                LabelLiner fliner =
                                        (LabelLiner) labelSiteLine.getContainer();
                                siteSet.addAll(
                                        fliner.getAllFeatureSiteForFeatureType(null));
                            }
                        }
                    }

                    // Get which key is pressed 
                    boolean ctrlPressed = (modifiers & 1) != 0;
                    boolean shiftPressed = (modifiers & 2) != 0;
                    boolean altPressed = (modifiers & 4) != 0;
                    boolean metaPressed = (modifiers & 8) != 0;

                    if (siteSet != null) {
                        // Ctrl alone adds to the selection; no modifier replaces it, so a Ctrl
                        // double click adds a whole feature type.
                        if (ctrlPressed && !shiftPressed && !altPressed && !metaPressed) {
                            // Add those features to selection
                            selectedSites.addAll(siteSet);
                        } else if (!ctrlPressed && shiftPressed && !altPressed && !metaPressed
                                && mode == 2) {
                            // Shift with a double click leaves selectedSites as is and instead
                            // makes the caret select the feature's full sequence range.
                            if (label != null) {
                                Location feat_loc = label.getFeature().getLocation();
                                int[] offsets = LineUtilities.getOffsetsSelection(doc,
                                        feat_loc.getMin(), feat_loc.getMax());
                                // The caret moves inside a Runnable given to invokeLater, which
                                // runs on the event thread after this call returns rather than
                                // while the locks are held. setDot to the range end, then moveDot
                                // to its start, leaves the mark at the end and the dot at the
                                // start.
                                Runnable selectionTask = new Runnable() {

                                    public final void run() {
                                        caret.setDot(offsets[1]);
                                        caret.moveDot(offsets[0]);
                                    }
                                };
                                SwingUtilities.invokeLater(selectionTask);
                            }
                        } else if (!ctrlPressed && !shiftPressed && !altPressed && !metaPressed) {
                            // Select those features
                            selectedSites.clear();
                            selectedSites.addAll(siteSet);
                        }
                    } else if (!ctrlPressed && !shiftPressed && !altPressed && !metaPressed) {
                        // click elsewhere -> reset selections
                        selectedSites.clear();
                    }

                    // Runs for every click on a label line, including modifier combinations that
                    // changed nothing.
                    refreshSelection();

                    // Meta with a double click then opens the feature editor. It comes after
                    // refreshSelection, so the new selection has been fired before the action is
                    // built from the global action context.
                    if (!ctrlPressed && !shiftPressed && !altPressed
                            && metaPressed && mode == 2) {
                        Lookup context = Utilities.actionsGlobalContext();
                        ContextAwareAction action = (ContextAwareAction) SystemAction.get(
                                EditFeatureAction.class);
                        Action contextAction = action.
                                createContextAwareInstance(
                                context);
                        if (contextAction != null) {
                            contextAction.actionPerformed(new ActionEvent(
                                    this, 0, ""));
                        }
                    }

                } else {
                    // Clicks off label lines fire a null selection without touching selectedSites.
                    fireSelectionChange(null);
                }

            } catch (BadLocationException ex) {
                log.log(Level.FINE, "Error text location", ex); // NOI18N
            } finally {
                doc.readUnlock();
            }
        }
    }

    // ClickListener methods
    public void viewClicked(ClickEvent evt) {
        // Clicks are ignored unless syncLayerState last found a collapsed caret on a label line.
        if (isLayerActive()) {
            selectFromClick(
                    evt.getClickCount(),
                    evt.getModifiers());
        }
    }

    public void viewUnclicked(ClickEvent evt) {
        if (isLayerActive()) {
            ViewerDocument doc = getDocument();
            synchronized (doc.takeSelectionLock()) {
                doc.readLock();
                try {
                    // A drag whose dot and mark differ by fewer than 4 offsets counts as a single
                    // click; dot 10 and mark 12 differ by 2. A drag of 4 or more stays a range
                    // selection.
                    if (Math.abs(caret.getDot() - caret.getMark()) < 4) {
                        // If positions are very close treat as an accidental selection
                        // and treat it as a click
                        selectFromClick(
                                1,
                                evt.getModifiers());
                    }
                } finally {
                    doc.readUnlock();
                }

            }
        }
    }

    /**
     * Clear highlighting.
     */
    @Override
    public void clearBag() {
        // Besides this bag, clears the symbol co-highlighter and the marks stored under LAYER_ID.
        // The sequence highlighter is not cleared here, so refreshSelection and syncLayerState
        // clear it themselves.
        super.clearBag();
        getSymbolCoHighlighter().clearBag();
        ViewerMarkProvider vmarks = ViewerMarkProvider.get(getDocument());
        vmarks.setMarks(null, LAYER_ID);
    }
}
