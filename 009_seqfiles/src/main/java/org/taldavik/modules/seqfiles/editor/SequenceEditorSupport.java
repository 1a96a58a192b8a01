/*
 * Opens sequence files (GenBank, EMBL, GenPept, UniProt, INSD XML) in a NetBeans multiview window
 * with text, viewer, note and FASTA tabs, and keeps parsing and error annotations in step with the
 * document. The editor support listens to its data object so that renames and modification changes
 * refresh every window title. It adds a save cookie when the document becomes modified and removes
 * it when the document becomes unmodified. It reparses after a reload, after settings change and
 * after a timer delay. Each editor component attaches the parsing listener when it opens and
 * requests a parse when it is shown. It then follows the caret and swaps the node of the source
 * element under it into its lookup for the Explorer. Static factories supply the other tabs, plus
 * a close handler that consults the editor support before the last window of a modified file
 * closes.
 */
package org.taldavik.modules.seqfiles.editor;

import java.awt.Container;
import java.awt.EventQueue;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.InputEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInput;
import java.io.Serializable;
import java.lang.ref.WeakReference;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.prefs.PreferenceChangeEvent;
import java.util.prefs.PreferenceChangeListener;
import java.util.prefs.Preferences;

import javax.swing.Action;
import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JEditorPane;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.TransferHandler;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.Document;
import javax.swing.text.EditorKit;
import javax.swing.text.JTextComponent;
import javax.swing.text.Position;
import javax.swing.text.StyledDocument;

import org.mellavio.modules.biocore.sequences.SeqProvider;
import org.mellavio.modules.seqformat.SeqDataObject;
import org.mellavio.modules.seqformat.model.ElementImpl;
import org.mellavio.modules.seqformat.parser.AnnotationSupport;
import org.mellavio.modules.seqformat.parser.Parsing;
import org.mellavio.modules.seqformat.parser.SeqParser;
import org.mellavio.modules.seqformat.source.Element;
import org.mellavio.modules.seqformat.source.SrcCookie;
import org.mellavio.modules.seqformat.source.SrcElement;
import org.mellavio.modules.seqformat.srcgen.TextBinding;
import org.biojava.bio.seq.Sequence;
import org.biojavax.bio.seq.RichSequence;
import org.taldavik.ibe.taldavik.actions.ClosingViewAction;
import org.taldavik.ibe.taldavik.cookies.SeeCookie;
import org.taldavik.ibe.seqcore.editing.EditableAsUser;
import org.taldavik.ibe.seqcore.sequences.AtomicModifiable;
import org.taldavik.ibe.seqviewer.UndoRedoCookie;
import org.taldavik.ibe.seqviewer.ViewerCenter;
import org.taldavik.modules.taldavik.ComponentLookup;
import org.taldavik.modules.seqcore.editor.settings.SequenceSettings;
import org.taldavik.modules.seqfiles.SequenceDataObject;
import org.taldavik.modules.seqfiles.SequenceParserEnv;
import org.taldavik.modules.seqfiles.ui.EditorLockingStateAction;
import org.taldavik.modules.seqfiles.views.CommentTopComponent;
import org.taldavik.modules.seqfiles.views.FASTATopComponent;
import org.taldavik.modules.seqformat.source.RichSeqElement;
import org.netbeans.api.editor.EditorRegistry;
import org.netbeans.api.editor.mimelookup.MimeLookup;
import org.netbeans.api.editor.mimelookup.MimePath;
import org.netbeans.core.api.multiview.MultiViewHandler;
import org.netbeans.core.api.multiview.MultiViewPerspective;
import org.netbeans.core.api.multiview.MultiViews;
import org.netbeans.core.spi.multiview.CloseOperationHandler;
import org.netbeans.core.spi.multiview.CloseOperationState;
import org.netbeans.core.spi.multiview.MultiViewElement;
import org.netbeans.core.spi.multiview.MultiViewElementCallback;
import org.netbeans.core.spi.multiview.MultiViewFactory;
import org.netbeans.editor.BaseDocument;
import org.netbeans.modules.editor.NbEditorDocument;
import org.netbeans.modules.editor.NbEditorKit;
import org.openide.DialogDisplayer;
import org.openide.ErrorManager;
import org.openide.NotifyDescriptor;
import org.openide.awt.UndoRedo;
import org.openide.cookies.CloseCookie;
import org.openide.cookies.EditCookie;
import org.openide.cookies.EditorCookie;
import org.openide.cookies.OpenCookie;
import org.openide.cookies.PrintCookie;
import org.openide.cookies.SaveCookie;
import org.openide.cookies.ViewCookie;
import org.openide.filesystems.FileLock;
import org.openide.filesystems.FileObject;
import org.openide.filesystems.FileUtil;
import org.openide.loaders.DataObject;
import org.openide.loaders.MultiDataObject;
import org.openide.nodes.Children;
import org.openide.nodes.Node;
import org.openide.text.CloneableEditor;
import org.openide.text.CloneableEditorSupport;
import org.openide.text.DataEditorSupport;
import org.openide.text.NbDocument;
import org.openide.text.PositionRef;
import org.openide.util.Lookup;
import org.openide.util.Mutex;
import org.openide.util.NbBundle;
import org.openide.util.Task;
import org.openide.util.Utilities;
import org.openide.util.actions.SystemAction;
import org.openide.util.lookup.Lookups;
import org.openide.util.lookup.ProxyLookup;
import org.openide.windows.CloneableOpenSupport;
import org.openide.windows.CloneableTopComponent;
import org.openide.windows.Mode;
import org.openide.windows.TopComponent;
import org.openide.windows.WindowManager;

/**
 * Serves both as the DataEditorSupport of one SequenceDataObject and as that object's parsing
 * listener. Its currentView, parse flags and timer are shared by the open, view and parse paths
 * below. The nested editor components reach back into it through their support field.
 */
