/*
 * Hosts a sequence document in a multi-view editor window and turns the caret selection there into
 * sequences that other modules can read and change. ViewerSelector events store the selection and
 * schedule a coalesced update task, and the component's lookup publishes a provider of the
 * selected sequences and a modifier that applies queued transformers as document edits. Copy, cut,
 * paste and drag-and-drop of sequence ranges go through the DataExchangeSupport methods.
 * recordDrag, isDropInSelection and importData share the recorded drag range, so recordDrag must
 * run first for a move to delete its source. A static registry of weak references lets viewers
 * find every open viewer, or the active viewer, of one support.
 */
package org.taldavik.modules.seqviewer;

import java.awt.Component;
import java.awt.Container;
import java.awt.Image;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.dnd.DropTarget;
import java.io.IOException;
import java.io.ObjectInput;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.TooManyListenersException;
import java.util.TreeSet;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.ActionMap;
import javax.swing.JComponent;
import javax.swing.JEditorPane;
import javax.swing.JPanel;
import javax.swing.TransferHandler;
import javax.swing.text.Caret;
import javax.swing.text.DefaultEditorKit;
import javax.swing.text.Document;
import javax.swing.text.JTextComponent;

import org.mellavio.modules.biocore.sequences.SelectionSequence;
import org.mellavio.modules.biocore.sequences.SeqProvider;
import org.biojava.bio.BioException;
import org.biojava.bio.seq.Sequence;
import org.biojava.bio.symbol.Edit;
import org.biojava.bio.symbol.IllegalAlphabetException;
import org.biojava.bio.symbol.SymbolList;
import org.biojava.utils.ChangeVetoException;
import org.biojavax.RichObjectFactory;
import org.biojavax.SimpleRichAnnotation;
import org.biojavax.bio.seq.RichFeature;
import org.biojavax.bio.seq.RichLocation;
import org.biojavax.bio.seq.RichSequence;
import org.biojavax.bio.seq.SimplePosition;
import org.biojavax.bio.seq.SimpleRichLocation;
import org.taldavik.ibe.taldavik.actions.ClosingViewAction;
import org.taldavik.ibe.taldavik.datatransfer.ComponentTransferHandler;
import org.taldavik.ibe.taldavik.datatransfer.DataExchangeSupport;
import org.taldavik.ibe.taldavik.datatransfer.DataTransferUtil;
import org.taldavik.ibe.seqcore.datatransfer.SequenceTransfer;
import org.taldavik.ibe.seqcore.sequences.ComponentSeqModifier;
import org.taldavik.ibe.seqcore.sequences.SeqModifier;
import org.taldavik.modules.taldavik.ComponentLookup;
import org.taldavik.modules.seqcore.sequences.SeqUtilities;
import org.taldavik.modules.seqformat.datatransfer.SeqElementTransfer;
import org.taldavik.modules.seqformat.source.RichSeqElement;
import org.taldavik.modules.seqformat.source.SeqEditSupport;
import org.taldavik.modules.seqviewer.lines.DNALine;
import org.taldavik.modules.seqviewer.lines.DNALiner;
import org.taldavik.modules.seqviewer.lines.ViewLine;
import org.netbeans.core.spi.multiview.CloseOperationState;
import org.netbeans.core.spi.multiview.MultiViewElement;
import org.netbeans.core.spi.multiview.MultiViewElementCallback;
import org.netbeans.core.spi.multiview.MultiViewFactory;
import org.netbeans.editor.EditorUI;
import org.netbeans.editor.Utilities;
import org.openide.awt.UndoRedo;
import org.openide.loaders.DataObject;
import org.openide.nodes.Children;
import org.openide.nodes.Node;
import org.openide.text.CloneableEditor;
import org.openide.text.CloneableEditorSupport;
import org.openide.text.NbDocument;
import org.openide.util.HelpCtx;
import org.openide.util.ImageUtilities;
import org.openide.util.Lookup;
import org.openide.util.RequestProcessor;
import org.openide.util.datatransfer.ExTransferable;
import org.openide.util.datatransfer.NewType;
import org.openide.util.datatransfer.PasteType;
import org.openide.util.lookup.Lookups;
import org.openide.util.lookup.ProxyLookup;
import org.openide.windows.CloneableTopComponent;
import org.openide.windows.TopComponent;

/**
 * Serves at once as the multi-view element, the selection listener and the drag-and-drop handler
 * of one editor clone; instances built by the no-argument constructor stay uninitialized until
 * readExternal runs.
 */
