/*
 * Provides the editing support for a FASTA data object and the editor component that shows it. The
 * support opens the document, adds or removes a save cookie as the modified state changes, and
 * asks the data object's parser to reparse after edits (through a single-shot timer), after a
 * reload, after a settings change and on first activation. Parse results come back as events, and
 * their messages become error annotations on the event thread. The nested component turns the
 * caret or selection into sequences and sequence elements through its lookups. It also handles
 * clipboard and drag-and-drop of text, sequences and elements, and applies sequence transformers
 * to the selection. Both layers rely on the parser environment cookie to tell header ranges from
 * body ranges, and on the shared parsed flag.
 */
package org.taldavik.modules.fasta.editor;

import java.awt.Point;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.dnd.DropTarget;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.im.InputContext;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInput;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.prefs.PreferenceChangeEvent;
import java.util.prefs.PreferenceChangeListener;

import javax.swing.JComponent;
import javax.swing.JEditorPane;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.TransferHandler;
import javax.swing.text.BadLocationException;
import javax.swing.text.Caret;
import javax.swing.text.DefaultCaret;
import javax.swing.text.Document;
import javax.swing.text.EditorKit;
import javax.swing.text.JTextComponent;
import javax.swing.text.Position;
import javax.swing.text.StyledDocument;

import org.mellavio.modules.biocore.sequences.RichIdentifier;
import org.mellavio.modules.biocore.sequences.RichSequenceFactory;
import org.mellavio.modules.biocore.sequences.SeqProvider;
import org.mellavio.modules.biocore.sequences.SeqType;
import org.mellavio.modules.seqformat.SeqDataObject;
import org.mellavio.modules.seqformat.parser.AnnotationSupport;
import org.mellavio.modules.seqformat.parser.Parsing;
import org.mellavio.modules.seqformat.parser.SeqParser;
import org.mellavio.modules.seqformat.source.Element;
import org.mellavio.modules.seqformat.source.SeqElement;
import org.mellavio.modules.seqformat.source.SrcCookie;
import org.mellavio.modules.seqformat.source.SrcElement;
import org.mellavio.modules.seqformat.source.SrcException;
import org.biojava.bio.BioException;
import org.biojava.bio.seq.Sequence;
import org.biojava.bio.seq.io.SymbolTokenization;
import org.biojava.bio.symbol.FiniteAlphabet;
import org.biojavax.bio.seq.RichSequence;
import org.taldavik.ibe.taldavik.datatransfer.ComponentTransferHandler;
import org.taldavik.ibe.taldavik.datatransfer.DataExchangeSupport;
import org.taldavik.ibe.taldavik.datatransfer.DataTransferUtil;
import org.taldavik.ibe.taldavik.dialogs.Dialogs;
import org.taldavik.ibe.seqcore.datatransfer.SequenceTransfer;
import org.taldavik.ibe.seqcore.sequences.ComponentSeqModifier;
import org.taldavik.ibe.seqcore.sequences.SeqModifier;
import org.taldavik.modules.fasta.FastaDataObject;
import org.taldavik.modules.fasta.FastaParserEnv;
import org.taldavik.modules.fasta.model.FastaSymbolList;
import org.taldavik.modules.fasta.source.FastaSeqElement;
import org.taldavik.modules.taldavik.ComponentLookup;
import org.taldavik.modules.seqcore.editor.settings.SequenceSettings;
import org.taldavik.modules.seqcore.sequences.SeqUtilities;
import org.taldavik.modules.seqformat.datatransfer.SeqElementTransfer;
import org.taldavik.modules.seqformat.source.RichSeqElement;
import org.netbeans.editor.BaseCaret;
import org.netbeans.editor.BaseDocument;
import org.openide.DialogDisplayer;
import org.openide.NotifyDescriptor;
import org.openide.cookies.EditCookie;
import org.openide.cookies.EditorCookie;
import org.openide.cookies.OpenCookie;
import org.openide.cookies.PrintCookie;
import org.openide.cookies.SaveCookie;
import org.openide.filesystems.FileObject;
import org.openide.loaders.DataObject;
import org.openide.nodes.Children;
import org.openide.nodes.Node;
import org.openide.text.CloneableEditor;
import org.openide.text.CloneableEditorSupport;
import org.openide.text.DataEditorSupport;
import org.openide.text.PositionBounds;
import org.openide.text.PositionRef;
import org.openide.util.Lookup;
import org.openide.util.Mutex;
import org.openide.util.NbBundle;
import org.openide.util.RequestProcessor;
import org.openide.util.datatransfer.ExTransferable;
import org.openide.util.datatransfer.MultiTransferObject;
import org.openide.util.lookup.InstanceContent;
import org.openide.util.lookup.Lookups;
import org.openide.util.lookup.ProxyLookup;
import org.openide.windows.CloneableOpenSupport;