public class SequenceEditorSupport extends DataEditorSupport implements Parsing.Listener, Parsing.Parsable,
        SeeCookie, EditableAsUser, UndoRedoCookie,
        CloseCookie, EditCookie, EditorCookie.Observable,
        OpenCookie, PrintCookie, ViewCookie {

    private static final Logger logger = Logger.getLogger(SequenceEditorSupport.class.getName());

    /**
     * DataObject for specific sequence type
     */
    private SequenceDataObject dataObject;    

    /**
     * Preferred IDs of the multiview perspectives. activateViewTab and getSelectedViewIndex
     * compare these strings with MultiViewPerspective.preferredID(), so they must match the IDs
     * the tabs actually report.
     */
    public static final String MV_TEXT_ID = "TEXT_TAB";
    public static final String MV_SEQVIEW_ID = "VIEWER_TAB";
    public static final String MV_NOTEVIEW_ID = "NOTE_TAB";
    public static final String MV_FASTAVIEW_ID = "FASTA_TAB";

    /**
     * Tab indices used by showView and activateViewTab. getSelectedViewIndex maps only the text
     * and viewer IDs back to an index, so a selected note or FASTA tab, like a missing window,
     * yields NULL_INDEX.
     */
    public static final int NULL_INDEX = -1;
    public static final int TEXTVIEW_INDEX = 0;
    public static final int SEQVIEW_INDEX = 1;
    public static final int NOTEVIEW_INDEX = 2;
    public static final int FASTAVIEW_INDEX = 3;

    /**
     * Index of the tab that the last open path asked for. Every open path sets it before opening,
     * and notifyClosed resets it to the viewer tab.
     */
    private int currentView;

    /**
     * Set by createPane once the multiview window exists. getSelectedViewIndex reports a tab only
     * after that. Because the field is transient, it reads false again after deserialization.
     */
    private transient boolean multiViewCreated;

    // Stores parsing error annotations
    AnnotationSupport annotationSupport;

    // Delay before reparsing the modified document
    private Timer parsingTimer;

    // A flag to know if parsing listener is installed in DataObject
    private boolean listeningToParsing;

    // Parsing listener
    private Parsing.Listener parsingListener;

    // True once the first parse request with error annotations has been issued
    transient private boolean parseRequested = false;

    // True once the parser has reported a parsed document
    transient private boolean parsed = false;

    /**
     * Set by reloadDocument just before the superclass reload. loadFromStreamToKit consumes it: it
     * clears the flag and schedules a forced reparse only when the load came from a reload.
     */
    private boolean reloading = false;

    /**
     * Listener for changing data object name or modification state
     */
    private PropertyChangeListener dataObjectListener;

    /**
     * Locking object for reading and writing from document
     */
    private final Object lock = new Object();

    /**
     * Big files for opening in viewer in multiviews
     */
    private static transient Set<FileObject> bigFiles = new HashSet<FileObject>();

    /**
     * Constructor setting paired data object and editor environment support
     *
     * @param dataObject for specific sequence type
     */
    public SequenceEditorSupport(SequenceDataObject dataObject) {
        // SeqEnv is a static nested class, so it can be built here before this object exists, as
        // the superclass constructor requires. It supplies the file, the file lock and the lookup
        // back to this support.
        super(dataObject, new SeqEnv(dataObject));

        this.dataObject = dataObject;
        // Captured so that the anonymous listener below refers to the support explicitly instead
        // of to itself.
        final SequenceEditorSupport editor = this;

        // Providing dataobject listener for refreshing display name
        dataObjectListener = new PropertyChangeListener() {
            public final void propertyChange(PropertyChangeEvent evt) {
                // A rename and a change of the modified flag both lead to refreshDisplayNames,
                // which retitles every open editor window on the event thread.
                if (DataObject.PROP_NAME.equals(evt.getPropertyName())) {
                    editor.refreshDisplayNames();
                }

                if (DataObject.PROP_MODIFIED.equals(evt.getPropertyName())) {
                    editor.refreshDisplayNames();
                }
            }
        };

        // This registration lasts until notifyClosed removes it.
        editor.dataObject.addPropertyChangeListener(editor.dataObjectListener);

        // Any property change of this support makes PreferencesBridge run a DocumentPropertyTask
        // on the event thread. That task ties changes of the sequence settings to the loaded
        // document.
        editor.addPropertyChangeListener(
                editor.new PreferencesBridge());
    }

    /**
     * Tells the platform editor support not to open asynchronously. The open paths below call
     * activateViewTab and openAt right after opening the window, and they expect it to exist by
     * then.
     */
    protected boolean asynchronousOpen() {
        return false;
    }
    
    /**
     * Safe locking/unlocking state
     * @param editable true if user can change and writing to cache true otherwise
     */
    public void setEditableAsUser(boolean editable) {
        // The editable flag lives in the EditorLockingStateAction singleton returned by
        // SystemAction.get, so it is shared by every open sequence editor rather than kept per
        // document. The lock only serializes this method with reloadDocument on this support; Java
        // monitors are reentrant, so the nested call from reloadDocument does not block.
        synchronized (lock) {
            EditorLockingStateAction action = (EditorLockingStateAction)SystemAction.get(EditorLockingStateAction.class);
            action.setBooleanState(editable);
        }
    }

    /**
     * Get locking state while saving to cache
     * @return true if user can edit and write to cache
     */
    public boolean isEditableAsUser() {
        // Reads the same shared action state without taking the lock.
        EditorLockingStateAction action = (EditorLockingStateAction)SystemAction.get(EditorLockingStateAction.class);
        return action.getBooleanState();
    }

    private SeqParser getParser() {
        // Returns null when the data object's lookup holds no SeqParser; parseDocument returns
        // early in that case.
        return (SeqParser) getDataObject().getLookup().lookup(SeqParser.class);
    }

    /**
     * Parse document - document type specific
     * @param mode parsing mode passed to the parser
     * @param forceParse - will be parsed, no matter what document type is
     */
    public void parseDocument(final int mode, final boolean forceParse) {
        final SeqParser parser = getParser();
        if (parser == null) {
            return;
        }
        // The request always runs on the event thread: directly when the caller is already on it,
        // otherwise posted with invokeLater. As a result, getOpenedPanes() and the parseRequested
        // flag are read and written there.
        Runnable r = new Runnable() {
            public final void run() {
                boolean forced = forceParse;
                // When a pane is open and error annotations are on (maxErrors > 0), the first such
                // request is forced whatever forceParse says, so annotations appear right after
                // loading. Later requests keep the caller's flag. For example, a timer request
                // parseDocument(2, false) on a freshly opened file becomes parser.parse(2, true,
                // true) once, and parse(2, false, true) afterwards.
                if (getOpenedPanes() != null && SequenceSettings.getDefault().getParsingErrors() > 0) {
                    // parses immediately after the document is loaded
                    if (!parseRequested) {
                        forced = true; // first request
                    }
                    parseRequested = true;
                }
                parser.parse(mode, forced, true);
            }
        };
        if (!SwingUtilities.isEventDispatchThread()) {
            SwingUtilities.invokeLater(r);
        }
        else {
            r.run();
        }
    }


    /**
     * Has the document been parsed?
     * @return true if parser has performed parsing
     */
    public boolean hasParsed() {
        // Set in objectParsed and never cleared by this class. componentShowing skips its own
        // parse only when this flag and parseRequested are both true.
        return parsed;
    }

    public void objectParsed(final Parsing.Event event) {
        // Handles only events whose source is this support's data object; any other event returns
        // at once.
        if (event.getSource() != getDataObject()) {
            return;
        }
        SeqParser parser = getParser();
        parser.getSourceImpl();

        // Marked parsed before the annotation work, which may be deferred or skipped.
        parsed = true;
        // With error annotations off, the event only marks the document as parsed. Otherwise
        // annotation processing is posted to the event thread and dropped when no editor pane is
        // open by then.
        if (SequenceSettings.getDefault().getParsingErrors() > 0) {
            SwingUtilities.invokeLater(new Runnable() {
                public final void run() {
                    if (getOpenedPanes() == null) {
                        return;
                    }

                    // processAnnotations returns false when it did not take the messages. The case
                    // is logged and a forced reparse is requested, and its result arrives back in
                    // this method as a new event.
                    if (!getAnnotationSupport().processAnnotations(event.getMessages())) {
                        ErrorManager.getDefault().log(
                                "request for " + getDataObject().getPrimaryFile().getPath() +
                                " processed by someone else"
                        );
                        parseDocument(2, true);
                    }
                }
            });
        }
    }

    /**
     * Returns annotation support
     * @return annotation support
     */
    private synchronized AnnotationSupport getAnnotationSupport() {
        // Created lazily with the maxErrors value current at first use. Later changes reach it
        // through settingsChanged and setMaxErrors. The method is synchronized, so concurrent
        // first callers share one instance.
        if (annotationSupport == null) {
            annotationSupport = new AnnotationSupport(this, SequenceSettings.getDefault().getParsingErrors());
        }

        return annotationSupport;
    }

    /**
     * Add parsing listener to DataObject
     */
    private synchronized void attachParsingListener() {
        // Idempotent: componentOpened calls this for every editor component, but the listener is
        // added to the data object only once until detachParsingListener runs. The weak wrapper is
        // created once and reused across attach and detach cycles.
        if (!listeningToParsing) {
            if (parsingListener == null) {
                parsingListener = new WeakParsingListener(this);
            }
            ((SeqDataObject) getDataObject()).addParsingListener(parsingListener);
            listeningToParsing = true;
        }
    }

    /**
     * Remove parsing listener from DataObject
     */
    private synchronized void detachParsingListener() {
        // Called from notifyClosed; a later componentOpened attaches the same wrapper again.
        if (listeningToParsing) {
            ((SeqDataObject) getDataObject()).removeParsingListener(parsingListener);
            listeningToParsing = false;
        }
    }

    /**
     * Restart timer for (re)parsing the document
     * @param onlyIfRunning if true, timer is (re)started only in case that
     * it already runs (otherwise a "do nothing" method is called)
     */
    public void restartEditorTimer(boolean onlyIfRunning) {
        // An unmodified document has nothing to reparse, so the timer is left alone, running or
        // not.
        if (!getDataObject().isModified()) // document has been saved
        {
            return;
        }

        // With onlyIfRunning, the call only postpones a reparse that is already pending and never
        // starts a new one.
        if (onlyIfRunning && (parsingTimer == null || !parsingTimer.isRunning())) {
            return;
        }

        // Run the timer only in case where delay is greater than zero (= turned on)
        int delay = SequenceSettings.getDefault().getParsingDelay();
        // A parsing delay of zero or less turns delayed reparsing off entirely.
        if (delay <= 0) {
            return;
        }

        if (parsingTimer == null) {
            // Created lazily as a one-shot Swing timer whose action requests a non-forced parse.
            // The initial delay is set on every restart, so a changed delay setting applies from
            // the next call. For example, with a 500 ms delay, restarts at t=0 and t=300 ms push
            // the single parse to t=800 ms.
            parsingTimer = new Timer(0, new ActionListener() {
                public final void actionPerformed(ActionEvent evt) { // delayed request from actionPerformed
                    parseDocument(2, false);
                }
            });
            parsingTimer.setRepeats(false);
        }

        parsingTimer.setInitialDelay(delay);
        parsingTimer.restart();
    }

    /**
     * Reacts to changed settings by updating the error annotations or reparsing
     */
    private void settingsChanged(PreferenceChangeEvent evt) {
        // Pushes the current maxErrors value into an existing annotation support. Switching
        // annotations off (0) while some are shown only clears them, with no reparse. Any other
        // case, including the one where no annotation support exists yet, forces a parse so
        // annotations are rebuilt under the new limit. For example, going from 10 to 5 reparses,
        // and going from 10 to 0 with 3 annotations shown clears them.
        int maxErrors = SequenceSettings.getDefault().getParsingErrors();
        if (annotationSupport != null) {
            int size = annotationSupport.getSize();
            annotationSupport.setMaxErrors(maxErrors);
            if (maxErrors == 0 && size != 0) {
                annotationSupport.clearSupport();
                return;
            }
        }
        parseDocument(1, true);
    }

    /**
     * Called by DocumentPropertyTask on a change of the parsingErrors setting
     */
    static void preferenceChanged(SequenceEditorSupport s, PreferenceChangeEvent e) {
        // Static entry point through which DocumentPropertyTask reaches the private
        // settingsChanged.
        s.settingsChanged(e);
    }

    /**
     * Releases listeners when the editor gets closed
     */
    protected void notifyClosed() {
        // Runs when the platform reports the editor closed. It drops the data object listener and
        // the parsing listener, so the support stops reacting to renames and parse events until a
        // component opens again.
        super.notifyClosed();

        // Kill listener to DataObject
        dataObject.removePropertyChangeListener(dataObjectListener);

        currentView = SEQVIEW_INDEX;
        // Remove parsing listener from dataobject
        detachParsingListener();
    }

    /**
     * Adds a save cookie when the document gets modified
     */
    protected boolean notifyModified() {        
        // super returns false when the modification is refused; only an accepted change installs a
        // save cookie. The lookup check keeps repeated modifications from adding a second cookie,
        // and setModified(true) marks the data object for the save action and the name listener.
        boolean ret = super.notifyModified();
        if (ret) {            
            final SequenceDataObject seqObject = (SequenceDataObject) getDataObject();
            if (seqObject.getLookup().lookup(SaveCookie.class) == null) {
                seqObject.addSaveCookie(new SaveDocumentCookie());
                seqObject.setModified(true);
            }
        }
        return ret;
    }

    /**
     * Removes the save cookie when the document gets unmodified
     */
    protected void notifyUnmodified() {
        super.notifyUnmodified();
        // Mirrors notifyModified: it removes the save cookie and clears the data object's modified
        // flag, if a cookie is present.
        final SequenceDataObject seqObject = (SequenceDataObject) getDataObject();
        SaveCookie cookie = (SaveCookie) seqObject.getLookup().lookup(SaveCookie.class);
        if (cookie != null) {
            seqObject.removeSaveCookie(cookie);
            seqObject.setModified(false);
        }
        // restoring corrupted modifiable sequences after saving the file
        Runnable restore = new Runnable() {
            public final void run() {
                Sequence[] seqs = seqObject.getSequences();
                for (int i=0; i<seqs.length; i++) {
                    if (seqs[i] instanceof RichSequence) {
                        if (seqs[i] instanceof AtomicModifiable) {
                            AtomicModifiable am = (AtomicModifiable)seqs[i];
                            if (am.isCorrupted()) {
                                am.restore();
                            }
                        }
                    }
                }
            }
        };

        SwingUtilities.invokeLater(restore);
    }

    /**
     * Override for read only options
     */
    protected Task reloadDocument() {
        // Editing is unlocked for the superclass reload so the document text can be replaced, and
        // it is locked again in finally even if the reload throws. reloading=true tells
        // loadFromStreamToKit that the next load is a reload.
        Task ret = null;
        synchronized (lock) {
            try {
                setEditableAsUser(true);

                reloading = true;
                ret = super.reloadDocument();
            }
            finally {
                setEditableAsUser(false);
            }
        }
        return ret;
    }

    /**
     * Reparses the document after it has been reloaded
     */
    protected void loadFromStreamToKit(StyledDocument doc, InputStream stream, EditorKit kit)
                                    throws IOException, BadLocationException {
        // The kit reads the whole stream into the document at offset 0. The reloading flag is read
        // and cleared right here, so only the load started by reloadDocument schedules
        // parseDocument(2, true). That reparse is posted to run after the current load returns.
        kit.read(stream, doc, 0);
        final boolean wasReloading = reloading;
        reloading = false;
        if (wasReloading) {
            SwingUtilities.invokeLater(new Runnable() {
                public final void run() {
                    parseDocument(2, wasReloading);
                }
            });
        }
    }

    public void view() {
        // A null element makes openElement select the first source element as the root.
        viewAt(null);
    }
    /**
     * Called from Explorer tree. Decides whether to open the document or 
     * show the viewer  
     * @param element element which was selected in Explorer tree or null, if root node is selected
     */
    public void viewAt(final Element element) {
        // openElement works with windows and components, so it runs on the event thread, directly
        // or posted.
        if (EventQueue.isDispatchThread()) {
            openElement(element);
        } else {
            EventQueue.invokeLater(new Runnable() {
                public final void run() {
                    openElement(element);
                }
            });
        }
    }

    private void openElement(Element element) {
        // The system property gives the limit in megabytes, with 1 as the default. Shifting left
        // by 10 twice multiplies by 1,048,576, so the default limit is 1,048,576 bytes; a 3 MB
        // file exceeds it.
        int bigFileSize = Integer.getInteger("org.openide.text.big.file.size", 1).intValue();
        FileObject fileObject = dataObject.getPrimaryFile();
        // Checking for viewing element in external viewer or in editor (big file limit)
        if (fileObject.getSize() > (bigFileSize << 10 << 10)) {
            // The first open of a big file in this session opens only the text tab and records the
            // file in the static bigFiles set, which all supports share. On later opens, the
            // element handling below runs only while an editor window already exists; otherwise
            // the text tab is opened again.
            if (!bigFiles.contains(fileObject)) {
                bigFiles.add(fileObject);
                // For big files opening only text view
                openTextView();
                return;
            } else {
                TopComponent topComponent = allEditors.getArbitraryComponent();
                if (topComponent == null) {
                    openTextView();
                    return;
                }
            }
        }
        // When no element is given, the first source element stands in as the root so that the
        // viewer and the Explorer get a selection. It stays null when the source has no elements.
        Element elementr = element;
        Element[] elements;
        // Check if it possible to select highlighted root element
        if (element == null &&
            (elements = dataObject.getSource().getAllElements()) != null &&
            elements.length > 0) {
            // root element selection in multiviews
            elementr = elements[0];
        }
        // if viewer supported opens viewer multiview tab
        if (dataObject.isViewerSupported()) {
            // Formats that support the viewer open the viewer tab and broadcast the chosen
            // element, which must be a RichSeqElement or null for the cast.
            showView(SEQVIEW_INDEX);
            dataObject.fireElementSelectionChange((RichSeqElement) elementr);
            return;
        } else { // otherwise opens Editor multiview tab
            // Other formats open the text tab. A given element then moves the caret to the start
            // of its first text range through openAt.
            showView(TEXTVIEW_INDEX);
            if (element != null) {
                ElementImpl ei = (ElementImpl) element.getCookie(ElementImpl.class);
                TextBinding bb = (TextBinding) ei.getBinding();
                PositionRef indx = bb.getElementRange(0).getBegin();
                openAt(indx);
            }
        }
    }
    
    

    public void open() {
        // Opens on the event thread, directly or posted, the same way viewAt does.
        if (EventQueue.isDispatchThread()) {
            openTextView();
        } else {
            EventQueue.invokeLater(new Runnable() {
                public final void run() {
                    openTextView();
                }
            });
        }
    }
    
    private void openTextView() {
        // An invalid data object is not opened at all.
        if (!dataObject.isValid()) {
            return;
        }

        currentView = TEXTVIEW_INDEX;
        // super.open() opens or focuses the multiview window, which may be showing another tab, so
        // activateViewTab switches it to the text tab afterwards.
        super.open();

        // Selecting the current view tab
        activateViewTab(currentView);

        // Check if it possible to select highlighted root element
        Element elementr = null;
        Element[] elements;
        // The first source element, or null when there are none, is announced so that the Explorer
        // navigator reflects the file.
        if ((elements = dataObject.getSource().getAllElements()) != null && elements.length > 0) {
            elementr = elements[0];
        }
        // updating Explorer navigator panel
        dataObject.fireElementSelectionChange((RichSeqElement) elementr);
    }

    public CloneableEditorSupport.Pane openAt(PositionRef ps) {
        // Opens the window and selects the text tab before the superclass openAt places the caret
        // at ps and the pane is activated. The element that the source cookie finds at that
        // offset, or null when there is no cookie, is announced for the navigator.
        currentView = TEXTVIEW_INDEX;
        openCloneableTopComponent();

        activateViewTab(currentView);

        CloneableEditorSupport.Pane pane = openAt(ps, -1);
        pane.getComponent().requestActive();

        // Check if it possible to select highlighted element
        SrcCookie.Env scookie = (SrcCookie.Env) dataObject.getLookup().lookup(SrcCookie.Env.class);
        Element elementr = null;
        if (scookie != null) {
            elementr = scookie.findElement(ps.getOffset());
        }
        dataObject.fireElementSelectionChange((RichSeqElement) elementr);
        return pane;
    }

    /**
     * Indicates which tab (component) of multiview is active
     * @return index of active tab, -1 by default
     */
    public int getSelectedViewIndex() {
        // Uses any one open editor window; with no window or no multiview handler it returns
        // NULL_INDEX.
        int ret = NULL_INDEX;
        TopComponent tc = allEditors.getArbitraryComponent();
        if (tc == null) {
            return ret;
        }

        MultiViewHandler mviewHandler = MultiViews.findMultiViewHandler(tc);
        if (mviewHandler == null) {
            return ret;
        }

        // Before createPane has built the multiview, no perspective is read.
        if (multiViewCreated) {
            String prefId = mviewHandler.getSelectedPerspective().preferredID();
            if (MV_TEXT_ID.equals(prefId)) {
                ret = TEXTVIEW_INDEX;
            }
            else if (MV_SEQVIEW_ID.equals(prefId)) {
                ret = SEQVIEW_INDEX;
            }
        }
        return ret;
    }

    private void activateViewTab(int viewIndex) {
        // Any index other than viewer, note or FASTA falls back to the text tab ID. With no window
        // or handler the call does nothing. Otherwise the first perspective whose preferredID
        // matches is activated, and an ID that matches none leaves the selection unchanged.
        String viewId = MV_TEXT_ID;
        switch (viewIndex) {
            case SEQVIEW_INDEX : viewId = MV_SEQVIEW_ID; break;
            case NOTEVIEW_INDEX : viewId = MV_NOTEVIEW_ID; break;
            case FASTAVIEW_INDEX : viewId = MV_FASTAVIEW_ID; break;
        }
        MultiViewHandler mviewHandler = null;
        TopComponent tc = allEditors.getArbitraryComponent();
        if (tc != null) {
            mviewHandler = MultiViews.findMultiViewHandler(tc);
        }
        if (mviewHandler == null)
            return;

        MultiViewPerspective[] mviews = mviewHandler.getPerspectives();
        for (int i=0; i<mviews.length; i++) {
            String id = mviews[i].preferredID();

            if (viewId.equals(id)) {
                mviewHandler.requestActive(mviews[i]);
                return;
            }
        }
    }

    /**
     * Opens the given multiview tab
     * @param viewIndex TEXTVIEW_INDEX, SEQVIEW_INDEX, NOTEVIEW_INDEX or FASTAVIEW_INDEX
     */
    private void showView(int viewIndex) {
        // Records the tab, opens or reuses the cloneable window and activates it, then switches to
        // the tab.
        currentView = viewIndex;

        openCloneableTopComponent().requestActive();

        activateViewTab(viewIndex);
    }

    /**
     * See DataEditorSupport
     */
    protected CloneableEditorSupport.Pane createPane() {
        // An invalid data object gets the superclass pane. Otherwise the element format picks the
        // editor MIME type: 1 GenBank, 2 EMBL, 3 GenPept, 4 UniProt, 5 INSD XML. Any other value
        // leaves mimeType empty.
        if (!dataObject.isValid()) {
            return super.createPane();
        }

        String mimeType = "";
        int elType = dataObject.getElementFormat();
        switch (elType) {
            case 1:
                mimeType = "text/biology-seq-genbank";
                break;
                
            case 2:
                mimeType = "text/biology-seq-embl";
                break;

            case 3:
                mimeType = "text/biology-seq-genpept";
                break;

            case 4:
                mimeType = "text/biology-seq-uniprot";
                break;

            case 5:
                mimeType = "text/xml-biology-seq-insd";
                break;

            default:
                break;
        }

        MimePath mimePath = MimePath.parse(mimeType);
        Lookup lookup = MimeLookup.getLookup(mimePath);

        // Writes to the editor preferences of this MIME type, so the text limit line is turned off
        // for every document of that type each time a pane is created.
        Preferences prefs = (Preferences)lookup.lookup(Preferences.class);
        // do not show text limit line (by default)
        prefs.putBoolean("text-limit-line-visible", false);

        // The multiview window is built from the tab descriptions for this MIME type and docked
        // into the editor mode when that mode exists. It is returned as the Pane, so the cast
        // requires the multiview window to implement Pane.
        CloneableTopComponent c = MultiViews.createCloneableMultiView(mimeType, dataObject);

        Mode m = WindowManager.getDefault().findMode("editor");
        if (m != null) {
            m.dockInto(c);
        }

        multiViewCreated = true;

        return (CloneableEditorSupport.Pane) c;
    }

    final void refreshDisplayNames() {
        // Titles may be refreshed from any thread, through the data object listener, so the work
        // is moved onto the event thread.
        if (EventQueue.isDispatchThread()) {
            applyDisplayNames();
        } else {
            EventQueue.invokeLater(new Runnable() {
                public final void run() {
                    applyDisplayNames();
                }
            });
        }
    }

    /**
     * Gives every editor window of this support the message name as its plain and HTML title, and
     * the file's display path as its tooltip. Windows whose selected tab is the viewer are
     * skipped, which leaves their title to the viewer.
     */
    private void applyDisplayNames() {
        if (!dataObject.isValid()) {
            return;
        }

        String name = messageName();
        String htmlName = "<html>" + name + "</html>";
        
        FileObject fo = ((SeqDataObject)dataObject).getPrimaryFile();        
        String fileName = FileUtil.getFileDisplayName(fo);        

        Enumeration components = allEditors.getComponents();
        while (components.hasMoreElements()) {
            TopComponent tc = (TopComponent) components.nextElement();
            MultiViewHandler mviewHandler = MultiViews.findMultiViewHandler(tc);

            // Not changing Viewer tab name/text
            if (mviewHandler != null && MV_SEQVIEW_ID.equals(mviewHandler.getSelectedPerspective().preferredID())) {
                continue;
            }

            logger.fine("Text view name");

            // Display name
            tc.setDisplayName(name);
            // Html display name
            tc.setHtmlDisplayName(htmlName);
            // Tooltip
            tc.setToolTipText(fileName);
        }
    }

    /**
     * Creates the sequence document and sets its mime type, title and "stream" properties
     */
    protected StyledDocument createStyledDocument(EditorKit kit) {
        // The kit must be an NbEditorKit; its content type becomes the MIME type of the new
        // SequenceDocument. The title and stream description properties let editor code reach the
        // file name and the data object from the document.
        NbEditorKit nbKit = (NbEditorKit)kit;
        SequenceDocument doc = new SequenceDocument(this, nbKit.getContentType());
        doc.putProperty("mimeType", nbKit.getContentType());
        doc.putProperty(Document.TitleProperty, FileUtil.getFileDisplayName(dataObject.getPrimaryFile()));
        doc.putProperty(Document.StreamDescriptionProperty, dataObject);
        return doc;
    }

    
    // Static methods for providing MultiView tabs (viewer etc.) --------------

    public static MultiViewElement createEMBLViewerEditor(Lookup lkp) {
        // Multiview tab factories: each takes the SequenceDataObject from the lookup the multiview
        // framework passes in and builds the viewer, note or FASTA element for one format.
        return ViewerCenter.createViewerElement((DataObject)lkp.lookup(SequenceDataObject.class));
    }

    public static MultiViewElement createEMBLNoteComponent(Lookup lkp) {
        return new CommentTopComponent((MultiDataObject)lkp.lookup(SequenceDataObject.class));
    }

    public static MultiViewElement createEMBLFASTAComponent(Lookup lkp) {
        return new FASTATopComponent((MultiDataObject)lkp.lookup(SequenceDataObject.class));
    }

    /**
     * Every format gets a new CloseHandler; all of them behave the same way.
     */
    public static CloseOperationHandler getCloseEMBLHandler() {
        return new CloseHandler();
    }
    
    
    // Static methods for providing MultiView tabs (viewer etc.)  --------------


    public static MultiViewElement createGenBankViewerEditor(Lookup lkp) {
        return ViewerCenter.createViewerElement((MultiDataObject)lkp.lookup(SequenceDataObject.class));
    }

    public static MultiViewElement createGenBankNoteComponent(Lookup lkp) {
        return new CommentTopComponent((MultiDataObject)lkp.lookup(SequenceDataObject.class));
    }

    public static MultiViewElement createGenBankFASTAComponent(Lookup lkp) {
        return new FASTATopComponent((MultiDataObject)lkp.lookup(SequenceDataObject.class));
    }

    public static CloseOperationHandler getCloseGenBankHandler() {
        return new CloseHandler();
    }




    // Static methods for providing MultiView tabs (viewer etc.)  --------------

    public static MultiViewElement createGenPeptNoteComponent(Lookup lkp) {
        return new CommentTopComponent((DataObject)lkp.lookup(SequenceDataObject.class));
    }

    public static MultiViewElement createGenPeptFASTAComponent(Lookup lkp) {
        return new FASTATopComponent((MultiDataObject)lkp.lookup(SequenceDataObject.class));
    }

    public static CloseOperationHandler getCloseGenPeptHandler() {
        return new CloseHandler();
    }

    public static CloseOperationHandler getCloseINSDHandler() {
        return new CloseHandler();
    }


    // Static methods for providing MultiView tabs (viewer etc.)  --------------

    public static MultiViewElement createUniprotNoteComponent(Lookup lkp) {
        return new CommentTopComponent((MultiDataObject)lkp.lookup(SequenceDataObject.class));
    }

    public static MultiViewElement createUniprotFASTAComponent(Lookup lkp) {
        return new FASTATopComponent((MultiDataObject)lkp.lookup(SequenceDataObject.class));
    }

    public static CloseOperationHandler getCloseUNIPROTHandler() {
        return new CloseHandler();
    }

    /**
     * Exposes the superclass's protected undo/redo manager to UndoRedoCookie users.
     */
    public UndoRedo UndoRedo() {
        UndoRedo.Manager manager = super.getUndoRedo();
        return manager;
    }

    // Inner classes ---------------------------------------------------------

    
    /**
     * Replaceable lookup for intercepting selection of nodes
     */
    static final class SwitchableLookup extends ProxyLookup {
        /**
         * setLookups is protected in ProxyLookup, and replaceLookups opens it to the editor
         * component. The component swaps the delegates as the caret moves, so listeners on its
         * lookup see the new node without a new lookup object.
         */
        SwitchableLookup(Lookup[] lookups) {
            super(lookups);
        }

        final void replaceLookups(Lookup[] lookups) {
            setLookups(lookups);
        }
    }

    /**
     * Listener attaching a settings listener while the document is loaded
     */
    final class PreferencesBridge implements PropertyChangeListener {
        PreferenceChangeListener prefListener;
        boolean listening = false;
        final SequenceEditorSupport editor = SequenceEditorSupport.this;

        /**
         * Mutex.EVENT.writeAccess runs the task at once when the caller is on the event thread and
         * posts it otherwise.
         */
        public final void propertyChange(final PropertyChangeEvent evt) {
            // Runs on the event thread; the task listens on the sequence settings, where the
            // parsingErrors setting is stored, while a document is loaded.
            Mutex.EVENT.writeAccess(new DocumentPropertyTask(this, evt));
        }
    }

    /**
     * Parsing listener wrapper holding its delegate weakly, so that the
     * data object does not keep the editor support alive.
     */
    final class WeakParsingListener extends java.lang.ref.WeakReference
                                    implements Parsing.Listener {
        /**
         * The enclosing support, used to reach its data object when this wrapper unregisters
         * itself.
         */
        private SequenceEditorSupport owner; //the object holding this listener
        /**
         * Synthetize the listener.
         * @param delegate the delegate listener - forward all events to this one
         */
        WeakParsingListener(Parsing.Listener delegate) {
            // The delegate passed in is held only through this weak reference.
            super(delegate, Utilities.activeReferenceQueue());
            this.owner = SequenceEditorSupport.this;
        }
        /**
         * Forwards the parsing event to the delegate, or unregisters itself
         * when the delegate has been collected.
         * @param ev the event describing the changes.
         */
        public final void objectParsed(Parsing.Event ev) {
            Parsing.Listener l;
            // Once the delegate has been collected, the next event unregisters this wrapper from
            // the data object and is not forwarded.
            if ((l = (Parsing.Listener) get()) == null) {
                ((SeqDataObject) owner.getDataObject()).removeParsingListener(this);
            }

            if (l != null) {
                l.objectParsed(ev);
            }
        }
    }

    public static class CloseHandler implements Serializable, CloseOperationHandler {

        private static final long serialVersionUID = 1L;
        private transient DataObject closingDataObject;

        /**
         * Searches the close states for the first one whose proceed action is a ClosingViewAction,
         * the state canCloseElement creates for the last editor window, and decides from that
         * action's data object.
         */
        public boolean resolveCloseOperation(CloseOperationState[] elements) {
            for (int i = 0, k = elements.length; i < k; i++) {
                CloseOperationState state = elements[i];
                Action action = state.getProceedAction();
                if (action instanceof ClosingViewAction) {
                    ClosingViewAction clAction = (ClosingViewAction)action;
                    closingDataObject = clAction.getSeqDataObject();

                    // For a modified file, the editor support's canClose() decides, and a refusal
                    // cancels the whole close. On agreement, the selection listener is removed, a
                    // forced reparse runs if the file is still modified, and the sequence viewer
                    // windows are closed.
                    if (closingDataObject.isModified()) {
                        // Cancel closing (viewer) element
                        SequenceEditorSupport seqEditorSupport =
                                (SequenceEditorSupport)closingDataObject.getLookup().lookup(SequenceEditorSupport.class);
                        boolean canClose = seqEditorSupport.canClose();
                        if (canClose) {
                            // removing listeners
                            ((SequenceDataObject)closingDataObject).removeSourceSelectionListener();

                            // parsing
                            if (closingDataObject.isModified()) {
                                // Checked again because canClose may already have saved or
                                // discarded the changes; only a still-modified file is reparsed.
                                SeqParser parser = (SeqParser)closingDataObject.getLookup().lookup(SeqParser.class);
                                if (parser != null) {
                                    parser.parse(1, true, true);
                                }
                            }

                            // closing editor/viewer components (TopComponents)
                            ViewerCenter.closeSequenceViewer(closingDataObject);

                            return true;
                        }
                        return false;
                    } else { // For unmodified forms:
                        // removing listeners
                        ((SequenceDataObject)closingDataObject).removeSourceSelectionListener();

                        // closing editor/viewer components (TopComponents)
                        ViewerCenter.closeSequenceViewer(closingDataObject);

                        return true;
                    }
                }
            }
            // Reached only when no state carries a ClosingViewAction; with assertions disabled,
            // closing proceeds.
            assert false;
            return true;
        }
    }  
    
    /**
     * Editor environment for sequence data objects
     */
    static final class SeqEnv extends DataEditorSupport.Env {

        /** Generated serial version UID. */
        private static final long serialVersionUID = 200506291139000L;

        /** Constructor.
         * @param obj the data object */
        public SeqEnv(MultiDataObject obj) {
            super(obj);
        }

        /** Getter for file object.
         */
        protected FileObject getFile() {
            // The primary file of the data object is the file this editor reads and writes.
            return getDataObject().getPrimaryFile();
        }

        /** Takes the lock of the primary file */
        protected FileLock takeLock() throws IOException {
            // The lock is taken on the primary entry of the multi-file data object.
            return ((MultiDataObject) getDataObject()).getPrimaryEntry().takeLock();
        }

        public CloneableOpenSupport findCloneableOpenSupport() {
            // The environment keeps no reference to the support; it finds the live
            // SequenceEditorSupport through the data object's lookup on each call.
            return (SequenceEditorSupport) getDataObject().getLookup().lookup(SequenceEditorSupport.class);
        }
    }

    /**
     * Save cookie asking for confirmation when saving corrupted sequences
     */
    final class SaveDocumentCookie implements SaveCookie {
        private SequenceEditorSupport owner;
        private SaveDocumentCookie() {
            this.owner = SequenceEditorSupport.this;
        }

        public final void save() throws IOException {
            // Looks for any corrupted AtomicModifiable rich sequence. If one exists, the user must
            // confirm before saving, and No leaves the document modified with this cookie in
            // place. Otherwise the document is saved at once.
            final SequenceDataObject seqObject = (SequenceDataObject) owner.getDataObject();
            Sequence[] seqs = seqObject.getSequences();
            boolean isCorrupted = false;
            for (int i=0; i<seqs.length; i++) {
                if (seqs[i] instanceof RichSequence) {
                    if (seqs[i] instanceof AtomicModifiable) {
                        AtomicModifiable am = (AtomicModifiable)seqs[i];
                        if (am.isCorrupted()) {
                            isCorrupted = true;
                            break;
                        }
                    }
                }
            }            
            if (isCorrupted) {
                String message = NbBundle.getMessage(SequenceEditorSupport.class,
                                                     "MES_confirmsave");
                String title = NbBundle.getMessage(SequenceEditorSupport.class,
                                                     "MES_confirmsavetitle");
                NotifyDescriptor confirm =
                        new NotifyDescriptor.Confirmation(message,
                                title,
                                NotifyDescriptor.YES_NO_OPTION);
                if (NotifyDescriptor.YES_OPTION.equals(DialogDisplayer.getDefault().notify(confirm))) {
                    owner.saveDocument();
                    // After saveDocument writes the text, the environment's modified mark is
                    // cleared as well.
                    owner.env.unmarkModified();
                }
            }
            else {
                owner.saveDocument();
                owner.env.unmarkModified();
            }
        }
    }


    /**
     * Common Editor for all supported sequence formats
     */
    public static class SequenceEditorComponent extends CloneableEditor implements ChangeListener, MultiViewElement {

        static final long serialVersionUID = 200703061021000L;

        /**
         * Guards initialize(), which every constructor except the serialization one and
         * readExternal call; only the first call builds the lookups.
         */
        private boolean isInitialized;

        /**
         * Editor support of the edited document
         */
        SequenceEditorSupport support;

        /**
         * Lookup providing the sequences of the edited document
         */
        private Lookup SeqProviderLookup;

        /**
         * Replaceable lookup for selecting in Explorer
         */
        private SwitchableLookup seqLookup;

        /**
         * Multiview callback
         */
        private transient MultiViewElementCallback callback;

        /**
         * Toolbar of the multiview element
         */
        private transient JComponent toolbar;

        /**
         * Weak reference to current selected explorer node element
         */
        private WeakReference<Element> currentContent;

        /**
         * Lookup of this component
         */
        transient ComponentLookup lookupTC;

        /** support for file copy pasting and drag&drop. */
        private transient TransferHandler delegatingHandler;

        /**
         * For serialization only
         */
        public SequenceEditorComponent() {
            // for serialization
        }

        /**
         * Constructor for on fly opening dataobjects
         */
        public SequenceEditorComponent(CloneableEditorSupport supp) {
            super(supp);
            // initialize needs the support that super has just stored, so it runs after the super
            // call.
            initialize();
        }

        /**
         * Constructor used by the MultiViewFactory.
         *
         * @param lookup Lookup passed by MultiViewFactory to TopComponent
         */
        public SequenceEditorComponent(Lookup lookup) {
            // The multiview framework's lookup supplies the support registered as
            // DataEditorSupport, and initialize casts it to SequenceEditorSupport.
            super((CloneableEditorSupport) lookup.lookup(DataEditorSupport.class));
            initialize();
        }

        public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
            // After the superclass has read its state and reconnected the support, initialize
            // builds the lookups.
            super.readExternal(in);
            initialize();
        }

        private void initialize() {
            if (isInitialized) {
                return;
            }

            isInitialized = true;
            support = (SequenceEditorSupport) cloneableEditorSupport();            
            // The sequence provider reads from this component; getLookup adds it to the lookup on
            // request instead of putting it into the associated lookup.
            SeqProviderLookup = Lookups.singleton(new ComponentLevelSequenceProvider(this));

            // The element part starts as the data object plus its node's lookup. LookupUpdater
            // later swaps it for a child node's lookup, or for an empty one, as the caret moves.
            seqLookup = new SwitchableLookup(new Lookup[]{
                        // Data object
                        Lookups.fixed(new Object[]{support.getDataObject()}),
                        // Node delegate
                        support.getDataObject().getNodeDelegate().getLookup()
                    });
            
            // The component lookup combines the action map with the switchable element lookup and
            // is associated once per component.
            lookupTC = new ComponentLookup(getActionMap());
            lookupTC.setElementLookup(seqLookup);
            associateLookup(lookupTC);
        }

        /**
         * Returns the lookup of the editor combined with the sequence provider lookup.
         *
         * @return combined lookup
         */
        public Lookup getLookup() {
            // A new ProxyLookup is built on each call. The SeqProvider reads the sequence under
            // the caret when queried, not when the lookup was made.
            Lookup l = super.getLookup();
            return new ProxyLookup(new Lookup[]{l, SeqProviderLookup});
        }

        public void requestVisible() {
            // Inside a multiview, the request goes through the callback so the enclosing multiview
            // window is shown or activated. Without a callback, the TopComponent handles the
            // request itself.
            if (callback != null) {
                callback.requestVisible();
            } else {
                super.requestVisible();
            }
        }

        public void requestActive() {
            if (callback != null) {
                callback.requestActive();
            } else {
                super.requestActive();
            }
        }

        public void componentOpened() {
            super.componentOpened();

            // ensures the editor pane is created
            getEditorPane();

            // Adding parsing listener
            support.attachParsingListener();
        }

        public void componentClosed() {
            super.componentClosed();
        }

        public void componentActivated() {
            super.componentActivated();

            // Focus on editor
            JEditorPane open = getEditorPane();
            if (open != null) {
                open.requestFocusInWindow();
            }
        }

        public void componentDeactivated() {
            // Every deactivation locks editing in the shared EditorLockingStateAction, so the user
            // has to unlock it again after switching away.
            super.componentDeactivated();

            // Turning readonly in cache, for saving to cache
            support.setEditableAsUser(false);
        }

        public void componentShowing() {
            super.componentShowing();
            
            // add caret move listener   
            JEditorPane editorPane = getEditorPane();
            if (editorPane != null) {
                editorPane.getCaret().addChangeListener (this);
                if (delegatingHandler == null) {
                    TransferHandler dragCopyHandler = editorPane.getTransferHandler();
                    delegatingHandler = new DelegatingTransferHandler(dragCopyHandler);
                    editorPane.setTransferHandler(delegatingHandler);
                }
            } else {
                SequenceEditorSupport.logger.info("Error: no pane in editor sequence component");
            }

            // parse the document unless it has already been parsed on request
            if ( !(support.hasParsed() && support.parseRequested) ) {
                support.parseDocument(1, false);
            }

            // Refreshing display names
            support.refreshDisplayNames();

            // Puts the element at the caret into the lookup right away instead of waiting for the
            // first caret move.
            scheduleLookupUpdate();
        }

        /**
         * Removes the caret listener
         */
        public void componentHidden() {
            super.componentHidden();
            
            JEditorPane editorPane = getEditorPane();
            if (editorPane != null) {
                editorPane.getCaret ().removeChangeListener (this);
            }                
        }
        
        /**
         * Caret has moved
         */
        public void stateChanged(ChangeEvent e) {
            // Each caret move schedules one deferred lookup update.
            scheduleLookupUpdate();
        }
        
        private void scheduleLookupUpdate() {
            // Captures the caret mark, the selection anchor that equals the dot when nothing is
            // selected, as a document Position. A Position moves with later edits, so the deferred
            // update reads an offset that includes any inserts or removals made in between. A
            // BadLocationException is only logged.
            JEditorPane editorPane = getEditorPane();
            try {
                if (editorPane != null) {
                    BaseDocument document = (BaseDocument)editorPane.getDocument();
                    Position position = document.createPosition(editorPane.getCaret().getMark());
                    SwingUtilities.invokeLater(new LookupUpdater(position));
                }
            }
            catch (BadLocationException e) {
                logger.log(Level.WARNING, e.getMessage(), e);
            }
        }
      
        
        /**
         * Updates the lookup to the element at the caret position
         */
        final class LookupUpdater implements Runnable {
            
            private Position position;
            
            LookupUpdater(Position position) {
                this.position = position;
            }
            
            /**
             * Has three outcomes. With no element at the caret, or no node children, it restores
             * the general data object and node lookup. With an element that matches a child node,
             * it uses that node's lookup. With an element that matches no node, it empties the
             * lookup. In each case the previously current element is unmarked and currentContent
             * follows.
             */
            public final void run() {                        
                DataObject dobj = support.getDataObject();

                if (!dobj.isValid()) {
                    return;
                }

                logger.fine("Sequence files: Updating lookup");
                // The offset is read from the live Position now, not when the update was
                // scheduled.
                Element element = findElementAt(position.getOffset());

                Node node = dobj.getNodeDelegate();
                Children ch = node.getChildren();

                if (element == null || ch == null) {
                    if (currentContent != null) {
                        Element oldElement = (Element) currentContent.get();
                        if (oldElement != null) {
                            oldElement.markCurrent(false);
                        }
                    }
                    currentContent = null;

                    seqLookup.replaceLookups(new Lookup[]{
                                Lookups.fixed(new Object[]{support.getDataObject()}),
                                support.getDataObject().getNodeDelegate().getLookup()
                            });
                    logger.fine("Sequence files: Updating with general lookup");
                    return;
                }

                Node[] nodes = ch.getNodes();
                boolean found = false;                

                for (int i = 0; i < nodes.length; i++) {
                    Element e = (Element) nodes[i].getLookup().lookup(Element.class);
                    // Matches by identity: the node's lookup must hold the very Element instance
                    // that the parser environment returned.
                    if (e == element) {
                        if (currentContent != null) {
                            // The lookup is replaced only when the element changed, so caret moves
                            // within one element fire no lookup change.
                            if (e != (Element) currentContent.get()) {
                                seqLookup.replaceLookups(new Lookup[]{
                                            nodes[i].getLookup()
                                        });
                                logger.fine("Sequence files: Updating with node");
                            }
                        } else {
                            seqLookup.replaceLookups(new Lookup[]{
                                        nodes[i].getLookup()
                                    });
                            logger.log(Level.FINE, "Sequence files: Updating with node: {0}", nodes[i].toString());
                        }
                        found = true;

                        if (currentContent != null) {
                            Element oldElement = (Element) currentContent.get();
                            if (oldElement != null) {
                                oldElement.markCurrent(false);
                            }
                        }

                        // The old element is unmarked before the new one is marked, so when both
                        // are the same element it ends up marked.
                        element.markCurrent(true);
                        currentContent = new WeakReference<Element>(element);
                        break;
                    }
                }

                if (!found) {
                    if (currentContent != null) {
                        Element oldElement = (Element) currentContent.get();
                        if (oldElement != null) {
                            oldElement.markCurrent(false);
                        }
                    }
                    currentContent = null;
                    
                    // An element without a matching child node leaves the lookup empty.
                    seqLookup.replaceLookups(new Lookup[0]);
                    logger.fine("Sequence files: Updating with empty lookup");
                }
            }            
        };

        /**
         * @return true if user selection matches any sequence element,  i.e. source
         * element or parser element residing within the sequence ranges
         */
        public boolean isElementSelected() {
            // get begin and end offsets of user selection
            JEditorPane pane = getEditorPane();
            // For a range selection, the parser environment decides whether begin..end is an
            // element range, and without an environment nothing counts. For a plain caret, any
            // non-source element at the offset counts.
            int begin = pane.getSelectionStart();
            int end = pane.getSelectionEnd();

            if (begin != end) { // user has selected a block of text
                SequenceParserEnv env = getSequenceParserEnv();  
                if (env != null) {
                    return env.isElementRange(begin, end);
                }
                return false;
            }

            Element element = findElementAt(begin);
            if (element != null) {
                return true;
            }

            return false;
        }

        /**
         * @return sequence selected by user
         */
        public Sequence getSelectedSequence() {
            // Uses the start of the selection and returns the first sequence from that element's
            // SeqProvider cookie; null when nothing matching is selected.
            JEditorPane pane = getEditorPane();
            if (isElementSelected()) {
                int begin = pane.getSelectionStart();
                Element element = findElementAt(begin);

                if (element != null) {
                    SeqProvider seqProvider =
                            (SeqProvider) element.getCookie(SeqProvider.class);
                    return seqProvider.getSequences()[0];
                }

                return null;
            }
            return null;
        }

        private SequenceParserEnv getSequenceParserEnv() {
            // retrieve SrcElement source from the parser
            SequenceEditorSupport supp = support;
            // A null source implementation means no parse has produced a source yet. An invalid
            // data object, or a lookup without SrcCookie.Env, also yields null. The environment
            // found is cast to SequenceParserEnv.
            SrcElement.Impl srcElement = (SrcElement.Impl) supp.getParser().getSourceImpl();
            if (srcElement == null) { // the parsing process hasn't started yet
                return null;
            }
            if (!support.getDataObject().isValid()) {
                return null;
            }
            SequenceParserEnv env = (SequenceParserEnv)support.getDataObject().getLookup().lookup(SrcCookie.Env.class);
            if (env == null) {
                return null;
            }

            return env;
        }

        private Element findElementAt(int offset) {

            SrcCookie.Env cookie = getSequenceParserEnv();
            if (cookie == null) {
                return null;
            }

            Element element = cookie.findElement(offset);
            // A SrcElement found at the offset counts as no element, so callers see only the
            // elements below it.
            if (element instanceof SrcElement) {
                return null;
            }
            return element;
        }

        public JComponent getVisualRepresentation() {
            return this;
        }

        public JComponent getToolbarRepresentation() {
            // Built at most once. It comes from the document when the document offers a custom
            // toolbar, and is an empty panel when no pane exists yet. When a pane exists but
            // offers no custom toolbar, toolbar stays null and the next call tries again.
            if (toolbar == null) {
                JEditorPane pane = getEditorPane();

                if (pane != null) {
                    Document d = pane.getDocument();
                    if (d instanceof NbDocument.CustomToolbar) {
                        toolbar = ((NbDocument.CustomToolbar) d).createToolbar(pane);
                    }
                } else {
                    toolbar = new JPanel(); // ensure this is non-null
                }
            }

            return toolbar;
        }

        public void setMultiViewCallback(MultiViewElementCallback callback) {
            // The callback is used by requestVisible, requestActive and canCloseElement.
            this.callback = callback;
        }
        
        /**
         * @return always true
         */
        protected boolean closeLast() {
            return true;
        }

        /**
         * Inherit from description in the superclass.
         */
        public CloseOperationState canCloseElement() {
            // No support means no document to protect, so closing is allowed.
            if (support == null) {
                return CloseOperationState.STATE_OK; // the viewer has not been created yet
            }

            TopComponent tc = callback.getTopComponent();

            Enumeration components = ((CloneableTopComponent)tc).getReference().getComponents();
            // Counts the clones of this editor. While more than one remains, closing is OK. The
            // last one returns an unsafe state carrying a ClosingViewAction, which hands the
            // decision to CloseHandler. For example, with two cloned windows, closing one gives
            // STATE_OK and closing the other gives the unsafe state.
            int size = Collections.list(components).size();
            if (size > 1) { // Document not closed
                return CloseOperationState.STATE_OK;
            }

            SequenceDataObject dataObject = support.dataObject;
            return MultiViewFactory.createUnsafeCloseState("", new ClosingViewAction(dataObject), null);
        }

        /**
         * Transfer handler that refuses imports while editing is locked
         */
        class DelegatingTransferHandler extends TransferHandler {
            /**
             * Wraps the pane's original handler and forwards every operation, except that imports
             * (paste and drop) are refused while the shared editing lock is on.
             */
            TransferHandler delegator;
            
            public DelegatingTransferHandler(TransferHandler delegator) {
                this.delegator = delegator;
            }
            
            public void exportAsDrag(JComponent comp, InputEvent e, int action){
                delegator.exportAsDrag(comp, e, action);
            }
            
            protected Transferable createTransferable(JComponent c){
                try {
                    // createTransferable and exportDone are protected in TransferHandler, so they
                    // are called reflectively on the wrapped handler. getDeclaredMethod finds them
                    // only when the handler's own class declares them. Any reflection failure
                    // yields null here, or does nothing in exportDone.
                    Method method = delegator.getClass().getDeclaredMethod("createTransferable", new Class[] { JComponent.class });
                    method.setAccessible(true);
                    return (Transferable)method.invoke(delegator, new Object[] { c });
                }
                catch (NoSuchMethodException e) {
                }
                catch (IllegalAccessException e) {
                }
                catch (InvocationTargetException e) {
                }            
                return null;
            }

            public void exportToClipboard(JComponent comp, Clipboard clip, int action){
                delegator.exportToClipboard(comp, clip, action);
            }
            
            protected void exportDone(JComponent source, Transferable data, int action){
                try {
                    Method method = delegator.getClass().getDeclaredMethod("exportDone", new Class[] { JComponent.class, Transferable.class, int.class });
                    method.setAccessible(true);
                    method.invoke(delegator, new Object[] { source, data, new Integer(action) });
                }
                catch (NoSuchMethodException e) {
                }
                catch (IllegalAccessException e) {
                }
                catch (InvocationTargetException e) {
                }            
            }

            public boolean importData(JComponent comp, Transferable t) {
                return delegator.importData(comp, t);
            }

            public boolean canImport(JComponent comp, DataFlavor [] transferFlavors) {
                EditorLockingStateAction action = 
                        (EditorLockingStateAction)SystemAction.get(EditorLockingStateAction.class);            
                // Reads the same shared lock flag that setEditableAsUser writes.
                boolean isEditable = action.getBooleanState();
                if (isEditable) {
                    return delegator.canImport(comp, transferFlavors);
                }
                else {
                    return false;
                }
            }

            public int getSourceActions(JComponent comp) {
                return delegator.getSourceActions(comp);
            }

            public Icon getVisualRepresentation(Transferable t) {
                return delegator.getVisualRepresentation(t);
            }        
        }
    }

    /**
     * Editor component for EMBL files
     */
    public static class EMBLEditorComponent extends SequenceEditorComponent {

        /**
         * Adds no behaviour; every constructor delegates to SequenceEditorComponent.
         */
        public EMBLEditorComponent() {
            // for serialization
        }

        public EMBLEditorComponent(CloneableEditorSupport supp) {
            super(supp);

        }

        /**
         * Resolves the support from the lookup and passes it to the support-taking constructor,
         * which runs initialize.
         */
        public EMBLEditorComponent(Lookup lookup) {
            super((CloneableEditorSupport) lookup.lookup(DataEditorSupport.class));
        }
    }

    /**
     * Editor component for GenBank files
     */
    public static class GenbankEditorComponent extends SequenceEditorComponent {

        /**
         * Adds no behaviour; every constructor delegates to SequenceEditorComponent.
         */
        public GenbankEditorComponent() {
            // for serialization
        }

        public GenbankEditorComponent(CloneableEditorSupport supp) {
            super(supp);

        }

        /**
         * Resolves the support from the lookup and passes it to the support-taking constructor,
         * which runs initialize.
         */
        public GenbankEditorComponent(Lookup lookup) {
            super((CloneableEditorSupport) lookup.lookup(DataEditorSupport.class));
        }
    }

    /**
     * Editor component for GenPept files
     */
    public static class GenPeptEditorComponent extends SequenceEditorComponent {

        /**
         * Adds no behaviour; every constructor delegates to SequenceEditorComponent.
         */
        public GenPeptEditorComponent() {
            // for serialization
        }

        public GenPeptEditorComponent(CloneableEditorSupport supp) {
            super(supp);

        }

        public GenPeptEditorComponent(Lookup lookup) {
            super((CloneableEditorSupport) lookup.lookup(DataEditorSupport.class));
        }
    }

    /**
     * Editor component for INSD XML files
     */
    public static class INSDEditorComponent extends SequenceEditorComponent {

        /**
         * Adds no behaviour; every constructor delegates to SequenceEditorComponent.
         */
        public INSDEditorComponent() {
            // for serialization
        }

        public INSDEditorComponent(CloneableEditorSupport supp) {
            super(supp);

        }

        public INSDEditorComponent(Lookup lookup) {
            super((CloneableEditorSupport) lookup.lookup(DataEditorSupport.class));
        }
    }

    /**
     * Editor component for UniProt files
     */
    public static class UniprotEditorComponent extends SequenceEditorComponent {

        /**
         * Adds no behaviour; every constructor delegates to SequenceEditorComponent.
         */
        public UniprotEditorComponent() {
            // for serialization
        }

        public UniprotEditorComponent(CloneableEditorSupport supp) {
            super(supp);

        }

        public UniprotEditorComponent(Lookup lookup) {
            super((CloneableEditorSupport) lookup.lookup(DataEditorSupport.class));
        }
    }

    /**
     * Modifiable sequence document
     */
    public static class SequenceDocument extends NbEditorDocument {
        /**
         * Ties the document to its support so that insertString can find the editor components
         * showing it.
         */
        private SequenceEditorSupport support;

        public SequenceDocument(SequenceEditorSupport support, String mime) {
            super(mime);
            this.support = support;
        }

        public void insertString(final int offset, String str, AttributeSet a) throws BadLocationException {
            super.insertString(offset, str, a);
            // Inserts made on the event thread leave the caret alone. For inserts from other
            // threads, the caret of every text component inside a SequenceEditorComponent of the
            // same support is later moved to the insert point, one character before it when the
            // offset is above 0. For example, an insert at offset 10 puts the dot at 9, and one at
            // 0 keeps it at 0.
            if (!EventQueue.isDispatchThread()) {
                SwingUtilities.invokeLater(new Runnable() {
                    private int insertOffset = offset;
                    private SequenceDocument owner = SequenceDocument.this;

                    public final void run() {
                        // setting dot to inserted text (first location)
                        List<? extends JTextComponent> componentList = EditorRegistry.componentList();
                        SequenceEditorComponent sec = null;
                        for (Iterator<? extends JTextComponent> iter = componentList.iterator(); iter.hasNext();) {
                            JTextComponent jtc = (JTextComponent) iter.next();
                            Container p = jtc;
                            // Walks up the parents of each registered text component to find its
                            // enclosing editor component. The break ends only this parent walk, so
                            // every matching text component gets its caret moved.
                            while ((p = p.getParent()) != null) {
                                if (p instanceof SequenceEditorComponent) {
                                    sec = (SequenceEditorComponent) p;
                                    if (sec.support == owner.support) {
                                        jtc.getCaret().setDot(insertOffset > 0 ? insertOffset - 1 : insertOffset);
                                        break;
                                    }
                                }
                            }
                        }
                    }
                });
            }
        }
    }
}