public class SequenceViewerComponent extends CloneableEditor implements
        DataExchangeSupport, ViewerSelector.Listener, MultiViewElement {

    static final Logger logger = Logger.getLogger(SequenceViewerComponent.class.getName());
    static final long serialVersionUID = 200808260145000L;
    /**
     * Resource path of the tab icon loaded in initialize.
     */
    private static String iconPath = "org/taldavik/modules/seqviewer/resources/seqview.gif";
    /**
     * Guards initialize against running twice; while false, getSourceActions offers no transfer
     * and ModifySequences drops the transformer it is given.
     */
    private transient boolean initialized;
    /**
     * Set by the constructor and again in initialize from cloneableEditorSupport; viewers matches
     * components to a support by equals on this field.
     */
    SequenceViewerSupport support;
    /**
     * Built once by getToolbarRepresentation and cached afterwards.
     */
    private transient JComponent toolbarComponent;
    /**
     * When set, visibility and activation requests go through the multi-view framework instead of
     * this component.
     */
    private transient MultiViewElementCallback multiViewCallback;
    /**
     * Its content is replaced by updateElementLookup, while the ComponentLookup built in
     * initialize keeps the same object.
     */
    transient SwappableLookup elementLookup;
    /**
     * Holds only this component and is part of every lookup set that updateElementLookup installs.
     */
    transient Lookup componentLookup;
    /**
     * Added by getLookup on top of the inherited lookup so callers can find the selected-sequence
     * provider and the modifier.
     */
    private transient Lookup providerLookup;
    private transient Lookup modifierLookup;
    /**
     * True from componentShowing until componentHidden; viewers uses it to pick the active viewer
     * of a support.
     */
    private transient boolean active;
    /**
     * Last array from SelectionChanged; it is null until the first event, which
     * getSelectedSequences treats as an empty selection.
     */
    private Object[] currentSelection;
    /**
     * Makes componentShowing set the highlight-exclusion client property only on the first
     * showing.
     */
    private boolean layerRemoved = false;

    /**
     * Walks up the parent chain from the text component's parent and returns the nearest enclosing
     * viewer, or null when none encloses it.
     */
    public static SequenceViewerComponent getViewerComponent(JTextComponent textComponent) {
        Container container = textComponent;
        while ((container = container.getParent()) != null) {
            if (container instanceof SequenceViewerComponent) {
                return (SequenceViewerComponent) container;
            }
        }
        return null;
    }
    /**
     * Weak references to every initialized viewer; viewers drops entries whose viewer was
     * collected, and componentClosed drops the entry of the closing viewer.
     */
    private static Set<WeakReference<SequenceViewerComponent>> openComponents =
            Collections.synchronizedSet(new HashSet<WeakReference<SequenceViewerComponent>>());
    /**
     * One processor shared by every viewer, created lazily by the first scheduleUpdate.
     */
    private static RequestProcessor updateProcessor;
    /**
     * After the first post the same task is rescheduled rather than a new one posted.
     */
    private RequestProcessor.Task currentUpdateTask;

    /**
     * Prunes collected references while scanning, then collects every open viewer when support is
     * null, or those whose support equals the argument. With a support and onlyActive it returns a
     * one-element array holding the first active match, or null when none is active; with a null
     * support onlyActive is ignored. Example: two viewers of one support, only the second showing,
     * with onlyActive true yields just the second.
     */
    public static synchronized SequenceViewerComponent[] viewers(SequenceViewerSupport support, boolean onlyActive) {
        List<SequenceViewerComponent> found = new ArrayList<SequenceViewerComponent>();
        Iterator<WeakReference<SequenceViewerComponent>> it = openComponents.iterator();
        while (it.hasNext()) {
            SequenceViewerComponent comp;
            WeakReference<SequenceViewerComponent> ref = it.next();
            if ((comp = ref.get()) == null) {
                it.remove();
                continue;
            }
            if (support == null) {
                found.add(comp);
            } else {
                if (comp.support.equals(support)) {
                    found.add(comp);
                }
            }
        }

        // This branch returns null rather than an empty array, so callers must check for null.
        if (support != null && onlyActive) {
            for (SequenceViewerComponent viewerComponent : found) {
                SequenceViewerComponent comp;
                if ((comp = viewerComponent).isActive()) {
                    return new SequenceViewerComponent[]{comp};
                }
            }
            return null;
        } else {
            return found.toArray(new SequenceViewerComponent[found.size()]);
        }
    }

    /**
     * Leaves all fields unset; readExternal later restores the state and calls initialize.
     */
    public SequenceViewerComponent() {
    }

    /**
     * The cast requires a SequenceViewerSupport; any other support type throws ClassCastException
     * here.
     */
    public SequenceViewerComponent(CloneableEditorSupport support) {
        super(support);
        this.support = (SequenceViewerSupport) support;
        initialize();
    }

    /**
     * Synchronized and idempotent. It replaces the paste action and builds the lookup chain: an
     * action-map ComponentLookup whose element part is the swappable lookup, plus separate
     * provider and modifier lookups that getLookup adds. It then sets the icon and registers the
     * viewer in the static registry.
     */
    private synchronized void initialize() {
        if (initialized) {
            return;
        }
        initialized = true;
        support = (SequenceViewerSupport) cloneableEditorSupport();

        // paste action of the component
        ActionMap ap = getActionMap();
        // Ctrl-V in this component runs the shared multi-paste action instead of the editor kit's
        // plain paste.
        ap.put(DefaultEditorKit.pasteAction, DataTransferUtil.getMultiPasteAction());

        componentLookup = Lookups.singleton(this);

        // The element lookup swaps the current element's lookup in
        elementLookup = new SwappableLookup(new Lookup[]{});

        // The combined lookup contains component and element lookup
        ComponentLookup lookup = new ComponentLookup(getActionMap());
        lookup.setElementLookup(elementLookup);
        WeakReference<ComponentLookup> cl = new WeakReference<ComponentLookup>(lookup);
        associateLookup(lookup);

        // Provide access to current selection and its modification
        providerLookup = Lookups.singleton(new ViewerComponentProvider());
        modifierLookup = Lookups.singleton(new SequenceModifierImpl());

        setIcon(ImageUtilities.loadImage(iconPath));

        // Registration happens only here, so a viewer that never initializes is not returned by
        // viewers.
        openComponents.add(new WeakReference<SequenceViewerComponent>(this));
    }

    /**
     * Stores the selection array as given, then schedules the background update task that reacts
     * to it.
     */
    @Override
    public void SelectionChanged(SelectionChangeEvent ev) {
        currentSelection = ev.getSelection();
        scheduleUpdate();
        logger.log(Level.FINE, "Selection changed: {0}",
                ev.getSource().toString());
    }

    /**
     * Builds a new ProxyLookup on every call, so the result reflects the current inherited lookup
     * with the provider and modifier lookups appended.
     */
    @Override
    public Lookup getLookup() {
        Lookup l = super.getLookup();
        return new ProxyLookup(new Lookup[]{l, providerLookup, modifierLookup});
    }

    /**
     * Returns the stored array itself, so callers see the last event's array and may get null.
     */
    final public Object[] getSelectedObjects() {
        return currentSelection;
    }

    /**
     * Counts the Sequence entries in a first pass to size the array, then fills it in a second
     * pass; instanceof skips nulls and other objects. Example: [seqA, "x", null, seqB] yields
     * [seqA, seqB]. A null selection yields an empty array, never null.
     */
    final public synchronized Sequence[] getSelectedSequences() {
        Object[] selectedObjects;
        if ((selectedObjects = getSelectedObjects()) == null) {
            return new Sequence[0];
        }

        int nSelects = 0;
        for (Object selectedObject : selectedObjects) {
            Object obj;
            if ((obj = selectedObject) != null && obj instanceof Sequence) {
                nSelects++;
            }
        }
        Sequence[] seqs = new Sequence[nSelects];
        if (nSelects != 0) {
            int k = 0;
            for (Object selectedObject : selectedObjects) {
                Object obj;
                if ((obj = selectedObject) != null
                        && obj instanceof Sequence) {
                    seqs[k++] = (Sequence) obj;
                }
            }
        }
        return seqs;
    }

    /**
     * Selects sequence positions start to end inclusive, counted from 1, under the document's read
     * lock. Positions below 1 or an end past the sequence length leave the selection unchanged,
     * and a reversed pair is swapped. Example: (10, 5) becomes start 5, end 10.
     */
    public final synchronized void selectSequence(int start, int end) {
        JTextComponent pane = getEditorPane();
        if (pane == null) {
            return;
        }
        Document doc = pane.getDocument();
        if (doc == null || !(doc instanceof ViewerDocument)) {
            return;
        }
        ViewerDocument viewerDoc = (ViewerDocument) doc;
        RichSequence seq = viewerDoc.getSequence();
        if (seq == null) {
            return;
        }
        try {
            viewerDoc.readLock();
            // These early returns still pass through the finally block, which releases the read
            // lock.
            if (start <= 0) {
                return;
            } else if (end > seq.length()) {
                return;
            } else if (end < start) {
                // reverse range selection
                int tmp = start;
                start = end;
                end = tmp;
            }

            // Map sequence positions to view offsets
            int dotPosition = LineUtilities.getNucleotideOffset(viewerDoc, start);
            // Using end + 1 puts the selection boundary after the last selected nucleotide, so
            // position end is included.
            int moveDotPosition = LineUtilities.getNucleotideOffset(viewerDoc, end + 1);

            // Select the range with the caret, from the end back to the start
            Caret caret = pane.getCaret();
            // Setting the dot at the end and moving it back to the start leaves the caret at the
            // start of the selection.
            caret.setDot(moveDotPosition);
            caret.moveDot(dotPosition);
        } catch (NumberFormatException ex) {
            pane.getToolkit().beep();
            logger.log(Level.INFO, ex.getMessage(), ex);
            return;
        } finally {
            viewerDoc.readUnlock();
        }
    }

    /**
     * Creates the shared processor with a double check, locking on this viewer's support. The
     * first call posts the update task once the pane exists; every later call pushes the same task
     * 50 ms ahead, so a burst of selection changes leads to one run after the burst. With no task
     * and no pane, nothing is scheduled.
     */
    private void scheduleUpdate() {
        SelectionUpdateTask updateTask = new SelectionUpdateTask(this);

        if (updateProcessor == null) {
            synchronized (support) {
                if (updateProcessor == null) {
                    updateProcessor = new RequestProcessor("sequence viewer updater");
                }
            }
        }
        if (currentUpdateTask == null && pane != null) {
            currentUpdateTask = updateProcessor.post(updateTask);
        } else if (currentUpdateTask != null) {
            currentUpdateTask.schedule(50);
        }
    }

    @Override
    public void readExternal(ObjectInput input) throws IOException,
            ClassNotFoundException {
        // Restores the inherited state first, because initialize reads the support through
        // cloneableEditorSupport.
        super.readExternal(input);
        // handle deserialization
        initialize();
    }

    /**
     * The window is never stored between sessions.
     */
    public int getPersistenceType() {
        return TopComponent.PERSISTENCE_NEVER;
    }

    public JComponent getVisualRepresentation() {
        return this;
    }

    /**
     * Builds the toolbar once: the document's own toolbar when it implements
     * NbDocument.CustomToolbar, otherwise an empty JPanel, which is then reused on every call.
     */
    public JComponent getToolbarRepresentation() {
        // Use the document's own toolbar if it provides one
        JEditorPane te;
        if (toolbarComponent == null && (te = getEditorPane()) != null) {
            Document doc = pane.getDocument();
            if (doc instanceof NbDocument.CustomToolbar) {
                toolbarComponent =
                        ((NbDocument.CustomToolbar) doc).createToolbar(pane);
            }
        }
        if (toolbarComponent == null) {
            toolbarComponent = new JPanel();
        }
        return toolbarComponent;
    }

    @Override
    public void requestVisible() {
        if (multiViewCallback != null) {
            multiViewCallback.requestVisible();
        } else {
            super.requestVisible();
        }
    }

    @Override
    public void requestActive() {
        if (multiViewCallback != null) {
            multiViewCallback.requestActive();
        } else {
            super.requestActive();
        }
    }

    @Override
    public void componentOpened() {
        super.componentOpened();
    }

    /**
     * Unregisters the multi-view top component that setMultiViewCallback added, then removes the
     * first registry entry pointing at this viewer.
     */
    @Override
    public void componentClosed() {
        super.componentClosed();
        if (support != null && multiViewCallback != null) {
            support.removeMultiViewComponent((CloneableTopComponent) multiViewCallback.getTopComponent());
        }
        SequenceViewerComponent closing = this;
        Iterator<WeakReference<SequenceViewerComponent>> it = openComponents.iterator();
        while (it.hasNext()) {
            WeakReference<SequenceViewerComponent> ref = it.next();
            if (closing == ref.get()) {
                it.remove();
                break;
            }
        }
    }

    /** The pane field, read from any thread (the update task checks it off the AWT thread). */
    final JEditorPane getPane() {
        return pane;
    }

    /**
     * Marks the viewer active and, when a pane exists, installs a transfer handler that wraps the
     * pane's original one and adds the shared drop listener. It attaches the status bar to this
     * viewer, tells the support it is showing and active, and schedules a selection update.
     */
    @Override
    public void componentShowing() {
        super.componentShowing();
        active = true;

        JEditorPane pane = this.pane;
        SequenceViewerComponent editor = this;
        if (pane != null) {
            // exclude the text highlighting layers, once
            if (!editor.layerRemoved) {
                editor.layerRemoved = true;
                // The regular expression matches the text highlighting layers, which the pane then
                // leaves out.
                pane.putClientProperty(
                        "HighlightsLayerExcludes",
                        "^org\\.netbeans\\.modules\\.editor\\.lib2\\.highlighting\\.Text.*$");
            }
        }

        JEditorPane editorPane;
        if ((editorPane = getEditorPane()) != null) {
            Document doc = null;
            if ((doc = editorPane.getDocument()) != null) {
                final TransferHandler origHandler = editorPane.getTransferHandler();
                editorPane.setTransferHandler(new ComponentTransferHandler(this, origHandler));
                final DropTarget target = editorPane.getDropTarget();
                try {
                    // A drop target that refuses another listener is only logged; the transfer
                    // handler stays installed.
                    target.addDropTargetListener(DataTransferUtil.getDropTargetListener());
                } catch (TooManyListenersException ex) {
                    logger.log(Level.INFO, ex.getMessage(), ex);
                }
            }

            EditorUI eUI;
            ViewerStatusBar status;
            // The cast requires the editor UI to use a ViewerStatusBar; any other status bar type
            // throws ClassCastException.
            status = (ViewerStatusBar) (eUI =
                    Utilities.getEditorUI(editorPane)).getStatusBar();
            status.setTopComponent(this);
            status.setVisible(Boolean.TRUE);

            support.notifyShowing();
            support.makeActive();

            scheduleUpdate();
        } else {
            logger.info("Error: no pane in editor sequence component");
        }

    }

    /**
     * Clears the active flag, removes the pane's transfer handler and detaches the status bar,
     * reversing the pane setup in componentShowing.
     */
    @Override
    public void componentHidden() {
        super.componentHidden();
        active = false;

        JEditorPane editorPane;
        if ((editorPane = getEditorPane()) != null) {
            editorPane.setTransferHandler(null);
            // Detach the status bar from this component:
            EditorUI eUI;
            ViewerStatusBar status;
            status = (ViewerStatusBar) (eUI =
                    Utilities.getEditorUI(editorPane)).getStatusBar();
            status.setTopComponent(null);
        }
    }

    public boolean isActive() {
        return active;
    }

    @Override
    public void componentActivated() {
        super.componentActivated();

        // Gives keyboard focus to the pane when the window is activated.
        if (pane != null) {
            pane.requestFocusInWindow();
        }
    }

    @Override
    public void componentDeactivated() {
        super.componentDeactivated();
    }

    /**
     * Uses the support's own viewer undo manager for this window.
     */
    public UndoRedo getUndoRedo() {
        return support.getViewerUndoRedo();
    }

    /**
     * The callback must be non-null when support is set, because its top component is read here;
     * componentClosed removes that same registration.
     */
    public void setMultiViewCallback(MultiViewElementCallback multiViewCallback) {
        this.multiViewCallback = multiViewCallback;
        if (support != null) {
            support.addMultiViewComponent((CloneableTopComponent) this.multiViewCallback.getTopComponent());
        } else {
            logger.severe("support was null in this component");
        }
    }

    /**
     * Returns true unconditionally, so this method never refuses to close the last clone;
     * canCloseElement makes the multi-view close check.
     */
    protected boolean closeLast() {
        return true;
    }

    /**
     * Counts the clones held by the multi-view top component's reference. With more than one,
     * closing this view is allowed outright. For the last one it returns an unsafe close state
     * whose proceed action is a ClosingViewAction for the file's data object, with no discard
     * action.
     */
    public CloseOperationState canCloseElement() {
        CloneableTopComponent topComp;
        List containedTCs = Collections.list((topComp = (CloneableTopComponent) multiViewCallback.getTopComponent()).getReference().getComponents());
        if (containedTCs.size() > 1) {
            return CloseOperationState.STATE_OK;
        }
        final DataObject dobj = support.getEnv().getDataObject();
        return MultiViewFactory.createUnsafeCloseState("", new ClosingViewAction(dobj), null);
    }

    /**
     * The result always starts with the plain paste action. If the transfer offers the sequence
     * flavor, compared by identity, and the caret is on a DNA line, the action from
     * getPasteRevCompSequenceAction is added when the sequence format equals one specific code.
     * The scan stops at the first sequence flavor.
     */
    public Object[] getPasteTypesOrActions(Transferable trans) {
        final DataFlavor[] flvrs = trans.getTransferDataFlavors();
        List<Object> paste = new ArrayList<Object>(10);
        paste.add(new ViewerKit.TransferAction(DefaultEditorKit.pasteAction));

        for (int i = 0; i < flvrs.length; i++) {
            if (flvrs[i] == SequenceTransfer.seqFlavor
                    && this.isDnaAt(null)) {
                int format = SequenceTransfer.getSequenceFormat(trans);
                if (format == 131072) {
                    paste.add(SequenceTransfer.getPasteRevCompSequenceAction(this, trans));
                }
                break;
            }
        }

        if (!paste.isEmpty()) {
            return paste.toArray(new Object[paste.size()]);
        } else {
            return null;
        }

    }

    /**
     * Writability follows the primary file of the support's data object.
     */
    private boolean isWritable() {
        DataObject dob;
        dob = support.getEnv().getDataObject();
        return (dob.getPrimaryFile().canWrite());
    }

    /**
     * True when the selection holds at least one Sequence.
     */
    public boolean canCopy() {
        Sequence[] seqs;
        if ((seqs = getSelectedSequences()).length > 0) {
            return true;
        }
        return false;
    }

    /**
     * A cut needs both a writable file and a copyable selection.
     */
    public boolean canCut() {
        if (isWritable()) {
            return canCopy();
        } else {
            return false;
        }
    }

    /**
     * Returns the empty transferable when no text is selected, even if sequences are selected.
     * Otherwise it offers the selected text and a SupportTransferable for this viewer. When a
     * sequence is selected, it also adds the sequence flavor and a sequence element, built from
     * only the first selected sequence enriched to a RichSequence.
     */
    public Transferable clipboardCopy() throws IOException {
        String copy;
        final JEditorPane edit;

        edit = getEditorPane();
        copy = edit.getSelectedText();

        if (copy == null || copy.length() == 0) {
            return ExTransferable.EMPTY;
        }

        ExTransferable t = ExTransferable.create(new DataTransferUtil.StringTransferable(copy));
        Sequence[] seqs;
        Sequence seq;

        seq = (seqs = getSelectedSequences()).length > 0 ? seqs[0] : null;
        if (seq != null) {
            t.put(SequenceTransfer.createTransferable(seq));
            t.put(SeqElementTransfer.createTransferable(new RichSeqElement(RichSequence.Tools.enrich(seq)), 1));
        }
        t.put(new SupportTransferable(this));
        return t;
    }

    /**
     * The source stays in the document; for a drag move, importData deletes the original range
     * instead.
     */
    public Transferable clipboardCut() throws IOException {
        // Cutting copies only
        return clipboardCopy();
    }

    /**
     * A drag carries the same data as a clipboard copy, whatever the action.
     */
    public Transferable createTransferable(int action) throws IOException {
        return clipboardCopy();
    }

    /**
     * Offers nothing before initialize, move and copy for a writable file, and copy alone
     * otherwise.
     */
    public int getSourceActions(JComponent c) {
        if (!initialized) {
            return TransferHandler.NONE;
        }
        if (isWritable()) {
            return TransferHandler.MOVE | TransferHandler.COPY;
        } else {
            return TransferHandler.COPY;
        }
    }

    /**
     * Records the minimum and maximum of the selection location only when exactly one
     * SelectionSequence is selected; in every other case the previously recorded values are kept.
     */
    public void recordDrag() {
        Sequence[] seqs;
        if ((seqs = getSelectedSequences()) != null
                && seqs.length == 1 && seqs[0] instanceof SelectionSequence) {
            SelectionSequence seq;
            RichLocation loc = (seq = (SelectionSequence) seqs[0]).getSelectionLocation();
            seqselectionstart = loc.getMin();
            seqselectionend = loc.getMax();
        }
    }
    /**
     * -1 means no drag range is recorded; terminateDrag resets both values, isDropInSelection
     * reads them, and importData captures them.
     */
    int seqselectionstart = -1;
    int seqselectionend = -1;

    public void removeDrag() {
    }

    public void terminateDrag() {
        seqselectionstart = -1;
        seqselectionend = -1;
    }

    /**
     * A drop counts as inside the dragged selection only on this viewer's own pane, on a DNA line,
     * at a sequence position between the recorded start and end + 1. Example: with 10 to 20
     * recorded, positions 10 through 21 count, while 9 and 22 do not.
     */
    public boolean isDropInSelection(JComponent c, Point loc) {
        final JTextComponent pane;
        int pos;

        // Only a drop onto this component's own pane can be in its selection
        if (c != (pane = getEditorPane())) {
            return false;
        }

        // c and the pane may both be null, which passes the identity check above.
        if (pane == null) {
            return false;
        }
        if (loc == null) {
            return false;
        }
        // Check the line at the drop position
        pos = pane.viewToModel(loc);
        ViewLine leaf;
        leaf = LineUtilities.getLeafLine((ViewerDocument) support.getDocument(), pos);

        if (!(leaf instanceof DNALine)) {
            return false;
        }
        int index;
        index = LineUtilities.getSeqPosition((ViewerDocument) support.getDocument(), pos);
        if (index >= seqselectionstart && index <= seqselectionend + 1) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Uses the caret dot, clamped to 0, when no point is given, and otherwise the model offset
     * under the point. The result is true only when the leaf line at that offset is a DNA line.
     */
    private boolean isDnaAt(Point p) {

        ViewerDocument doc;
        JTextComponent pane;
        int pos;

        if ((pane = getEditorPane()) == null) {
            return false;
        }
        // Use the caret position when no point is given
        if (p == null) {
            Caret caret;
            caret = (caret = pane.getCaret());
            pos = caret.getDot();
            if (pos < 0) {
                pos = 0;
            }
        } else {
            pos = pane.viewToModel(p);
        }
        if ((doc = (ViewerDocument) support.getDocument()) == null) {
            return false;
        }
        ViewLine leaf;
        if ((leaf = LineUtilities.getLeafLine(doc, pos)) instanceof DNALine) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Refuses everything for a read-only file. If any offered flavor is the sequence flavor, the
     * answer is whether the target is a DNA line. Otherwise a text flavor is accepted only over a
     * DNA line. Example: only plain text over a non-DNA line gives false.
     */
    public boolean canImport(JComponent c, Point p, DataFlavor[] flvrs) {
        if (!this.isWritable()) {
            return false;
        }

        boolean canDNA;
        canDNA = isDnaAt(p);

        for (int i = 0; i < flvrs.length; i++) {
            if (flvrs[i] == SequenceTransfer.seqFlavor) {
                return canDNA;
            }
        }

        if (canDNA) {
            for (int i = 0; i < flvrs.length; i++) {
                if (flvrs[i].isFlavorTextType()) {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Accepts a null component as a paste at the caret but rejects a component other than this
     * pane. The target must be a DNA line. It hands the paste to the document's editViewer and
     * returns true once it is handed over, even if the runnable later pastes nothing.
     */
    public boolean importData(JComponent c, Point loc,
            Transferable transferable) {
        synchronized (this) {
            final JTextComponent pane;

            pane = getEditorPane();
            if (c != null && (c != pane)) {
                return false;
            }

            int pos;
            final ViewerDocument doc;

            if (loc == null) {
                Caret caret;
                caret = (caret = pane.getCaret());
                pos = caret.getDot();
            } else {
                pos = pane.viewToModel(loc);
            }

            ViewLine leaf;
            if (!((leaf = LineUtilities.getLeafLine(doc = (ViewerDocument) support.getDocument(), pos)) instanceof DNALine)) {
                return false;
            }
            // The drag range is copied into finals now, so a later terminateDrag reset does not
            // change what the runnable deletes.
            final int start = seqselectionstart;
            final int end = seqselectionend;
            {
                {
                    SeqEditSupport.BioExceptionalRunnable runnable = new SeqEditSupport.BioExceptionalRunnable() {

                        @Override
                        public final void run() throws ChangeVetoException {
                            RichSequence ps = null;
                            Sequence[] seqs;
                            seqs = getSelectedSequences();

                            if (seqs.length > 0 && seqs[0] instanceof SelectionSequence) {
                                SelectionSequence seq;
                                ps = (seq = (SelectionSequence) seqs[0]).getParent();
                            }

                            // Without a SelectionSequence selected there is no parent sequence, so
                            // nothing is pasted at all.
                            if (ps == null) {
                                return;
                            }

                            // Mark the dragged range with a feature so that it can
                            // be located and removed after the paste
                            RichFeature f = null;
                            // A marker feature is created only when a drag range was recorded;
                            // plain pastes skip the marker and the deletion.
                            if (start != -1) {
                                SimpleRichLocation loc = new SimpleRichLocation(new SimplePosition(start), new SimplePosition(end), 0);
                                RichFeature.Template temp = new RichFeature.Template();
                                temp.annotation = new SimpleRichAnnotation();
                                temp.sourceTerm = SeqUtilities.getTaldavikTerm();
                                temp.typeTerm = RichObjectFactory.getDefaultOntology().getOrCreateTerm("misc_feature");
                                temp.location = loc;

                                // The template needs empty relationship and cross-reference sets
                                // and a fresh annotation before createFeature accepts it.
                                temp.featureRelationshipSet = new TreeSet();
                                temp.rankedCrossRefs = new TreeSet();
                                try {
                                    f = (RichFeature) ps.createFeature(temp);
                                } catch (BioException ex) {
                                    logger.log(Level.INFO, ps.getName(), ex);
                                    Toolkit.getDefaultToolkit().beep();
                                }
                            }
                            ((DNALiner) leaf.getContainer()).paste(SequenceViewerComponent.this, transferable);
                            if (f != null) {
                                int min, max;
                                // The marker's bounds are read after the paste, so they describe
                                // where the original range lies once the pasted symbols are in.
                                min = f.getLocation().getMin();
                                max = f.getLocation().getMax();

                                // Delete the original range
                                Edit e = new Edit(min, max - min + 1, SymbolList.EMPTY_LIST);
                                try {
                                    // The marker feature is removed before the edit, so it never
                                    // stays on the sequence after a move.
                                    ps.removeFeature(f);
                                    ps.edit(e);
                                } catch (BioException ex) {
                                    logger.log(Level.INFO, ps.getName(), ex);
                                    Toolkit.getDefaultToolkit().beep();
                                } catch (IndexOutOfBoundsException ex) {
                                    logger.log(Level.INFO, ps.getName(), ex);
                                    Toolkit.getDefaultToolkit().beep();
                                }
                            }
                            return;
                        }
                    };
                    // The edit runs through the document's viewer edit wrapper rather than
                    // directly on this thread.
                    doc.editViewer(runnable);
                    return true;
                }

            }
        }
    }

    static Node createDelegatingNode(Node node, Lookup lookup) {
        return new DelegatingNode(node, lookup);
    }

    /**
     * One node gives the lookups [component, node]; several nodes give every node lookup followed
     * by the component lookup, for example four entries with the component last for three nodes. A
     * null array leaves only the component lookup, and an empty array gives the same result by the
     * general branch.
     */
    static void updateElementLookup(SequenceViewerComponent component, Node[] nodes) {
        if (nodes != null) {
            if (nodes.length == 1) {
                component.elementLookup.updateLookups(new Lookup[]{component.componentLookup, nodes[0].getLookup()});
                return;
            }
            Lookup[] lookups = new Lookup[nodes.length + 1];
            for (int i = 0; i < nodes.length; i++) {
                lookups[i] = nodes[i].getLookup();
            }
            lookups[nodes.length] = component.componentLookup;
            component.elementLookup.updateLookups(lookups);
            return;
        }
        component.elementLookup.updateLookups(new Lookup[]{component.componentLookup});
    }

    /**
     * Beeps through the editor pane's toolkit, so the pane must exist.
     */
    static void beep(SequenceViewerComponent component) {
        component.getEditorPane().getToolkit().beep();
    }

    /**
     * Published through modifierLookup. Each ModifySequences call queues its transformer, and a
     * document edit then replaces the current selection with the transformer's first result.
     */
    final class SequenceModifierImpl implements ComponentSeqModifier {

        // guards pendingTransformers
        final Object modifyLock = new Object();
        /**
         * Queue in call order; each edit runnable takes the oldest pending transformer, which is
         * not necessarily the one its own call added.
         */
        final List<SeqModifier.Transformer> pendingTransformers = new LinkedList();

        /**
         * Needs a non-empty first selected sequence and at least one of the two flag bits tested
         * below; any other flags give false.
         */
        public final boolean canModify(int forFlags) {
            Sequence[] seqs;
            if ((seqs = SequenceViewerComponent.this.getSelectedSequences()) != null
                    && seqs.length != 0 && seqs[0].length() != 0) {
                return (forFlags & 0x20000) != 0
                        || (forFlags & 0x40000) != 0;
            } else {
                return false;
            }
        }

        /**
         * Before initialize the transformer is dropped silently. Otherwise it is queued under the
         * lock, and a runnable that applies it is passed to the document's editViewer.
         */
        public final void ModifySequences(SeqModifier.Transformer sequenceTransformer) {
            if (SequenceViewerComponent.this.initialized) {
                synchronized (modifyLock) {
                    this.pendingTransformers.add(sequenceTransformer);
                }
            } else {
                return;
            }

            SeqEditSupport.BioExceptionalRunnable editTask = new SeqEditSupport.BioExceptionalRunnable() {

                private SequenceModifierImpl modifier;

                {
                    modifier = SequenceModifierImpl.this;
                }

                @Override
                public final void run() {
                    SeqModifier.Transformer tr;
                    // The head is taken and removed under the same lock as the add, so two
                    // runnables never take the same transformer.
                    synchronized (modifier.modifyLock) {
                        tr = modifier.pendingTransformers.get(0);
                        modifier.pendingTransformers.remove(0);
                    }
                    Sequence[] seqs;
                    // With an empty selection the taken transformer is consumed without effect,
                    // and the user hears a beep.
                    if ((seqs = getSelectedSequences()) == null
                            || (seqs.length == 0) || (seqs[0].length() == 0)) {
                        getEditorPane().getToolkit().beep();
                        return;
                    }
                    RichSequence seq;
                    SelectionSequence selSeq;
                    RichLocation selLoc;

                    // A selection that is not a SelectionSequence is left untouched and gives no
                    // beep.
                    if (seqs[0] instanceof SelectionSequence) {
                        selSeq = (SelectionSequence) seqs[0];
                    } else {
                        return;
                    }

                    seq = selSeq.getParent();
                    selLoc = selSeq.getSelectionLocation();
                    try {
                        Sequence[] newSeqs;

                        // Only the first returned sequence is used. Example: a selection starting
                        // at 100 with length 50, transformed into 48 symbols, gives Edit(100, 50,
                        // result), which shortens the parent sequence by 2.
                        newSeqs = tr.Transform(new Sequence[]{selSeq});

                        // assume single changes, not numbered ones.
                        if (newSeqs == null || newSeqs.length == 0) {
                            return;
                        }
                        Edit editX = new Edit(selLoc.getMin(), selSeq.length(),
                                newSeqs[0]);
                        try {
                            seq.edit(editX);
                        } catch (final IndexOutOfBoundsException ex) {
                            logger.log(Level.INFO, seq.getName(), ex);
                            getEditorPane().getToolkit().beep();
                        } catch (final IllegalAlphabetException ex) {
                            logger.log(Level.INFO, seq.getName(), ex);
                            getEditorPane().getToolkit().beep();
                        }
                        return;
                    } catch (BioException ex) {
                        logger.log(Level.INFO, "", ex);
                        return;
                    }
                }
            };
            ViewerDocument vDoc;
            (vDoc = (ViewerDocument) support.getDocument()).editViewer(editTask);
        }
    }

    /**
     * Makes the protected setLookups callable from the enclosing class, so the element lookup can
     * change its content while staying the same object inside the component lookup.
     */
    static final class SwappableLookup extends ProxyLookup {
        // This class hooks the element's lookup into the composite lookup

        SwappableLookup(Lookup[] initialLookups) {
            super(initialLookups);
        }

        final void updateLookups(Lookup[] newLookups) {
            setLookups(newLookups);
        }
    }

    /**
     * A leaf node that forwards names, icons, clipboard, paste and customizer calls to the wrapped
     * node; getCookie also consults an extra lookup. Its children are always LEAF, whatever the
     * wrapped node holds.
     */
    final static class DelegatingNode extends Node {

        private final Node delegate;
        private final Lookup lookup;

        DelegatingNode(Node delegate, Lookup lookup) {
            super(Children.LEAF);
            this.delegate = delegate;
            this.lookup = lookup;
        }

        @Override
        public final String getName() {
            return delegate.getName();
        }

        @Override
        public final String getDisplayName() {
            return delegate.getDisplayName();
        }

        @Override
        public final String getShortDescription() {
            return delegate.getShortDescription();
        }

        @Override
        @SuppressWarnings("unchecked")
        public final <T extends Node.Cookie> T getCookie(Class<T> type) {
            Node.Cookie cookie;
            if ((cookie = delegate.getCookie(type)) == null && lookup != null) {
                Object obj = lookup.lookup(type);
                if (Cookie.class.isInstance(obj)) {
                    return type.cast(obj);
                } else {
                    return null;
                }
            } else {
                return (T) cookie;
            }
        }

        @Override
        public final Node cloneNode() {
            return delegate.cloneNode();
        }

        @Override
        public final Image getIcon(int type) {
            return delegate.getIcon(type);
        }

        @Override
        public final Image getOpenedIcon(int type) {
            return delegate.getOpenedIcon(type);
        }

        @Override
        public final HelpCtx getHelpCtx() {
            return delegate.getHelpCtx();
        }

        @Override
        public final boolean canRename() {
            return delegate.canRename();
        }

        @Override
        public final boolean canDestroy() {
            return delegate.canDestroy();
        }

        @Override
        public final PropertySet[] getPropertySets() {
            return delegate.getPropertySets();
        }

        @Override
        public final Transferable clipboardCopy() throws IOException {
            return delegate.clipboardCopy();
        }

        @Override
        public final Transferable clipboardCut() throws IOException {
            return delegate.clipboardCut();
        }

        @Override
        public final Transferable drag() throws IOException {
            return delegate.drag();
        }

        @Override
        public final boolean canCopy() {
            return delegate.canCopy();
        }

        @Override
        public final boolean canCut() {
            return delegate.canCut();
        }

        @Override
        public final PasteType[] getPasteTypes(Transferable transferable) {
            return delegate.getPasteTypes(transferable);
        }

        @Override
        public final PasteType getDropType(Transferable transferable,
                int action, int index) {
            return delegate.getDropType(transferable, action, index);
        }

        @Override
        public final NewType[] getNewTypes() {
            return delegate.getNewTypes();
        }

        @Override
        public final boolean hasCustomizer() {
            return delegate.hasCustomizer();
        }

        @Override
        public final Component getCustomizer() {
            return delegate.getCustomizer();
        }

        @Override
        public final Node.Handle getHandle() {
            return delegate.getHandle();
        }
    }

    /**
     * Publishes the enclosing viewer's selected sequences through the sequence provider lookup;
     * each call builds a new array from the current selection.
     */
    public class ViewerComponentProvider extends SeqProvider.ComponentLevel {

        private SequenceViewerComponent viewerComp = SequenceViewerComponent.this;

        public ViewerComponentProvider() {
        }

        public Sequence[] getSequences() {
            return viewerComp.getSelectedSequences();
        }
    }
}