public class FastaEditorSupport extends DataEditorSupport
implements Parsing.Listener, Parsing.Parsable,
EditCookie, EditorCookie.Observable, OpenCookie, PrintCookie {

    private static final Logger LOG =
            Logger.getLogger(FastaEditorSupport.class.getName());

    /**
     * Limit, in characters, on the selection that canCopy and canCut accept. It is static and not
     * final, so every editor component shares one value. Example: a selection of 1000000
     * characters can be copied; one of 1000001 characters cannot.
     */
    private static int MAX_COPY_LENGTH = 1000000;

    /**
     * Created lazily by getAnnotations with the current error limit. settingsChanged reads this
     * field directly, so it only adjusts the limit or clears annotations once some parse result
     * has created it.
     */
    AnnotationSupport annotations;

    /**
     * Single-shot Swing timer that restartEditorTimer creates on first use; each restart pushes
     * the pending reparse further back.
     */
    private Timer timer;
    /**
     * Keeps addParsingListener and removeParsingListener idempotent, so the weak listener is
     * registered with the data object at most once at a time.
     */
    private boolean parsingListenerAdded;
    /**
     * Created once and reused across close and reopen, so removal always passes the same instance
     * that was added.
     */
    private Parsing.Listener parsingListener;

    /**
     * Becomes true the first time a parse runs while panes are open and error annotations are
     * enabled. The editor component checks it on activation to force the first parse.
     */
    private transient boolean parsed = false;
    /**
     * Set by reloadDocument and consumed by the next loadFromStreamToKit, which clears it and
     * schedules a forced reparse.
     */
    private boolean reloading = false;

    /**
     * Listens to this support's own property changes; each change is handed to DocumentChangeTask
     * on the event thread.
     */
    public FastaEditorSupport(FastaDataObject obj) {
	super(obj, new FastaEnv(obj));
	this.addPropertyChangeListener(new DocumentPropertyListener());
    }

    /**
     * Returning false asks the platform to open the editor synchronously instead of in the
     * background.
     */
    @Override
    protected boolean asynchronousOpen () {
	return false;
    }

    /**
     * The parser comes from the data object's lookup and may be null. parseDocument checks for
     * that; the other callers here use the result directly.
     */
    private SeqParser getParser() {
	return getDataObject().getLookup().lookup(SeqParser.class);
    }

    /**
     * Builds the parse request and runs it on the event thread: directly when already there,
     * otherwise queued with invokeLater. The mode value is passed through to the parser unchanged.
     * When the parser is null, nothing happens.
     */
    public void parseDocument(final int mode, final boolean force) {
	final SeqParser parser = getParser();
	if (parser == null)
	    return;
	Runnable run = new Runnable() {
	    public final void run () {
		boolean f = force;
		// The first parse with open panes and a positive error limit is always forced, even when
		// the caller passed force false. After that, the caller's flag decides.
		if (getOpenedPanes() != null &&
			(SequenceSettings.getDefault().getParsingErrors() > 0)) {
		    if (!parsed)
			f = true;
		    parsed = true;
		}
		parser.parse(mode, f, true);
	    }
	};
	if (!SwingUtilities.isEventDispatchThread())
	    SwingUtilities.invokeLater(run);
	else
	    run.run();
    }

    /**
     * Only events about this support's own data object count. When error reporting is on, the
     * messages are processed on the event thread, and nothing happens once all panes are closed.
     */
    @Override
    public void objectParsed(final Parsing.Event event) {
	if (event.getSource() == getDataObject()) {
	    final SeqParser parser = getParser();
	    parser.getSourceImpl();
	    if (SequenceSettings.getDefault().getParsingErrors() > 0) {
		SwingUtilities.invokeLater (new Runnable () {
		    public final void run() {
			if (getOpenedPanes() == null)
			    return;
			// When processAnnotations returns false, the request is logged and a forced mode-2
			// reparse is started, so the annotations are rebuilt from a fresh parse.
			if (!getAnnotations().processAnnotations(event.getMessages())) {
			    LOG.log(Level.FINE,
				    "request for {0} processed by someone else",
				    getDataObject().getPrimaryFile().getPath());
			    parseDocument(2, true);
			}
		    }
		});

	    }
	}
    }

    /**
     * Synchronized so that a parse event and a settings change cannot create two annotation
     * supports. The error limit is read from the settings only at creation; settingsChanged
     * updates it afterwards.
     */
    private synchronized AnnotationSupport getAnnotations () {
	if (annotations == null)
	    annotations = new AnnotationSupport(this, SequenceSettings.getDefault().getParsingErrors());
	return annotations;
    }

    /**
     * Opens the document at the given position, scrolls it into view and activates it. The cast
     * holds because createCloneableEditor always returns a FastaEditorComponent.
     */
    public CloneableEditorSupport.Pane openAt (PositionRef ref) {
	CloneableEditorSupport.Pane ret = openAt(ref, -1);
	ret.ensureVisible();
	((CloneableEditor)ret).requestActive();
	return ret;
    }

    /**
     * Registers a weak wrapper instead of this support, so the data object's listener list does
     * not keep the support reachable through the listener. Called each time an editor component
     * opens.
     */
    private synchronized void addParsingListener() {
	if (!parsingListenerAdded) {
	    if (parsingListener == null)
		parsingListener = new WeakParsingListener(this);
	    ((SeqDataObject)getDataObject()).addParsingListener(parsingListener);
	    parsingListenerAdded = true;
	}
    }

    /**
     * Called from notifyClosed. It unregisters only when a registration is recorded, so closing
     * twice is harmless.
     */
    private synchronized void removeParsingListener() {
	if (parsingListenerAdded) {
	    ((SeqDataObject)getDataObject()).removeParsingListener(parsingListener);
	    parsingListenerAdded = false;
	}
    }

    /**
     * With checkRunning true, the call only restarts a timer that is already running and never
     * starts a new one. A parsing delay of zero or less turns timed reparsing off. Example: with a
     * 500 ms delay and keystrokes 200 ms apart, each call restarts the countdown, so one mode-2
     * parse runs 500 ms after the last keystroke.
     */
    public void restartEditorTimer(boolean checkRunning) {
	if (checkRunning && (timer == null || !timer.isRunning()))
	    return;
	int delay = SequenceSettings.getDefault().getParsingDelay();
	if (delay <= 0) return;
	if (timer == null) {
	    timer = new Timer(0, new ActionListener() {
		public final void actionPerformed(ActionEvent e) {
		    parseDocument(2, false);
		}
	    });
	    // One shot per restart. Without this the timer would reparse over and over at the initial
	    // delay.
	    timer.setRepeats(false);
	}
	timer.setInitialDelay(delay);
	timer.restart();
    }

    /**
     * The parent's close handling runs first; then the parse listener is dropped so later parse
     * events no longer reach a closed editor.
     */
    @Override
    protected void notifyClosed () {
	super.notifyClosed();
	removeParsingListener();
    }

    /**
     * An unmodified data object closes without asking; only modified ones go through the parent's
     * save-or-discard check.
     */
    @Override
    protected boolean canClose() {
	if (!getDataObject().isModified())
	    return true;
	return super.canClose();
    }

    /**
     * After the parent accepts the change, a save cookie is attached the first time the document
     * becomes dirty. Because of the cookie check, later edits do not add a second cookie or set
     * the modified flag again.
     */
    @Override
    protected boolean notifyModified() {
	if (!super.notifyModified())
	    return false;

	FastaDataObject c = (FastaDataObject)getDataObject();
	if (c.getCookie(SaveCookie.class) == null) {
	    c.addSaveCookie(new SaveCookieImpl());
	    c.setModified(true);
	}

	return true;
    }

    /**
     * Mirrors notifyModified: the save cookie is removed and the data object marked clean, but
     * only if a cookie is present.
     */
    @Override
    protected void notifyUnmodified() {
	super.notifyUnmodified();
	FastaDataObject seq = (FastaDataObject)getDataObject();
	SaveCookie save = seq.getCookie(SaveCookie.class);
	if (save != null) {
	    seq.removeSaveCookie(save);
	    seq.setModified(false);
	}
    }

    /**
     * Marks the load that follows as a reload, so loadFromStreamToKit schedules a forced reparse
     * for the new content.
     */
    @Override
    protected org.openide.util.Task reloadDocument() {
	reloading = true;
	return super.reloadDocument();
    }

    /**
     * Clears the undo and redo history; the document text is left as it is.
     */
    public void ResetDocument() {
	getUndoRedo().discardAllEdits();
    }

    /**
     * The stream is read into the document at offset 0. When this load is a reload, a forced
     * mode-2 reparse is queued on the event thread so it runs after the load has finished.
     */
    @Override
    protected void loadFromStreamToKit(StyledDocument doc, InputStream stream,
	    EditorKit kit) throws IOException, BadLocationException {

	// read file
	kit.read(stream, doc, 0);
	// The flag is copied and cleared before the reparse is queued, so the next ordinary load does
	// not reparse by mistake.
	final boolean reload = reloading;
	reloading = false;
	// if reloaded document reparse
	if (reload)
	    SwingUtilities.invokeLater (new Runnable () {
		public final void run () {
		    parseDocument(2, reload);
		}
	    });
    }

    /**
     * Every editor pane of this support is a FastaEditorComponent, which openAt and
     * initializeCloneableEditor rely on when they cast.
     */
    @Override
    protected CloneableEditor createCloneableEditor() {
	return new FastaEditorComponent(this);
    }

    /**
     * initialize is guarded by its own flag, so calling it here as well as in the component's
     * constructor runs its setup only once.
     */
    @Override
    protected void initializeCloneableEditor(CloneableEditor editor) {
	super.initializeCloneableEditor(editor);
	((FastaEditorComponent)editor).initialize();
    }

    /**
     * Creates two position references. When aInclusive is true, the start has forward bias and the
     * end backward bias; when false, the biases are swapped. This decides on which side of each
     * bound text inserted exactly at that offset ends up.
     */
    public PositionBounds createBounds (int afterPosition, int beforePosition, boolean aInclusive) {
	if (aInclusive)
	    return new PositionBounds(createPositionRef(afterPosition, Position.Bias.Forward),
		    createPositionRef(beforePosition, Position.Bias.Backward));
	else
	    return new PositionBounds(createPositionRef(afterPosition, Position.Bias.Backward),
		    createPositionRef(beforePosition, Position.Bias.Forward));
    }

    /** Reacts to a change of the parsing settings. */
    void settingsChanged(PreferenceChangeEvent event) {
	// Example: if the limit drops to 0 while 5 annotations are shown, the annotations are cleared
	// and no reparse runs. Any other change, or no annotation support yet, leads to a forced
	// mode-1 reparse.
	int level = SequenceSettings.getDefault().getParsingErrors();
	if (annotations != null) {
	    int size = annotations.getSize();
	    annotations.setMaxErrors(level);
	    if (level == 0 && size != 0) {
		annotations.clearSupport();
		return;
	    }
	}
	parseDocument(1, true);
    }

    /** File environment for FastaDataObject.
     */
    private static class FastaEnv extends DataEditorSupport.Env {
	private static final long serialVersionUID = 20021201010000L;

	public FastaEnv (FastaDataObject obj) {
	    super(obj);
	}

	protected FileObject getFile () {
	    return getDataObject().getPrimaryFile();
	}

	/**
	 * The file lock comes from the data object's primary entry, which is the entry behind the
	 * primary file that getFile returns.
	 */
	protected org.openide.filesystems.FileLock takeLock () throws IOException {
	    return ((FastaDataObject)getDataObject()).getPrimaryEntry().takeLock();
	}

	/**
	 * Finds the open support by asking the data object for this support class as a cookie.
	 */
	public org.openide.windows.CloneableOpenSupport findCloneableOpenSupport() {
	    return (CloneableOpenSupport) getDataObject().getCookie(FastaEditorSupport.class);
	}
    }

    /**
     * Holds the listener only weakly, through the platform's active reference queue. Once the
     * referent is collected, the next parse event removes this wrapper from the data object
     * instead of forwarding the event.
     */
    private final class WeakParsingListener
    extends WeakReference<Object>
    implements Parsing.Listener {
	private FastaEditorSupport owner = FastaEditorSupport.this;

	WeakParsingListener (Parsing.Listener reference) {
	    super (reference, org.openide.util.Utilities.activeReferenceQueue());
	}

	public final void objectParsed(Parsing.Event event) {
	    Object original;
	    WeakParsingListener self = WeakParsingListener.this;
	    // A cleared reference leads to removal, and the null check below then skips forwarding, so
	    // a collected listener never receives an event.
	    if ((original = WeakParsingListener.this.get()) == null)
		((SeqDataObject)owner.getDataObject()).removeParsingListener(self);
	    Parsing.Listener listener;
	    if ((listener = (Parsing.Listener)original) != null)
		listener.objectParsed(event);
	}
    }

    /**
     * Save cookie attached by notifyModified. It saves through the enclosing support.
     */
    private final class SaveCookieImpl implements SaveCookie {
	private FastaEditorSupport support = FastaEditorSupport.this;

	private SaveCookieImpl() {
	}

	/**
	 * The document is saved first; then the environment is told the file is no longer modified.
	 */
	public final void save() throws IOException {
	    support.saveDocument();
	    support.env.unmarkModified();
	}
    }

    /**
     * Editor pane for one FASTA document. It publishes the selection as sequences, handles
     * clipboard and drag-and-drop, and follows parse results and selection changes to refresh its
     * lookups and sequence actions.
     */
    public static class FastaEditorComponent extends CloneableEditor
    implements PropertyChangeListener, DataExchangeSupport,
    FastaCaret.SelectionListener {

	static final long serialVersionUID = 200311051142000L;

	private boolean isInitialized;
	/**
	 * validSelection and sequenceCache form the selection cache. Every selection callback clears
	 * both, and getSelectedSequence fills them again on demand.
	 */
	private boolean validSelection = false;
	private Sequence sequenceCache = null;
	/**
	 * Content behind the element lookup that getLookup merges into the component lookup.
	 */
	InstanceContent SeqElementLookupContent;
	private Lookup SeqElementLookup;
	private Lookup SeqProviderLookup;
	private Lookup SeqModifierLookup;
	/**
	 * Part of the component lookup whose delegates LookupUpdater swaps: the node of the element
	 * under the caret, or the data object and its node.
	 */
	SwitchableLookup lookup;
	/**
	 * Weak so that the component does not keep a removed sequence element reachable;
	 * setCurrentContent unmarks the old element through it.
	 */
	WeakReference<SeqElement> currentContent;
	Parsing.Listener componentParsingListener;
	/**
	 * Volatile because the update task and the atomic edit runnables read it off the event thread.
	 */
	volatile FastaEditorSupport support;
	/**
	 * Static, so every editor component shares one processor for updating sequence actions; it is
	 * created lazily in updateSequenceActions.
	 */
	private static RequestProcessor requestProcessor;
	/**
	 * The first task posted by updateSequenceActions; later calls reschedule it, and canClose
	 * cancels it.
	 */
	private RequestProcessor.Task currentUpdateTask;
	transient ComponentLookup lookupTC;

	static final Logger LOG = Logger.getLogger(FastaEditorComponent.class.getName());

	/**
	 * dragStart and dragEnd are document positions of the dragged selection. Because positions
	 * move with edits, the range stays correct after the drop inserts text elsewhere.
	 */
	Position dragStart;
	Position dragEnd;

	private transient int selectionChangeCount = 0;


	/**
	 * No-argument form required for externalization; readExternal calls initialize after restoring
	 * the state.
	 */
	public FastaEditorComponent() {
	}

	public FastaEditorComponent(CloneableEditorSupport support) {
	    super(support);
	    initialize();
	}

	public FastaEditorSupport getSupport() {
	    return this.support;
	}

	/** The editor pane as it is now, from any thread. */
	JEditorPane pane() {
	    return pane;
	}

	@Override
	public void readExternal (ObjectInput input) throws IOException, ClassNotFoundException {
	    super.readExternal(input);
	    initialize();
	}

	/**
	 * Wires the paste action, the parse listener and the lookups. isInitialized ensures this runs
	 * once, whichever of the constructor, readExternal or the support triggers it first.
	 */
	private void initialize() {
	    if (isInitialized)
		return;
	    javax.swing.ActionMap map = getActionMap();
	    // Replaces the standard paste key action with the shared multi-paste action, which can
	    // offer more than plain text.
	    map.put("paste-from-clipboard", DataTransferUtil.getMultiPasteAction());
	    this.support = (FastaEditorSupport) cloneableEditorSupport();

	    final FastaEditorSupport support = this.support;
	    // Notifies this component only about parse events for its own data object. It is added on
	    // activation and removed on deactivation.
	    componentParsingListener = new Parsing.Listener() {
		private FastaEditorComponent component = FastaEditorComponent.this;

		@Override
		public final void objectParsed(Parsing.Event event) {
		    if (event.getSource() == support.getDataObject())
			component.notifyParsingDone();
		}
	    };
	    SeqElementLookupContent = new InstanceContent();
	    SeqElementLookup = new org.openide.util.lookup.AbstractLookup(SeqElementLookupContent);
	    SeqProviderLookup = Lookups.singleton(new SeqProviderImpl());
	    SeqModifierLookup = Lookups.singleton(new SeqModifierImpl());
	    lookupTC = new ComponentLookup(getActionMap());
	    // Initial element lookup: the data object itself plus its node's lookup. LookupUpdater
	    // restores exactly this pair when the caret is not inside a sequence element.
	    lookup = new SwitchableLookup(new Lookup[] {
		Lookups.fixed(new Object[] { support.getDataObject() }),
		support.getDataObject().getNodeDelegate().getLookup()
	    });
	    lookupTC.setElementLookup(lookup);
	    associateLookup(lookupTC);

	    isInitialized = true;
	}

	public FastaDataObject getFastaDataObject() {
	    return (FastaDataObject) support.getDataObject();
	}

	/**
	 * A new proxy is built on each call, merging the component lookup with the element, sequence
	 * provider and sequence modifier lookups created in initialize.
	 */
	@Override
	public Lookup getLookup() {
	    final Lookup l = super.getLookup();
	    return new ProxyLookup(new Lookup[] {
		l,
		SeqElementLookup,
		SeqProviderLookup,
		SeqModifierLookup
	    });
	}

	/**
	 * A pending sequence-action update is cancelled only when the close is actually allowed.
	 */
	@Override
	public boolean canClose () {
	    final boolean close = super.canClose();
	    if (close) {
		final RequestProcessor.Task t = currentUpdateTask;
		if (t != null)
		    t.cancel();
	    }
	    return close;
	}

	/**
	 * Each time the pane shows, this component becomes the caret's selection listener and the
	 * status bar's top component. The pane's transfer handler is wrapped, and the shared drop
	 * listener is added to the drop target.
	 */
	@Override
	protected void componentShowing() {
	    super.componentShowing();
	    JEditorPane pane = getEditorPane();
	    Caret caret = pane.getCaret();
	    if (caret instanceof FastaCaret) {
		FastaCaret fastaCaret = (FastaCaret)caret;
		fastaCaret.setSelectionListener(this);
	    }

	    final org.netbeans.editor.EditorUI ui =
		    org.netbeans.editor.Utilities.getEditorUI(pane);
	    FastaStatusBar statusBar = (FastaStatusBar)ui.getStatusBar();
	    statusBar.setTopComponent(this);

	    Document doc = pane.getDocument();
	    if (doc == null)
		return;

	    TransferHandler handler = pane.getTransferHandler();
	    // The existing handler is wrapped, so transfers the wrapper does not handle can still go
	    // to the pane's original handler.
	    pane.setTransferHandler(new ComponentTransferHandler(this, handler));

	    DropTarget dt = pane.getDropTarget();
	    // A drop target that accepts only one listener throws here; the exception is ignored and
	    // the pane keeps its current drop listener.
	    try {
		dt.addDropTargetListener(DataTransferUtil.getDropTargetListener());
	    } catch (java.util.TooManyListenersException e) {
	    }

	}

	/**
	 * Undoes componentShowing: the caret listener and status bar link are cleared and the transfer
	 * handler is set to null. componentShowing wraps it again on the next show.
	 */
	@Override
	public void componentHidden() {
	    super.componentHidden();
	    JEditorPane pane = getEditorPane();
	    Caret caret = pane.getCaret();
	    if (caret instanceof FastaCaret) {
		FastaCaret fastaCaret = (FastaCaret)caret;
		fastaCaret.clearSelectionListener();
	    }

	    final org.netbeans.editor.EditorUI ui =
		    org.netbeans.editor.Utilities.getEditorUI(pane);
	    FastaStatusBar statusBar = (FastaStatusBar)ui.getStatusBar();
	    statusBar.setTopComponent(null);

	    pane.setTransferHandler(null);
	}

	/**
	 * Besides activating the component, moves keyboard focus into the editor pane when it exists.
	 */
	@Override
	public void requestActive () {
	    super.requestActive();
	    final JEditorPane pane = getEditorPane();
	    if (pane != null)
		pane.requestFocus();
	}

	/**
	 * The first activation parses with force, because parsed is still false. After that, parse and
	 * property listeners are added; componentDeactivated removes them, so the two must stay
	 * paired.
	 */
	@Override
	protected void componentActivated() {
	    super.componentActivated();
	    JEditorPane pane = getEditorPane();
	    if (pane != null)
		pane.requestFocusInWindow();
	    if (!support.parsed)
		support.parseDocument(1, true);

	    DataObject data = support.getDataObject();
	    ((SeqDataObject)data).addParsingListener(componentParsingListener);
	    data.addPropertyChangeListener(this);
	}

	/**
	 * Removes exactly the listeners that componentActivated added, so inactive editors do not
	 * react to parsing or sequence type changes.
	 */
	@Override
	protected void componentDeactivated() {
	    super.componentDeactivated();
	    DataObject data = support.getDataObject();
	    ((SeqDataObject)data).removeParsingListener(componentParsingListener);
	    data.removePropertyChangeListener(this);
	}

	/**
	 * Registers the support's weak parse listener; the support removes it again in notifyClosed.
	 */
	@Override
	protected void componentOpened() {
	    super.componentOpened();
	    support.addParsingListener();
	}

	private void beep() {
	    JEditorPane doc = getEditorPane();
	    doc.getToolkit().beep();
	}

	/**
	 * Collects paste actions for a transferable: plain text paste if any flavor is text, then
	 * sequence, single element and multiple element pastes. Each flavor group is checked once, and
	 * each loop stops at its first match. Returns null instead of an empty array when nothing
	 * applies.
	 */
	public Object[] getPasteTypesOrActions(Transferable t) {
	    DataFlavor[] flavors = t.getTransferDataFlavors();
	    List<Object> actions = new ArrayList<>(10);
	    int i;
	    for (i = 0; i < flavors.length; i++) {
		if (flavors[i].isFlavorTextType()) {
		    actions.add(DataTransferUtil.getDefaultPasteTextAction());
		    break;
		}
	    }
	    for (i = 0; i < flavors.length; i++) {
		// Sequence paste is offered only when the caret or selection start lies in a sequence
		// body.
		if (flavors[i] == SequenceTransfer.seqFlavor && isPasteAllowed(null)) {
		    int fromType = SequenceTransfer.getSequenceFormat(t);
		    int toType = getSequenceType();

		    // A direct paste needs the source format to map to this document's type. Example: a
		    // target of type 3 with source format 131072 or 262144 gets a translation paste; a
		    // target of type 1 with source format 131072 gets a reverse-complement paste.
		    if (SeqType.convertFormattoType(fromType) == toType)
			actions.add(SequenceTransfer.getPasteSequenceAction(this, t));
		    switch (toType) {
		    case 3:
			if (fromType == 131072)
			    actions.add(SequenceTransfer.getPasteTranslationAction(this, t));
			else if (fromType == 262144)
			    actions.add(SequenceTransfer.getPasteTranslationAction(this, t));
			break;
		    case 1:
			if (fromType == 131072)
			    actions.add(SequenceTransfer.getPasteRevCompSequenceAction(this, t));
			break;
		    }
		    break;
		}
	    }
	    for (i = 0; i < flavors.length; i++) {
		if (SeqElementTransfer.isSeqElementFlavor(flavors[i])) {
		    int fromType = SeqElementTransfer.getSequenceFormat(t);
		    int toType = getSequenceType();

		    if (SeqType.convertFormattoType(fromType) == toType)
			actions.add(SequenceTransfer.getPasteSeqElementAction(this, t));
		    switch (toType) {
		    case 3:
			if (fromType == 131072)
			    actions.add(SequenceTransfer.getPasteSeqElementTranslationAction(this, t));
			else if (fromType == 262144)
			    actions.add(SequenceTransfer.getPasteSeqElementTranslationAction(this, t));
			break;
		    case 1:
			if (fromType == 131072)
			    actions.add(SequenceTransfer.getPasteRevCompSeqElementAction(this, t));
			break;
		    }
		    break;
		}
	    }
	    // Offers a multi-element paste when at least one part of the multi transferable can be
	    // read as a sequence element.
	    for (i = 0; i < flavors.length; i++) {
		if (flavors[i] == ExTransferable.multiFlavor) {
		    List<SeqElement> elements = new ArrayList<>();
		    MultiTransferObject mto;
		    try {
			mto = (MultiTransferObject)t.getTransferData(ExTransferable.multiFlavor);
		    } catch (UnsupportedFlavorException | IOException e) {
			LOG.log(Level.INFO, "", e);
			// A failure to read the multi transferable drops every action found so far and returns
			// null.
			return null;
		    }
		    for (int j = 0; j < mto.getCount(); j++) {
			Transferable transferable = mto.getTransferableAt(j);
			SeqElement elem = SeqElementTransfer.getElement(transferable, 7);
			if (elem != null)
			    elements.add(elem);
		    }
		    if (!elements.isEmpty())
			actions.add(SequenceTransfer.getPasteMultipleSeqElementAction(this, t));
		    break;
		}
	    }
	    if (!actions.isEmpty())
		return actions.toArray(new Object[actions.size()]);
	    else
		return null;
	}

	/**
	 * Writability is that of the primary file on disk, not of the document.
	 */
	private boolean isWritable() {
	    DataObject obj = support.getDataObject();
	    return obj.getPrimaryFile().canWrite();
	}

	/**
	 * Copying needs a non-empty selection of at most MAX_COPY_LENGTH characters. Example: a
	 * selection from 10 to 10 gives length 0 and is refused.
	 */
	public boolean canCopy() {
	    JEditorPane pane = getEditorPane();
	    int len = pane.getSelectionEnd() - pane.getSelectionStart();
	    if (len > 0 && len <= MAX_COPY_LENGTH)
		return true;
	    else
		return false;
	}

	/**
	 * Cut needs both a writable file and a selection that canCopy accepts.
	 */
	public boolean canCut() {
	    if (isWritable())
		return canCopy();
	    else
		return false;
	}

	/**
	 * Always offers the selected text. When a sequence can be built from the caret or selection,
	 * it also offers that sequence and an enriched sequence element, plus a marker for this
	 * component. An empty or null selection gives the shared empty transferable.
	 */
	public Transferable clipboardCopy() throws IOException {
	    JEditorPane pane = getEditorPane();
	    String text = pane.getSelectedText();
	    if (text == null || text.length() == 0)
		return ExTransferable.EMPTY;
	    ExTransferable transferable = ExTransferable.create(new DataTransferUtil.StringTransferable(text));
	    Sequence seq = getActiveSequence();
	    if (seq != null) {
		transferable.put(SequenceTransfer.createTransferable(seq));
		RichSequence rs = RichSequence.Tools.enrich(seq);
		SeqElement elem = new RichSeqElement(rs);
		transferable.put(SeqElementTransfer.createTransferable(elem, 1));
	    }
	    transferable.put(new DataExchangeSupport.SupportTransferable(this));
	    return transferable;
	}

	/**
	 * Same data as a copy; the text is not removed here.
	 */
	public Transferable clipboardCut() throws IOException {
	    return clipboardCopy();
	}

	public Transferable createTransferable(int actions) throws IOException {
	    return clipboardCopy();
	}

	/**
	 * Offers no actions before initialize has run; read-only files allow only copy.
	 */
	public int getSourceActions(javax.swing.JComponent comp) {

	    if (!isInitialized)
		return TransferHandler.NONE;

	    if (isWritable())
		return TransferHandler.COPY_OR_MOVE;
	    else
		return TransferHandler.COPY;
	}

	/**
	 * Saves the selection bounds as document positions at drag start. If either offset is invalid,
	 * both are cleared so that later drag steps do nothing.
	 */
	public void recordDrag() {
	    JTextComponent target = getEditorPane();
	    Document doc = target.getDocument();
	    try {
		dragStart = doc.createPosition(target.getSelectionStart());
		dragEnd = doc.createPosition(target.getSelectionEnd());
	    } catch (BadLocationException e) {
		dragEnd = null;
		dragStart = null;
	    }
	}

	/**
	 * Deletes the originally dragged range at its current offsets, after the dropped text may have
	 * moved it. An empty or unrecorded range is ignored, and a failed removal is silently skipped.
	 */
	public void removeDrag() {
	    if (dragStart == null || dragEnd == null || dragStart.getOffset() == dragEnd.getOffset())
		return;
	    try {
		JEditorPane target = getEditorPane();
		Document doc = target.getDocument();
		doc.remove(dragStart.getOffset(), dragEnd.getOffset() - dragStart.getOffset());
	    } catch (BadLocationException e) {
	    }
	}

	/**
	 * Clears the recorded drag range; isDropInSelection and removeDrag then do nothing.
	 */
	public void terminateDrag() {
	    dragEnd = null;
	    dragStart = null;
	}

	/**
	 * True only when a drag is recorded and the target shares this editor's document. The drop
	 * point comes from the mouse location, or from the caret when no location is given.
	 */
	public boolean isDropInSelection(final JComponent comp, final Point location) {
	    if (dragStart == null || dragEnd == null)
		return false;
	    JTextComponent target = getEditorPane();
	    Document tdoc = target.getDocument();
	    Document cdoc = null;
	    if (comp instanceof JTextComponent)
		cdoc = ((JTextComponent)comp).getDocument();
	    if (tdoc == cdoc) {
		BaseCaret caret = (BaseCaret) target.getCaret();
		int dropPoint;
		if (location != null)
		    dropPoint = target.viewToModel(location);
		else
		    dropPoint = caret.getDot();
		// Both ends count as inside. Example: with a drag from 10 to 20, drops at 10 and at 20 are
		// in the selection, and a drop at 21 is not.
		if ((dropPoint >= dragStart.getOffset()) && (dropPoint <= dragEnd.getOffset()))
		    return true;
		else
		    return false;
	    }
	    else
		return false;
	}

	/**
	 * Sequences may only go into a sequence body: the drop point, or the selection start when
	 * there is no location, must be in a body range of the parser environment. Without a pane or
	 * an environment, nothing is allowed.
	 */
	private boolean isPasteAllowed(Point location) {
	    final JTextComponent component = getEditorPane();
	    if (component != null) {
		int dropPoint;
		if (location != null)
		    dropPoint = component.viewToModel(location);
		else
		    dropPoint = component.getSelectionStart();

		FastaParserEnv env = getParserEnv();
		if (env != null && env.isBodyRange(dropPoint, dropPoint))
		    return true;
	    }
	    return false;
	}


	/**
	 * A sequence flavor decides alone through isPasteAllowed, even when text flavors are offered
	 * as well; otherwise any text flavor is accepted on a writable file.
	 */
	public boolean canImport(final javax.swing.JComponent comp, final Point location, final java.awt.datatransfer.DataFlavor[] flavors) {
	    if (!isWritable())
		return false;
	    for (int i = 0; i < flavors.length; i++) {
		if (flavors[i] == SequenceTransfer.seqFlavor)
		    return isPasteAllowed(location);
	    }
	    for (int i = 0; i < flavors.length; i++) {
		if (flavors[i].isFlavorTextType())
		    return true;
	    }
	    return false;
	}

	/**
	 * Tries the import kinds in a fixed order: text when a source component is given, then a
	 * sequence, then one element, then several elements, and finally a plain text paste.
	 * Synchronized so that two imports into this component do not run at once.
	 */
	public boolean importData(final JComponent comp, final Point location, final java.awt.datatransfer.Transferable transferable) {
	    synchronized(this) {

		JTextComponent pane = getEditorPane();
		BaseDocument doc = (BaseDocument) pane.getDocument();
		int dropPoint;
		if (location != null)
		    dropPoint = pane.viewToModel(location);
		else
		    dropPoint = pane.getSelectionStart();

		// line1 is the line of the drag start, or -1 when no drag is recorded. With no drag it
		// always differs from the drop line, so an imported sequence is then justified.
		int line1 = -1;
		if (dragStart != null) {
		    try {
			line1 = org.netbeans.editor.Utilities.getLineOffset(doc, dragStart.getOffset());
		    } catch (BadLocationException e1) {
			LOG.log(Level.INFO, "", e1);
		    }
		}
		int line2 = 0;
		try {
		    line2 = org.netbeans.editor.Utilities.getLineOffset(doc, dropPoint);
		} catch (BadLocationException e1) {
		    LOG.log(Level.INFO, "", e1);
		}
		boolean onOtherLine = line1 != line2;

		boolean isText = false;
		DataFlavor[] flavors =  transferable.getTransferDataFlavors();
		for (int i = 0; i < flavors.length; i++) {
		    if (flavors[i].isFlavorTextType()){
			isText = true;
			break;
		    }
		}

		// With a source component, a transferable that also has text is pasted as text whenever
		// that succeeds, before any sequence flavor is tried.
		if (comp != null && isText){
		    boolean result = pasteTransferable(pane, dropPoint, transferable);
		    if (result == true)
			return true;
		}

		// A null or empty transferable counts as done, so the drop is reported as handled.
		if (transferable == null || transferable == ExTransferable.EMPTY)
		    return true;

		if (transferable.isDataFlavorSupported(SequenceTransfer.seqFlavor)) {
		    Sequence seq;
		    try {
			seq = (Sequence)transferable.getTransferData(SequenceTransfer.seqFlavor);
		    } catch (UnsupportedFlavorException | IOException e1) {
			LOG.log(Level.INFO, "", e1);
			beep();
			return false;
		    }
		    if (seq == null)
			return true;

		    // Type 0 stops the import with a notice before the pasted sequence's alphabet is
		    // compared with the document's type.
		    int to = getSequenceType();
		    if (to == 0) {
			NotifyDescriptor.Message msg = new NotifyDescriptor.Message(NbBundle.getMessage(ComponentTransferHandler.class, "ERR_unknowntype"), NotifyDescriptor.INFORMATION_MESSAGE);
			DialogDisplayer.getDefault().notify(msg);
			return false;
		    }
		    // The pasted sequence's alphabet must give the same type as the document; otherwise a
		    // notice is shown and nothing is inserted.
		    int st = SeqType.getTypeFromAlphabet(seq.getAlphabet());
		    if (st != to) {
			NotifyDescriptor.Message msg = new NotifyDescriptor.Message(NbBundle.getMessage(ComponentTransferHandler.class, "ERR_importtype"), NotifyDescriptor.INFORMATION_MESSAGE);
			DialogDisplayer.getDefault().notify(msg);
			return false;
		    }

		    // imported sequence
		    final String s = SeqUtilities.sequenceString(seq);
		    if (s == null)
			return true;
		    // A one-element array, because the runnable below cannot assign a local variable; the
		    // caller reads the outcome after the atomic run.
		    final boolean[] result = new boolean[] {false};

		    // Runs inside the source's atomic user action. It recomputes the drop point from the
		    // pane, removes any selection, inserts the possibly justified sequence text, and
		    // selects what was inserted.
		    final Runnable o =
			    new Runnable () {
			private Point point = location;
			private String text = s;
			private boolean justify = onOtherLine;

			public final void run() {

			    JTextComponent pane = getEditorPane();
			    BaseDocument doc = (BaseDocument) pane.getDocument();
			    int pos;
			    if (point != null)
				pos = pane.viewToModel(point);
			    else
				pos = pane.getSelectionStart();

			    Position start, end;
			    try {
				// The start has backward bias and stays before the inserted text, while the end
				// moves past it, so setting the selection from start to end covers exactly the new
				// text.
				start = doc.createPosition(pos, Position.Bias.Backward);
				end = doc.createPosition(pos);
			    } catch (BadLocationException e) {
				LOG.log(Level.INFO, "", e);
				beep();
				return;
			    }

			    int selectionStart = pane.getSelectionStart();
			    int selectionEnd = pane.getSelectionEnd();
			    assert(pos == selectionStart || pos == selectionEnd);

			    try {
				// remove selection
				if (selectionStart != selectionEnd)
				    doc.remove(selectionStart, selectionEnd - selectionStart);

				// import sequence
				String inStr = text;
				// Justification is applied only when the drop lands on a different line from the
				// drag start.
				if (justify)
				    inStr = Utilities.justifyString(pane, start.getOffset(), inStr);
				doc.insertString(start.getOffset(), inStr, null);
				pane.setSelectionStart(start.getOffset());
				pane.setSelectionEnd(end.getOffset());
				result[0] = true;
			    } catch (BadLocationException e) {
				doc.atomicUndo();
				result[0] = false;
				LOG.log(Level.WARNING, "", e);
			    }
			}
		    };

		    // Wrapping the edit in runAtomicAsUser applies it as one atomic user action on the
		    // source; a source error reports failure and beeps.
		    SrcElement parseable = ((SeqDataObject)getFastaDataObject()).getSource();
		    try {
			parseable.runAtomicAsUser(o);
		    } catch (SrcException e1) {
			LOG.log(Level.INFO, "", e1);
			result[0] = false;
		    }
		    if (!result[0])
			beep();
		    return result[0];
		}

		// A single sequence element is appended to the source as a new element, whatever the drop
		// point. The import succeeds when the atomic run does not throw.
		if (SeqElementTransfer.isSeqElementFlavorSupported(transferable)) {
		    final SeqElement elem = SeqElementTransfer.getElement(transferable, 7);
		    if (elem == null) {
			return false;
		    }
		    Runnable o =
			    new Runnable () {
			private SeqElement element = elem;

			public final void run() {
			    SrcElement parseable = ((SeqDataObject)getFastaDataObject()).getSource();
			    try {
				parseable.addSeqElements(new SeqElement[] {element});
			    } catch (SrcException e1) {
				LOG.log(Level.INFO, "", e1);
			    }
			}
		    };

		    // A source error is logged and the import falls through to the next kinds instead of
		    // failing here.
		    SrcElement parseable = ((SeqDataObject)getFastaDataObject()).getSource();
		    try {
			parseable.runAtomicAsUser(o);
			return true;
		    } catch (SrcException e1) {
			LOG.log(Level.INFO, "", e1);
		    }
		}

		// Every part that can be read as a sequence element is added in one atomic action. If no
		// part can be read, the import fails.
		if (transferable.isDataFlavorSupported(ExTransferable.multiFlavor)) {
		    MultiTransferObject mto;
		    try {
			mto = (MultiTransferObject)transferable.getTransferData(ExTransferable.multiFlavor);
		    } catch (UnsupportedFlavorException | IOException e1) {
			LOG.log(Level.INFO, "", e1);
			return false;
		    }
		    List<SeqElement> asList = new ArrayList<>();
		    for (int i = 0; i < mto.getCount(); i++) {
			Transferable t = mto.getTransferableAt(i);
			SeqElement elem = SeqElementTransfer.getElement(t, 7);
			if (elem != null)
			    asList.add(elem);
		    }
		    if (asList.isEmpty())
			return false;
		    final SeqElement[] elements = (SeqElement[])asList.toArray(new SeqElement[asList.size()]);
		    Runnable o =
			    new Runnable () {
			public final void run() {
			    SrcElement parseable = ((SeqDataObject)getFastaDataObject()).getSource();
			    try {
				parseable.addSeqElements(elements);
			    } catch (SrcException e1) {
				LOG.log(Level.INFO, "", e1);
			    }
			}
		    };

		    SrcElement parseable = ((SeqDataObject)getFastaDataObject()).getSource();
		    try {
			parseable.runAtomicAsUser(o);
			return true;
		    } catch (SrcException e1) {
			LOG.log(Level.INFO, "", e1);
		    }
		}

		// Last resort for anything left over: plain text paste at the drop point.
		return pasteTransferable(pane, dropPoint, transferable);
	    }
	}

	/**
	 * Picks the best text flavor and inserts it at the current selection, then selects from the
	 * drop point to the caret. Any read, flavor or location error leaves the result false without
	 * an exception.
	 */
	private boolean pasteTransferable(JTextComponent pane, int dropPoint, java.awt.datatransfer.Transferable transferable) {
	    boolean result = false;
	    DataFlavor[] flavors =  transferable.getTransferDataFlavors();
	    JTextComponent c = pane;
	    Transferable t = transferable;
	    DataFlavor[] possibleFlavors = flavors;
	    DataFlavor plain = null;
	    DataFlavor localJVM = null;
	    DataFlavor javaString = null;
	    DataFlavor match = null;
	    // For an editor pane, a flavor matching the editor kit's content type wins outright.
	    // Otherwise the first text/plain flavor is preferred over a JVM-local string, which is
	    // preferred over the string flavor.
	    if (c instanceof JEditorPane) {
		for (int i = 0; i < possibleFlavors.length; ++i) {
		    String type = possibleFlavors[i].getMimeType();
		    if (type.startsWith(((JEditorPane)c).getEditorKit().getContentType())) {
			match = possibleFlavors[i];
			break;
		    }
		    if ((plain == null) && type.startsWith("text/plain")) {
			plain = possibleFlavors[i];
		    } else
			if ((localJVM == null)
			&& type.startsWith("application/x-java-jvm-local-objectref")
			&& (possibleFlavors[i].getRepresentationClass() == String.class)) {
			localJVM = possibleFlavors[i];
		    } else if ((javaString == null) && possibleFlavors[i].equals(DataFlavor.stringFlavor)) {
			javaString = possibleFlavors[i];
		    }
		}
		// Fallback when no flavor matches the kit's content type, in the order plain text, local
		// string, string flavor; it can stay null.
		if (match == null)
		    match = plain != null ? plain : localJVM != null ? localJVM : javaString != null ? javaString : null;
	    }
	    else {
		for (int i = 0; i < possibleFlavors.length; ++i) {
		    String type = (possibleFlavors[i]).getMimeType();
		    if (type.startsWith("text/plain")) {
			match = possibleFlavors[i];
			break;
		    }
		    if ((localJVM == null)
		    && type.startsWith("application/x-java-jvm-local-objectref")
		    && (possibleFlavors[i].getRepresentationClass() == String.class)) {
			localJVM = possibleFlavors[i];
		    } else if ((javaString == null) && possibleFlavors[i].equals(DataFlavor.stringFlavor)) {
			javaString = possibleFlavors[i];
		    }
		}
		if (match == null)
		    match = localJVM != null ? localJVM : javaString != null ? javaString : null;
	    }

	    if (match != null) {
		try {
		    java.io.Reader in;
		    // The editor kit reads the data only when the pane is not plain text and the flavor
		    // has the pane's own content type; all other text is normalized and inserted as a
		    // string.
		    boolean useRead = false;
		    if (pane instanceof JEditorPane) {
			JEditorPane ep = (JEditorPane)pane;
			if (ep.getContentType().startsWith("text/plain")) {
			    useRead = false;
			}
			else if (match.getMimeType().startsWith(ep.getContentType())) {
			    useRead = true;
			}
		    }
		    // An open input method composition is ended first, so half-composed text is not mixed
		    // with the pasted text.
		    InputContext ic = pane.getInputContext();
		    if (ic != null) {
			ic.endComposition();
		    }
		    in = match.getReaderForText(t);
		    if (useRead) {
			int p0 = pane.getSelectionStart();
			int p1 = pane.getSelectionEnd();
			int len = p1 - p0;
			EditorKit kit = (pane.getUI()).getEditorKit(pane);
			Document doc = c.getDocument();
			if (len > 0) {
			    doc.remove(p0, len);
			}
			kit.read(in, doc, p0);
		    }
		    else {
			// we need to do some translation from CR/LF ==> LF
			final int BUFF_SIZE = 1024;
			// Converts CR LF and lone CR into LF while copying into sbuff. Example: "a\r\nb"
			// appends "a" at the LF, then "\nb" at the end, giving "a\nb"; "a\rb" rewrites the CR
			// slot in place to give "a\nb".
			char[] buff = new char[BUFF_SIZE];
			boolean lastWasCR = false;
			StringBuffer sbuff = null;
			int nch;
			// Buffers of 1024 characters are read until the stream ends. lastWasCR carries a
			// trailing CR into the next buffer, where counter 0 appends the LF directly to sbuff.
			while ((nch = in.read(buff, 0, BUFF_SIZE)) != -1) {
			    if (sbuff == null) {
				sbuff = new StringBuffer(nch);
			    }
			    int last = 0;
			    for(int counter = 0; counter < nch; counter++){
				switch(buff[counter]){
				// A CR directly after a pending CR turns the earlier one into LF; the new CR then
				// becomes the pending one.
				case('\r'):
				    if (lastWasCR) {
					if (counter == 0) {
					    sbuff.append('\n');
					}
					else {
					    buff[counter-1] = '\n';
					}
				    }
				    else {
					lastWasCR = true;
				    }
				    break;
				// An LF after a pending CR flushes the text up to, but not including, the CR and
				// restarts copying at the LF, which drops the CR.
				case('\n'):
				    if (lastWasCR) {
					if (counter > (last + 1)) {
					    sbuff.append(buff, last, counter-last-1);
					}
					lastWasCR = false;
					last = counter;
				    }
				    break;
				default:
				    if (lastWasCR) {
					if (counter == 0) {
					    sbuff.append('\n');
					}
					else {
					    buff[counter-1] = '\n';
					}
					lastWasCR = false;
				    }
				    break;
				}
			    }
			    // At the end of a buffer, a pending CR is left out of the copy because the next
			    // buffer, or the final check, decides what it becomes.
			    if (last < nch) {
				if (lastWasCR) {
				    if (last < nch-1) {
					sbuff.append(buff, last, nch-last-1);
				    }
				} else {
				    sbuff.append(buff, last, nch-last);
				}
			    }
			}
			// A CR at the very end of the input becomes one LF.
			if(lastWasCR==true){
			    sbuff.append('\n');
			}

			// An empty stream never creates sbuff, so the selection is replaced with nothing.
			c.replaceSelection((sbuff != null) ? sbuff.toString() : "");
		    }
		    pane.requestFocus();

		    // set visual position at the drop location
		    Caret caret = pane.getCaret();
		    // The caret ends up spanning from the drop point to where it stood after the
		    // insertion, keeping its bias, so the pasted text appears selected.
		    if (caret instanceof DefaultCaret) {
			int newDot = caret.getDot();
			Position.Bias newBias = ((DefaultCaret)caret).getDotBias();
			((DefaultCaret)caret).setDot(dropPoint, newBias);
			((DefaultCaret)caret).moveDot(newDot, newBias);
		    } else {
			pane.select(dropPoint, pane.getCaretPosition());
		    }
		    result = true;
		} catch (UnsupportedFlavorException ufe) {
		} catch (BadLocationException ble) {
		} catch (IOException ioe) {
		}
	    }
	    return result;
	}

	/**
	 * False when the selection touches offset 0. A real selection counts only when it lies inside
	 * a body range; a plain caret counts when it is on a sequence element.
	 */
	public boolean isElementSelected() {
	    JEditorPane pane = getEditorPane();
	    int start = pane.getSelectionStart();
	    if (start == 0)
		return false;
	    int end = pane.getSelectionEnd();
	    if (end == 0)
		return false;
	    if (start != end) {
		FastaParserEnv env = getParserEnv();
		if (env != null)
		    return env.isBodyRange(start, end);
		else
		    return false;
	    }
	    Element elem = elementAt(start);
	    if (elem != null)
		return true;
	    else
		return false;
	}

	/**
	 * Posts or reschedules the single task that refreshes sequence actions. With delayed true, the
	 * task sleeps one second on the processor thread before running SequenceActionsUpdateTask.
	 */
	void updateSequenceActions(boolean delayed) {
	    LOG.fine("updateSequenceActions");

	    Runnable o =
		    new Runnable() {
		private boolean wait = delayed;

		public final void run() {
		    if (wait) {
			try {
			    Thread.sleep(1000);
			} catch (InterruptedException e) {
			    LOG.fine(e.getMessage());
			}
		    }
		    new SequenceActionsUpdateTask(FastaEditorComponent.this, wait).run();
		}
	    };

	    // Double-checked creation under the support's lock, so components of one support do not
	    // create two processors.
	    if (requestProcessor == null)
		synchronized(support) {
		if (requestProcessor == null)
		    requestProcessor = new RequestProcessor("sequence action updater");
	    }
	    // Only the first call posts; later calls reschedule that same task 50 ms ahead, so the
	    // delayed flag of the first call stays in effect.
	    if (currentUpdateTask == null && pane != null) {
		currentUpdateTask = requestProcessor.post(o);
	    }
	    else
		currentUpdateTask.schedule(50);
	}

	/**
	 * Any selection change drops the cached sequence and starts the update at once; creating or
	 * clicking a selection uses the delayed update instead.
	 */
	public void selectionChanged() {
	    LOG.log(Level.FINE, "selection changed {0}", selectionChangeCount++);
	    validSelection = false;
	    sequenceCache = null;
	    updateSequenceActions(false);
	}

	public void selectionCreated() {
	    LOG.fine("selection created");
	    validSelection = false;
	    sequenceCache = null;
	    updateSequenceActions(true);
	}

	public void selectionClicked(int dot) {
	    LOG.fine("selection clicked");
	    validSelection = false;
	    sequenceCache = null;
	    updateSequenceActions(true);
	}

	/**
	 * Only a change of the data object's sequence type matters; it is handled like a new
	 * selection, so cache and actions are rebuilt.
	 */
	public void propertyChange (PropertyChangeEvent event) {
	    Object source = event.getSource();
	    if (source == support.getDataObject()) {
		String property = event.getPropertyName();
		if (property.equals("seqtype")) {
		    selectionCreated();
		}
	    }
	}
	/**
	 * After each parse of this document, the cached selection sequence is dropped and actions are
	 * refreshed with the delay.
	 */
	protected void notifyParsingDone() {
	    selectionCreated();
	}

	protected int getSequenceType() {
	    FastaDataObject data = (FastaDataObject) support.getDataObject();
	    return data.getSequenceType();
	}

	/**
	 * With a plain caret, returns the first sequence of the element under it, or null outside any
	 * element. A real selection goes through the cached getSelectedSequence.
	 */
	public Sequence getActiveSequence() {
	    JEditorPane pane = getEditorPane();
	    int start = pane.getSelectionStart();
	    int end = pane.getSelectionEnd();
	    if (start == end) {
		Element elem = elementAt(start);
		if (elem != null) {
		    SeqProvider prov = (SeqProvider)elem.getCookie(SeqProvider.class);
		    return prov.getSequences()[0];
		} else
		    return null;
	    }
	    else
		return getSelectedSequence();
	}

	/**
	 * Returns the cached sequence until a selection callback clears validSelection. A null result
	 * is cached too, so an empty answer is not recomputed.
	 */
	public synchronized Sequence getSelectedSequence() {
	    if (validSelection)
		return sequenceCache;
	    else {
		sequenceCache = computeSelectedSequence();
		validSelection = true;
		return sequenceCache;
	    }
	}

	/**
	 * A caret in a header gives that element's first sequence. A selection inside a body becomes a
	 * new rich sequence built from the selected symbols, named after the element and described
	 * with its position; everything else, or any parse or location error, gives null.
	 */
	private synchronized Sequence computeSelectedSequence() {
	    JEditorPane pane = getEditorPane();
	    int start = pane.getSelectionStart();
	    int end = pane.getSelectionEnd();
	    FastaParserEnv env = getParserEnv();
	    if (start == end && env != null) {
		// only name of sequence
		if (env.isHeaderRange(start, end)) {
		    // The cast relies on elementAt returning a sequence element for a header offset.
		    SeqElement elem = (SeqElement)elementAt(start);
		    SeqProvider prov = (SeqProvider)elem.getCookie(SeqProvider.class);
		    return prov.getSequences()[0];
		} else
		    return null;
	    } else if (env != null && env.isBodyRange(start, end)) {
		// part of body

		String bodyText = pane.getSelectedText();
		// Format 0 means no known alphabet, so no sequence is built.
		try {
		    int format = ((FastaDataObject)getFastaDataObject()).getSequenceFormat();
		    if (format == 0)
			return null;
		    FiniteAlphabet alph = (FiniteAlphabet)SeqType.getAlphabetForFormat(format);
		    SymbolTokenization token = alph.getTokenization("token");
		    FastaSymbolList syml = new FastaSymbolList(token,
			    bodyText.toCharArray(), 0, bodyText.length());
		    SeqElement elem = (SeqElement)elementAt(start);
		    String firstName = elem.getIdentifier().getName();
		    RichIdentifier id = RichIdentifier.enrich(elem.getIdentifier());
		    // The identifier is rebuilt with a new accession derived from the element's display
		    // name, used for both name and accession, with version 1.
		    String accession = RichSequenceFactory.createAccession(id.getDisplayName());
		    id = RichIdentifier.create(id.getNamespace(), accession,
			    accession, 1);

		    // indStart is the 1-based index of the first selected symbol and indEnd the index of
		    // the last. Example: 4 body symbols before the selection and "GG" selected give
		    // indStart 5 and indEnd 6, so the description reads "subsequence (5:6) of name".
		    int indStart = 0;
		    int indEnd = 0;
		    String bodyStart = env.getBodyStart(start).getText();
		    if (bodyStart != null) {
			FastaSymbolList prefix = new FastaSymbolList(token, bodyStart.toCharArray(),
				0, bodyStart.length());
			// The symbols that getBodyStart returns for the selection start are counted with the
			// same tokenization, so characters the tokenizer skips do not shift the indices.
			indStart = 1 + prefix.length();
			indEnd = indStart - 1 + syml.length();
		    }
		    String description;
		    // When no body-start text is available, both indices stay 0 and the description leaves
		    // out the range.
		    if (indStart != 0 && indEnd != 0)
			description = "subsequence (" + indStart + ":" + indEnd + ") of " + firstName;
		    else
			description = "subsequence of " + firstName;
		    id.setDescription(description);
		    RichSequence seq = RichSequenceFactory.createSimpleRichSequence(id,
			    syml);
		    RichSequenceFactory.addComment(seq, description, true);
		    return seq;
		} catch (IOException e) {
		    return null;
		} catch (NoSuchElementException e) {
		    return null;
		} catch (BioException e) {
		    return null;
		} catch (BadLocationException e) {
		    return null;
		}
	    } else // outside sequence
		return null;
	}

	/**
	 * Null when the parser has no source yet or the data object is no longer valid; otherwise the
	 * environment cookie of the data object, cast to the FASTA environment.
	 */
	private FastaParserEnv getParserEnv() {
	    SrcElement.Impl source = support.getParser().getSourceImpl();
	    if (source == null)
		return null;
	    if (!support.getDataObject().isValid())
		return null;
	    else {
		SrcCookie.Env env = (FastaParserEnv) support.getDataObject().getCookie(SrcCookie.Env.class);
		return (FastaParserEnv)env;
	    }
	}

	/**
	 * The element the environment finds at the offset, unless that is the whole source element,
	 * which means the offset lies outside every sequence element; null also when there is no
	 * environment.
	 */
	Element elementAt(int pos) {
	    FastaParserEnv env;
	    Element elem;
	    if ((env = getParserEnv()) != null && !((elem = env.findElement(pos)) instanceof SrcElement))
		return elem;
	    return null;
	}


	/**
	 * Unmarks the previous current element if it still exists, then marks the new one. Passing
	 * null only unmarks and forgets.
	 */
	void setCurrentContent(SeqElement obj) {
	    SeqElement prevCurContent;
	    if (this.currentContent != null && (prevCurContent = this.currentContent.get()) != null) {
		prevCurContent.markCurrent(false);
	    }
	    SeqElement newCurContent;
	    if ((newCurContent = obj) != null) {
		newCurContent.markCurrent(true);
		this.currentContent = new WeakReference<>(newCurContent);
	    }
	    else
		this.currentContent = null;
	}

	/**
	 * Points the component's element lookup at the node of the sequence element under a saved
	 * position. Nothing changes when the data object is no longer valid.
	 */
	final class LookupUpdater implements Runnable {
	    private Position position;
	    private FastaEditorComponent owner = FastaEditorComponent.this;

	    LookupUpdater(Position pos) {
		this.position = pos;
	    }

	    public final void run() {
		SeqElement newContent = null;
		DataObject data = owner.support.getDataObject();
		if (data.isValid()) {
		    // Element and node are matched by instance identity: a child node whose lookup holds
		    // this very element.
		    Element element = owner.elementAt(position.getOffset());
		    Node dataNode = data.getNodeDelegate();
		    Children children = dataNode.getChildren();
		    if (element != null && children != null) {
			Node[] nodes = children.getNodes();
			boolean found = false;
			// The first matching node becomes the current content, and its lookup replaces the
			// element lookup.
			for (int i = 0; i < nodes.length; i++) {
			    Object obj = nodes[i].getLookup().lookup(SeqElement.class);
			    if (obj == element) {
				newContent = (SeqElement)obj;
				owner.setCurrentContent(newContent);
				found = true;
				owner.lookup.replaceLookups(new Lookup[] {
				    nodes[i].getLookup()
				});
				break;
			    }
			}
			// An element with no matching child node leaves the element lookup empty.
			if (!found) {
			    owner.setCurrentContent(null);
			    owner.lookup.replaceLookups(new Lookup[] {
			    });
			}
		    } else {
			// Outside any element, the lookup falls back to the data object and its node, as set
			// up in initialize.
			owner.setCurrentContent(null);
			owner.lookup.replaceLookups(new Lookup[] {
			    Lookups.fixed(new Object[] { owner.support.getDataObject() }),
			    owner.support.getDataObject().getNodeDelegate().getLookup()
			});
		    }
		}
	    }
	}

	/**
	 * Exposes the selection as at most one sequence; with nothing selected it returns an empty
	 * array instead of null.
	 */
	private final class SeqProviderImpl extends SeqProvider.ComponentLevel {
	    public final Sequence[] getSequences() {
		final Sequence seq = getSelectedSequence();
		if (seq != null)
		    return new Sequence[] {seq};
		else
		    return new Sequence[] {};
	    }
	}

	/**
	 * Applies sequence transformers from the modifier lookup to the caret's element or to the
	 * selected body text.
	 */
	private final class SeqModifierImpl implements ComponentSeqModifier {
	    final Object lock = new Object();
	    final List<SeqModifier.Transformer> transformers = new LinkedList<>();

	    private SeqModifierImpl() {
	    }

	    /**
	     * Needs a selected sequence, and the document's format must share at least one bit with
	     * the requested type. Example: format bits 0110 and type 0010 give 0010, which is
	     * non-zero, so modifying is allowed.
	     */
	    public final boolean canModify(int type) {
		if (getSelectedSequence() == null)
		    return false;
		int workedtype = getFastaDataObject().getSequenceFormat();
		if ((workedtype & type) != 0) {
		    return true;
		} else
		    return false;
	    }

	    /**
	     * Transformers are queued in arrival order. Each run takes the oldest one off the queue first,
	     * whichever branch it ends in; the selection branch applies it.
	     */
	    public final void ModifySequences(SeqModifier.Transformer trans) {
		// Before initialize, the lookups and pane are not ready, so the request is dropped without
		// queueing.
		if (!isInitialized)
		    return;

		synchronized(this.lock) {
		    transformers.add(trans);
		}

		// The runnable captures this call's transformer; the queue supplies the transformer for
		// the selection branch.
		Runnable run =  new Runnable() {
		    private SeqModifier.Transformer transformer = trans;

		    public final void run() {
			SeqModifier.Transformer next;
			synchronized (lock) {
			    next = transformers.get(0);
			    transformers.remove(0);
			}
			JTextComponent pane = getEditorPane();
			BaseDocument doc = (BaseDocument) pane.getDocument();
			Position start, end;
			int selectionStart = pane.getSelectionStart();
			int selectionEnd = pane.getSelectionEnd();
			// A plain caret in a header hands this call's transformer to the element's own
			// sequence modifier; anywhere else the component beeps.
			if (selectionStart == selectionEnd) {
			    FastaParserEnv env = getParserEnv();
			    SeqModifier modifiers;
			    if (env != null && env.isHeaderRange(selectionStart, selectionEnd)
			    && (modifiers = (SeqModifier)((FastaSeqElement)elementAt(selectionStart)).getCookie(SeqModifier.class)) != null) {
				modifiers.ModifySequences(transformer);
			    } else
				FastaEditorComponent.this.beep();
			} else {
			    // The biased positions let the selection be restored around the replacement text,
			    // as in the sequence import.
			    try {
				start = doc.createPosition(selectionStart, Position.Bias.Backward);
				end = doc.createPosition(selectionEnd);
			    } catch (BadLocationException e) {
				LOG.log(Level.INFO, "", e);
				FastaEditorComponent.this.beep();
				return;
			    }
			    // The cached selected sequence is the transformer's input; empty or missing input,
			    // or an empty result, beeps without changing the document.
			    Sequence active = getSelectedSequence();
			    if (active != null && active.length() != 0) {
				try {
				    Sequence[] newSequences = next.Transform(new Sequence[] {active});
				    if (newSequences == null || newSequences.length == 0) {
					FastaEditorComponent.this.beep();
					return;
				    }

				    Sequence seq = newSequences[0];
				    // replace body of the sequence
				    String imp = SeqUtilities.sequenceString(seq);
				    // Only the first result sequence is used. Its text is justified for the start
				    // offset and then replaces the selected range.
				    String bodyFixed = Utilities.justifyString(pane, start.getOffset(), imp);
				    doc.remove(start.getOffset(), end.getOffset() - start.getOffset());
				    doc.insertString(start.getOffset(), bodyFixed, null);

				    pane.setSelectionStart(start.getOffset());
				    pane.setSelectionEnd(end.getOffset());
				    BaseCaret caret = (BaseCaret)pane.getCaret();
				    caret.setSelectionVisible(true);
				} catch (org.biojava.bio.symbol.IllegalAlphabetException e) {
				    LOG.log(Level.INFO, "", e);
				    Dialogs.notifyStatus(NbBundle.getMessage(FastaEditorSupport.class, "ERR_modifier"));
				} catch (org.biojava.bio.BioException e) {
				    LOG.log(Level.INFO, "", e);
				    Dialogs.notifyStatus(NbBundle.getMessage(FastaEditorSupport.class, "ERR_modifier"));
				} catch (BadLocationException e) {
				    LOG.log(Level.INFO, "", e);
				    Dialogs.notifyStatus(NbBundle.getMessage(FastaEditorSupport.class, "ERR_modifier"));
				}
			    } else
				FastaEditorComponent.this.beep();
			}
		    }
		};
		// The source is prepared and waited for before the edit runs, so header and body ranges
		// are available; a source error is reported through the status line.
		SeqDataObject data = (SeqDataObject)support.getDataObject();
		SrcElement src = data.getSource();
		src.prepare().waitFinished();
		try {
		    src.runAtomicAsUser(run);
		} catch (SrcException e) {
		    LOG.log(Level.INFO, "", e);
		    Dialogs.notifyStatus(NbBundle.getMessage(FastaEditorSupport.class, "ERR_modifier"));
		}

	    }
	}

    }

    /**
     * Proxy lookup whose delegates can be replaced from inside this class through replaceLookups.
     */
    static final class SwitchableLookup
	    extends ProxyLookup {
	SwitchableLookup(Lookup[] lookups) {
	    super(lookups);
	}

	final void replaceLookups(Lookup[] lookups) {
	    setLookups(lookups);
	}
    }


    /** Follows the parsing-errors setting while a document is open. */
    final class DocumentPropertyListener implements PropertyChangeListener {
	PreferenceChangeListener listener;
	boolean registered;

	FastaEditorSupport getSupport() {
	    return FastaEditorSupport.this;
	}

	/**
	 * Handles each change on the event thread, right away if already there, by running
	 * DocumentChangeTask with this listener.
	 */
	public final void propertyChange(final PropertyChangeEvent evt) {
	    Mutex.EVENT.writeAccess(new DocumentChangeTask(this, evt));
	}
    }

    /**
     * Registers, on its first property change, a preference listener that forwards setting changes
     * to settingsChanged.
     */
    final class PropertyListener
    implements PropertyChangeListener
    {
	boolean listening;
	PreferenceChangeListener preferenceListener;

	private PropertyListener() {
	    listening = false;
	}

	public final void propertyChange(final PropertyChangeEvent pce) {
	    Mutex.EVENT.writeAccess(new Runnable() {
		public final void run() {
		    // follow changes of the parsing settings
		    if (!listening) {
			// The listening flag makes sure later property changes do not register a second
			// preference listener.
			preferenceListener = new PreferenceChangeListener() {
			    public final void preferenceChange(PreferenceChangeEvent event) {
				settingsChanged(event);
			    }
			};
			SequenceSettings.getDefault().addPreferenceChangeListener(preferenceListener);
			listening = true;
		    }
		}
	    });
	}
    }

}
