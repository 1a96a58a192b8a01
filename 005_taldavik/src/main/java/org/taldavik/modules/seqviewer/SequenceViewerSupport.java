package org.taldavik.modules.seqviewer;

import java.awt.EventQueue;
import java.awt.Rectangle;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.beans.VetoableChangeListener;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JEditorPane;
import javax.swing.SwingUtilities;
import javax.swing.text.BadLocationException;
import javax.swing.text.Caret;
import javax.swing.text.Document;
import javax.swing.text.EditorKit;
import javax.swing.text.Element;
import javax.swing.text.Position;
import javax.swing.text.StyledDocument;

import org.mellavio.modules.biocore.sequences.RichIdentifier;
import org.mellavio.modules.biocore.sequences.SeqType;
import org.mellavio.modules.seqformat.source.SrcElement;
import org.biojava.utils.ChangeEvent;
import org.biojava.utils.ChangeListener;
import org.biojava.utils.ChangeVetoException;
import org.taldavik.ibe.seqcore.sequences.Locatable;
import org.taldavik.ibe.seqviewer.UndoRedoCookie;
import org.taldavik.ibe.seqviewer.ViewerCookie;
import org.taldavik.modules.seqformat.source.RichSeqElement;
import org.taldavik.modules.seqviewer.lines.ViewLine;
import org.netbeans.core.api.multiview.MultiViewHandler;
import org.netbeans.core.api.multiview.MultiViews;
import org.netbeans.editor.EditorUI;
import org.netbeans.editor.GlyphGutter;
import org.netbeans.editor.Utilities;
import org.netbeans.modules.editor.NbEditorKit;
import org.openide.awt.UndoRedo;
import org.openide.cookies.EditorCookie;
import org.openide.filesystems.FileUtil;
import org.openide.loaders.DataObject;
import org.openide.text.CloneableEditor;
import org.openide.text.CloneableEditorSupport;
import org.openide.text.DataEditorSupport;
import org.openide.text.Line;
import org.openide.text.NbDocument;
import org.openide.text.PositionRef;
import org.openide.util.NbBundle;
import org.openide.util.Task;
import org.openide.util.TaskListener;
import org.openide.util.WeakListeners;
import org.openide.util.lookup.AbstractLookup;
import org.openide.util.lookup.InstanceContent;
import org.openide.windows.CloneableOpenSupport;
import org.openide.windows.CloneableTopComponent;
import org.openide.windows.TopComponent;
import org.openide.windows.WindowManager;

public class SequenceViewerSupport extends CloneableEditorSupport implements ViewerCookie, EditorCookie.Observable {

    private final static Logger logger = Logger.getLogger(SequenceViewerSupport.class.getName());
    
    public static String SEQUENCE_VIEW = "sequence_view";

    public static final String SeqViewerMimetype = "text/biology-seq-viewer";
    
    /** Reference to element with loaded sequence data. I.e. child of DataObject. */
    private RichSeqElement sequence;

    /** Listener to location changes in the loaded sequence. On a change the
     * names of the components are updated.
     */
    private SequenceChangeListener sequenceListener;
    
    /** Lock for active and loadState */
    private final Object lock = new Object();

    /** Loading state */
    private LoadRequest loadState;

    private transient ComponentRef componentRef = new ComponentRef();
    
    /** Whether selection changes load sequences into the viewer. */
    private boolean active = false;
    
    /** Constructs new support class for opening sequence in viewer.
     * 
     * @param env 
     */
    public SequenceViewerSupport(ViewerEnv env) {
        super(env, new DOEnvLookup(env.dob));
        
        // set the initial load state to reflect it is not (yet) loading
        loadState = new LoadRequest(null, Task.EMPTY);
        sequenceListener = new SequenceChangeListener();
        makeActive();
    }

    /** Enables loading of selected sequences.
     */
    public void makeActive() {
        synchronized (lock) {
            active = true;
        }
    }

    public void makeInactive() {
        synchronized (lock) {
            active = false;
        }
    }
    
    @Override
    protected CloneableEditor createCloneableEditor() {
        // Opening goes through multiview components. Reaching this fails when assertions are
        // enabled, but otherwise still returns a component.
        assert false : "Use Multiview constructor instead";
        return new SequenceViewerComponent(this);
    }

    /** Only internal method used to get sequence loaded. I.e. RichSeqElement. Must
     * not be used outside this package.
     * 
     * @return the loaded element or null
     */
    protected RichSeqElement getElement() {
        return sequence;
    }

    /** The data are loaded synchronously in prepareDocument()
     * @return false
     */
    @Override
    protected boolean asynchronousOpen() {
        // Opening is synchronous; the sequence data are put into the document by loadSequence, not
        // by the open.
        return false;
    }

    /** Obtain the Undo/Redo that is associated with the document being edited.
     * It is looked up from the DataObject.
     *
     * @return the Undo/Redo for this document or UndoRedo.NONE
     */
    final UndoRedo getViewerUndoRedo() {
        DataObject dataObject = ((ViewerEnv) env).getDataObject();
        
        // when DataObject is available and have Undo/Redo support
        UndoRedoCookie urc;
        // Without an UndoRedoCookie in the DataObject's lookup, UndoRedo.NONE is returned, never
        // null.
        if ((urc = (UndoRedoCookie) dataObject.getLookup().lookup(UndoRedoCookie.class)) != null) {
            return urc.UndoRedo();
        }

        return UndoRedo.NONE;
    }

    /* Editor support of SequenceViewerSupport */

    /** Places the caret of the first opened SequenceViewerComponent at the given
     * column of the line containing the given position and scrolls to it.
     * 
     * @param position Position to be displayed
     * @param column Column within the line
     */
    public void openActivePaneAt(final PositionRef position, final int column) {
        // Caret and scroll calls must run on the event dispatch thread. From any other thread the
        // work is queued.
        if (EventQueue.isDispatchThread()) {
            scrollToPosition(position, column);
        } else {
            EventQueue.invokeLater(new Runnable() {
                public final void run() {
                    scrollToPosition(position, column);
                }
            });
        }
    }

    /** Scroll to given position.
     * 
     * @param position
     * @param column 
     */
    // used in openActivePaneAt
    private void scrollToPosition(final PositionRef position, final int column) {
        // Only the first viewer is scrolled. If no viewer is open, the request is silently
        // dropped.
        SequenceViewerComponent[] viewers = SequenceViewerComponent.viewers(this, true);
        if (viewers == null || viewers.length == 0) {
            return;
        }
        final SequenceViewerComponent viewer = viewers[0];
        
        
        // === Scroller ===
         final class Opener implements Runnable {

            private SequenceViewerSupport support;
            private SequenceViewerComponent component;
            private PositionRef position;
            private int column;
            private boolean rendered;

            Opener(SequenceViewerSupport support, SequenceViewerComponent component, PositionRef position, int column) {
                this.support = support;
                this.component = component;
                this.position = position;
                this.column = column;
                this.rendered = false;
            }

            public final void run() {
                JEditorPane pane = component.getEditorPane();
                if (pane == null) {
                    return;
                }
                
                StyledDocument doc = support.getDocument();
                if (doc == null) {
                    return;
                }

                // first pass: re-run run() under the document's render lock
                if (!rendered) {
                    // run() is entered twice. The first call only sets the flag and hands this
                    // same object to doc.render, which calls run() again under the document's read
                    // lock. The second call does the caret and scroll work, so the line elements
                    // cannot change while the offsets are being computed.
                    rendered = true; // mark first pass
                    doc.render(this);
                    return;
                }

                // === scroll to position here ===
                Caret c = pane.getCaret();
                if (c == null) {
                    return;
                }

                Element line;
                Element root = NbDocument.findLineRootElement(doc);
                int elIndex = root.getElementIndex(position.getOffset());
                line = root.getElement(elIndex);

                // The column is clamped at 0 and then counted from the line start. If the line's
                // end offset is passed, the caret goes to the last position before the end, so it
                // never lands on the next line. For example, a line spanning 100..110 with column
                // 25 gives 125, which becomes max(100, 109) = 109.
                int offset = line.getStartOffset() + Math.max(0, column);
                if (offset > line.getEndOffset()) { // too small line length
                    offset = Math.max(line.getStartOffset(), line.getEndOffset()-1);
                }
                c.setDot(offset);
                try {
                    Rectangle r = pane.modelToView(offset);
                    if (r == null) // invisible model position
                        return;
                    // The visible rectangle is made five caret-heights tall, so a few lines after
                    // the target are scrolled into view too.
                    r.height *= 5; // make some following lines visible as well
                    pane.scrollRectToVisible(r);
                } catch (BadLocationException ex) {
                    logger.log(Level.INFO, "Can't scroll to text: pos.getOffset=" + position.getOffset()
                            + ", column=" + column + ", offset=" + offset + ", doc.getLength=" + doc.getLength(), ex);
                }
            }
        }
        // === END of Scroller

        // 1st pass
        Opener opener = new Opener(this, viewer, position, column);
        opener.run();
    }

    /** Requests loading of the given element into the viewer.
     *
     * @param element
     * @return the loading task
     */
    public Task loadSequence(final RichSeqElement element) {
        synchronized (lock) {
            final RichSeqElement newSequence = element;
            
            logger.log(Level.FINE, "Loading request for sequence element: {0}", (element == null ? "null" : (element.getIdentifier())));

            // check status
            Task loadTask = loadState.getTask();
            // The element is held only weakly by LoadRequest. Once it has been collected, this
            // returns null and the request counts as "nothing loading".
            RichSeqElement loadSeq = loadState.getElement();
            // load again if current is not loading anything
            // and if have something to load
            if (loadSeq == null) {
                // A null request is ignored only when nothing is recorded. If an element is
                // recorded, a null request goes on and clears the viewer.
                if (newSequence == null) { // nothing to load
                    return loadTask;
                }
            } // requesting to reload the same sequence
            else if (loadSeq == newSequence) {
                // The match is by identity, not equals(). Asking again for the same element object
                // returns the pending or finished task instead of loading twice.
                return loadTask; // it is pointless to reload the same
            }

            // replace the currently loaded sequence
            // with newly requested sequence
            final Task loadTask2 = loadTask;
            final SequenceViewerSupport support = this;

            // Runnable processed inside renderViewer after prepareDocument
            Runnable runnable = new Runnable() {
                public final void run() {
                    if (support.sequence != null) {
                        // The listener is taken off the old sequence before the wait, so location
                        // changes from a sequence being replaced no longer schedule name updates.
                        support.sequence.getSequence().removeChangeListener(support.sequenceListener, Locatable.LOCATION);
                    }

                    // wait until the previous load request is finished
                    loadTask2.waitFinished();

                    // remember the new element
                    support.sequence = newSequence;
                    // attaches listener to sequence about changes of sequence location
                    if (support.sequence != null) {
                        support.sequence.getSequence().addChangeListener(support.sequenceListener, Locatable.LOCATION);
                    }
                    // sequence changed - name of tabs needs update
                    support.scheduleNameUpdate();

                    if (support.sequence != null) {
                        // unmark all elements of the source and mark the loaded one as current
                        SrcElement se = support.sequence.getSource();
                        if (se != null) {
                            org.mellavio.modules.seqformat.source.Element[] allse = se.getAllElements();
                            for (org.mellavio.modules.seqformat.source.Element e : allse) {
                                e.markCurrent(false);
                            }

                            support.sequence.markCurrent(true);
                        }
                    }

                    // the document must be prepared before it is loaded
                    Task preparedTask = support.prepareDocument();
                    preparedTask.waitFinished();

                    // load the new sequence into the document
                    ViewerDocument doc = (ViewerDocument) support.getDocument();
                    // A null sequence is passed through, so clearing the viewer goes through the
                    // same document path as loading.
                    doc.loadSequence(support.sequence == null ? null : support.sequence.getSequence());

                    // update the glyph gutters in the opened viewers
                    support.updateGlyphGutters();
                }
            };

            // getDocument returns null until the document is prepared, so the wait has to come
            // before the cast and the renderViewer call.
            Task prepareTask = support.prepareDocument();
            // Waits for prepare otherwise getDocument() fails
            prepareTask.waitFinished();

            // loading task - all sequence/document work done inside the runnable 
            ViewerDocument doc = (ViewerDocument) support.getDocument();
            Task loadTask3;
            loadTask3 = doc.renderViewer(runnable);
            // remember the pending request
            loadState = new LoadRequest(element, loadTask3);
            
            // scroll to the beginning of the sequence once loaded
            loadTask3.addTaskListener(new ScrollOnRenderListener(element));
            
            return loadTask3;
        }
    }
 
    /** Schedules update of the sequence's name asynchronuously.
     * @see #updateComponentNames()
     */
    final void scheduleNameUpdate() {
        if (EventQueue.isDispatchThread()) {
            updateComponentNames();
        } else {
            EventQueue.invokeLater(new Runnable() {
                public final void run() {
                    updateComponentNames();
                }
            });
        }
    }

    /** Updates names and tooltips of the opened components. Runs in AWT.
     */
    private void updateComponentNames() {
        // non-empty components - must have at least one for updating names
        if (componentRef.isEmpty() || !env.isValid()) { // we are closed
            return;
        }

        String name = messageName();
        String htmlName = "<html>" + name + "</html>"; // NOI18N

        // tooltip
        String ttsuf;
        RichSeqElement el = getElement();
        if (el == null) {
            ttsuf = "";
        } else {
            // The identifier is cast to RichIdentifier; a different identifier type fails here
            // with ClassCastException.
            ttsuf = ((RichIdentifier) el.getIdentifier()).getDisplayName();
        }
        if (el != null) {
            // The tooltip gets a DNA, RNA or unknown prefix only when an element is loaded. With
            // no element it stays empty.
            if (SeqType.isDNA(el.getSequence())) {
                ttsuf = NbBundle.getMessage(SequenceViewerSupport.class, "LBL_ttDNA") + " " + ttsuf; // NOI18N
            } else if (SeqType.isRNA(el.getSequence())) {
                ttsuf = NbBundle.getMessage(SequenceViewerSupport.class, "LBL_ttRNA") + " " + ttsuf; // NOI18N
            } else {
                ttsuf = NbBundle.getMessage(SequenceViewerSupport.class, "LBL_ttunknown") + " " + ttsuf; // NOI18N
            }
        }
        final String fttsufx = ttsuf;

        for (Enumeration<CloneableTopComponent> en = componentRef.getComponents(); en.hasMoreElements();) {
            CloneableTopComponent tc = en.nextElement();
            // operates only on components outside a multiview or with the viewer tab selected
            MultiViewHandler mvh = MultiViews.findMultiViewHandler(tc);
            // Names are changed only on components outside a multiview, or on those whose selected
            // perspective is the viewer tab. Other tabs keep their own names.
            boolean matching =
                    mvh == null || "VIEWER_TAB".equals(mvh.getSelectedPerspective().preferredID());
            if (matching) {
                logger.fine("sequence view name");
                tc.setDisplayName(name);
                tc.setHtmlDisplayName(htmlName);
                tc.setToolTipText(fttsufx); //NOI18N
            }
        }
        
        
        Document doc = getDocument();
        if (doc != null) {
            doc.putProperty(Document.TitleProperty, name);
        }
    }

    @Override
    protected boolean canClose() {
        return true;
    }

    @Override
    protected String messageSave() {
        return NbBundle.getMessage(DataObject.class, "MSG_SaveFile",
                ((ViewerEnv)env).getDataObject().getPrimaryFile().getNameExt());
    }

    @Override
    /** Provides name of opened Viewer component and asst. tab. */
    protected String messageName() {
        ViewerEnv e = (ViewerEnv) env;
        final DataObject dataObj = e.getDataObject();
        // An invalid DataObject gives an empty name.
        if (!dataObj.isValid()) {
            return "";  // NOI18N
        }
        
        String dispName = ((ViewerEnv)env).getDisplayName();
        String seqName = getElement() == null ? "" : ((RichIdentifier) getElement().getIdentifier()).getDisplayName();
        // The sequence name is appended only when it is non-empty. For example, file "foo" with
        // sequence "seq1" gives "foo - seq1" before modified/read-only annotation.
        if (seqName != null && seqName.length() > 0) {
            dispName += " - " + seqName; // NOI18N
        }

        if (!dataObj.isValid()) {
            return ""; // NOI18N
        }
        return DataEditorSupport.annotateName(
                dispName, false, isModified(), !dataObj.getPrimaryFile().canWrite());
    }

    @Override
    /**
     * Provides tooltip for opened Viewer component and asst. tab.
     */    
    protected String messageToolTip() {
        if (getElement() == null) {
            return ""; // NOI18N
        }
        return "Sequence " + ((RichIdentifier) getElement().getIdentifier()).getDisplayName(); // NOI18N
    }

    @Override
    /** Provides body text of Opening window.
     */
    protected String messageOpening() {
        String seqName = getElement() == null ? "" : ((RichIdentifier) getElement().getIdentifier()).getDisplayName(); // NOI18N
        // Returns null when no sequence, or no sequence name, is available.
        if (seqName == null || seqName.length() == 0) {
            return null;
        }
        return NbBundle.getMessage(SequenceViewerSupport.class, "CTL_ObjectOpen", seqName);
    }

    @Override
    /** Provides body text of Opened window.
     */
    protected String messageOpened() {
        return null;
    }

    @Override
    /** Returns text describing that the given line is about to be opened.
     * Delegates to the default implementation.
     *
     * @param line the line that is on our concern
     * @return text describing we are about to show this line
     */
    protected String messageLine(Line line) {
        return super.messageLine(line);
    }

    @Override
    protected void notifyClosed() {
        // close the document only together with the last SequenceViewerComponent
        SequenceViewerComponent[] panels = SequenceViewerComponent.viewers(this, false);
        // The array may still contain the viewer that is closing, so the document is closed only
        // when at most one viewer is left. Zero viewers also closes it.
        boolean canCloseDoc = panels.length <= 1;
        if (canCloseDoc) {
            super.notifyClosed();
        }
    }

    /** Handle closing from the child TopComponent
     */
    public void closeViewer() {
        synchronized (lock) {
            // Made inactive first, so selection events fired during the close no longer start
            // loads.
            makeInactive();

            ViewerDocument doc = (ViewerDocument) getDocument();

            if (doc != null) {
                // must remove attached listeners
                doc.cleanDocument();
                doc.removePreferenceListener();
            }

            notifyClosed();
            
            // reset the load state
            loadState = new LoadRequest(null, Task.EMPTY);
        }
    }

    /** Registers a component that shows this support. */
    final void addMultiViewComponent(CloneableTopComponent ctc) {
        // ComponentRef.lock is static, so registration in every support instance goes through one
        // shared lock.
        synchronized (ComponentRef.lock) {
            componentRef.components.add(ctc);
        }
    }

    /** Unregisters a component that showed this support. */
    final void removeMultiViewComponent(CloneableTopComponent ctc) {
        synchronized (ComponentRef.lock) {
            if (componentRef.components.contains(ctc)) {
                componentRef.components.remove(ctc);
            }
        }
    }

    /** Set of components that show this support. */
    public static class ComponentRef {

        /** Lock for accessing the components. */
        static final private Object lock = new Object();

        /** The components that refers to this support. 
         * Could be accessed from any thread so it must be protected for parallel access.
         */
        private final transient Set<CloneableTopComponent> components = new HashSet<CloneableTopComponent>(2);

        /** Returns the components of a copy of the set. */
        public Enumeration<CloneableTopComponent> getComponents() {
            synchronized (lock) {
                // A copy is returned, so callers can iterate while other threads register or
                // unregister components.
                return Collections.enumeration(new HashSet<CloneableTopComponent>(components));
            }
        }

        public boolean isEmpty() {
            synchronized (lock) {
                return components.isEmpty();
            }
        }

        /** Returns the activated component if it is one of ours,
         * otherwise any of the components.
         */
        public CloneableTopComponent getArbitraryComponent() {
            TopComponent activated = WindowManager.getDefault().getRegistry().getActivated();
            synchronized (lock) {
                if (components.contains(activated)) {
                    return (CloneableTopComponent) activated;
                }
                // With an empty set, iterator().next() throws NoSuchElementException, so callers
                // need at least one registered component.
                return components.iterator().next();
            }
        }
    }


    /** Creates the viewer document and sets its properties.*/
    protected StyledDocument createStyledDocument(EditorKit kit) {
        NbEditorKit nbk = (NbEditorKit) kit;
        // A ViewerDocument is always created here, and loadSequence and closeViewer depend on that
        // when they cast getDocument().
        StyledDocument doc = new ViewerDocument(nbk.getContentType());
        doc.putProperty("mimeType", nbk.getContentType()); //NOI18N
     
        
        DataObject dataObject = ((ViewerEnv) env).getDataObject();
        String title =  FileUtil.getFileDisplayName(dataObject.getPrimaryFile());

        doc.putProperty(Document.TitleProperty, title);
        doc.putProperty("stream", dataObject); // NOI18N
        // The support is stored only through a WeakReference, so this document property does not
        // keep the support reachable.
        doc.putProperty("viewersupportref", new WeakReference<SequenceViewerSupport>(this)); // NOI18N
        
        return doc;
    }
    
    @Override
    protected void loadFromStreamToKit(StyledDocument doc, InputStream stream, EditorKit kit) throws IOException, BadLocationException {
    }

    final ViewerEnv getEnv() {
        return (ViewerEnv) env;
    }

    /** Called when the document's lines have been updated. */
    final void linesUpdated() {
        updateGlyphGutters();
    }

    /** Called when a viewer component is shown; its tab name is refreshed. */
    final void notifyShowing() {
        scheduleNameUpdate();
    }

    /** Note: To be run at end of loadSequence().
     * 
     */
    final void updateGlyphGutters() {
        // The gutters are updated later on AWT, after the document has been filled, so glyphs
        // match the new lines.
        final Runnable runnable = new Runnable() {
            public final void run() {
                SequenceViewerComponent[] panels = SequenceViewerComponent.viewers(SequenceViewerSupport.this, false);
                for (int i = 0; i < panels.length; i++) {
                    final JEditorPane ep = panels[i].getEditorPane();
                    if (ep != null) {
                        // update the Glyph gutter
                        EditorUI eui = Utilities.getEditorUI(ep);
                        if (eui != null) {
                            GlyphGutter gg = eui.getGlyphGutter();
                            if (gg != null) {
                                gg.update();
                            }
                        }
                    }
                }
            }
        };

        // run later in AWT
        SwingUtilities.invokeLater(runnable);
    }

    /* CES lifecycle section */

    /** Returns the editor panes of the opened components.
     * Must be called within AWT.
     * 
     * @return array of panes or null
     */
    @Override
    public JEditorPane[] getOpenedPanes() {
        // Returns null rather than an empty array when no registered component has an editor pane
        // yet.
        assert SwingUtilities.isEventDispatchThread() : "SequenceViewerSupport.getOpenedPanes() must be called from AWT thread only"; // NOI18N
        LinkedList<JEditorPane> pool = new LinkedList<JEditorPane>();

        // Obtain all ComponentRef keys for iteration and acquire panes
        for (Enumeration<CloneableTopComponent> en = componentRef.getComponents(); en.hasMoreElements();) {
            CloneableTopComponent ctc = en.nextElement();
            Pane pane = null;
            // acquire editor pane
            if (ctc instanceof Pane) {
                pane = (Pane) ctc;
            }
            if (pane == null) {
                // Every registered component must be a Pane; any other type stops the iteration
                // with an exception.
                throw new IllegalStateException("Pane not found."); // NOI18N
            }
            // add JEditorPane
            JEditorPane ep = pane.getEditorPane();
            if (ep != null) { // the pane may have no JEditorPane yet
                pool.add(ep);
            }
        } // for over componentRef entries

        // return array from pool
        if (pool.isEmpty()) {
            return null;
        }
        return pool.toArray(new JEditorPane[pool.size()]);
    }

    /** Listener on location changes in RichSeqElement's sequence. On change the
     * names of the components are updated.
     */
    final class SequenceChangeListener implements ChangeListener {

        private SequenceViewerSupport support = SequenceViewerSupport.this;

        private SequenceChangeListener() {
        }

        /**
         * Never vetoes; only completed location changes trigger a name update.
         */
        public final void preChange(ChangeEvent ce) throws ChangeVetoException {
        }

        public final void postChange(ChangeEvent ce) {
            support.scheduleNameUpdate();
        }
    }


    /** Environment for support. It works with SequenceDataObject
     */
    public static class ViewerEnv implements PropertyChangeListener, CloneableEditorSupport.Env {

        private static final long serialVersionUID = 201207081044000L;
        private final static Logger logger = Logger.getLogger(ViewerEnv.class.getName());
        /** SrcDataObj */
        DataObject dob;

        public ViewerEnv(DataObject dob) {
            this.dob = dob;
            // A weak listener is registered, so the DataObject's listener list does not keep this
            // env reachable.
            this.dob.addPropertyChangeListener(WeakListeners.propertyChange(this, dob));
        }

        protected final DataObject getDataObject() {
            return dob;
        }

        public String getDisplayName() {
            return this.dob.getName();
        }

        private synchronized void loadSequenceFromSelection(RichSeqElement element) {
            // loads currently selected sequence from source view (or any another view which fires the event)
            SequenceViewerSupport supp = ((SequenceViewerSupport) findCloneableOpenSupport());
            // Selection events load a sequence only while the support exists and is active.
            if (supp != null && supp.active) {
                supp.loadSequence(element);
            }
        }

        // CES interface
        /** Returns input stream.
        @exception IOException if an I/O error occures
         */
        public InputStream inputStream() throws IOException {
            return null;
        }

        /** Returns output stream.
        @exception IOException if an I/O error occures
         */
        public OutputStream outputStream() throws IOException {
            throw new UnsupportedOperationException("Not supported yet.");  // NOI18N
        }

        /** Returns the current time.
         *
         * @return time of last modification
         */
        public Date getTime() {
            // Always the current time, not a file timestamp.
            return new Date();
        }

        /** In time when this env was created we already knew the mime type
         * that should be used.
         */
        public String getMimeType() {
            return  SequenceViewerSupport.SeqViewerMimetype;
        }

        /**
         * Listener registration is a no-op; this env never fires property or veto events to the
         * editor support.
         */
        public void addPropertyChangeListener(PropertyChangeListener l) {
        }

        public void removePropertyChangeListener(PropertyChangeListener l) {
        }

        public void addVetoableChangeListener(VetoableChangeListener l) {
        }

        public void removeVetoableChangeListener(VetoableChangeListener l) {
        }
        // / CES

        public boolean isValid() {
            return dob.isValid();
        }

        public boolean isModified() {
            return dob.isModified();
        }

        public void markModified() throws IOException {
        }

        public void unmarkModified() {
        }

        public CloneableOpenSupport findCloneableOpenSupport() {
            DataObject dob = getDataObject();
            return (SequenceViewerSupport) dob.getLookup().lookup(ViewerCookie.class);
        }

        public void propertyChange(PropertyChangeEvent evt) {
            // a newly selected element is loaded into the viewer
            if ("selected".equals(evt.getPropertyName())) {
                // The new value may be null, and a null selection clears the viewer when something
                // is loaded.
                RichSeqElement element = (RichSeqElement)evt.getNewValue();
                loadSequenceFromSelection(element);
                return;
            }

            // Both a modified flag change and a rename alter the annotated name, so both schedule
            // an update.
            if ("modified".equals(evt.getPropertyName()) || "name".equals(evt.getPropertyName())) {
                SequenceViewerSupport supp = ((SequenceViewerSupport) findCloneableOpenSupport());
                if (supp != null) {
                    supp.scheduleNameUpdate();
                }
            }
        }
    } // Env class


    /** After loading scrolls to the beginning of the displayed sequence.
     */
    final class ScrollOnRenderListener implements Runnable, TaskListener {

        private SequenceViewerSupport support = SequenceViewerSupport.this;
        private boolean rendered = false;
        private RichSeqElement element;

        public ScrollOnRenderListener(RichSeqElement element) {
            this.element = element;
        }

        public final void taskFinished(Task task) {
            // run in AWT
            SwingUtilities.invokeLater(this);
            // mark the request as finished
            synchronized (support.lock) {
                task.removeTaskListener(this);
                if (support.loadState.getTask() == task) {
                    support.loadState = new LoadRequest(element, Task.EMPTY);
                }
            }
        }

        public final void run() {
            StyledDocument document = support.getDocument();
            if (document == null) {
                return;
            }

            // first pass: re-run under the document's render lock
            if (!rendered) {
                rendered = true; // mark first pass
                document.render(this);
                return;
            }

            // === scroll to position here ===
            ViewerDocument doc = (ViewerDocument) document;
            ViewLine root = doc.getViewLineRootElement();
            int offset = 0;
            if (root.getElementCount() > 0) {
                ViewLine line = (ViewLine) root.getElement(0);
                // A document with no view lines, or a first line where position 0 is not found
                // (-1), scrolls to offset 0.
                int elIndex = LineUtilities.findPositionIndex(line, 0);
                if (elIndex != -1) {
                    offset = ((ViewLine) line.getElement(elIndex)).getStartOffset();
                }
            }

            support.openActivePaneAt(createPositionRef(offset, Position.Bias.Forward), 0);
        }
    } // class ScrollOnRenderListener

    class LoadRequest {

        /**
         * The element is held weakly, so a recorded request does not keep a sequence element
         * reachable.
         */
        private final WeakReference<RichSeqElement> element;
        private final Task task;

        public LoadRequest(RichSeqElement element, Task task) {
            this.task = task;
            this.element = new WeakReference<RichSeqElement>(element);
        }

        public final RichSeqElement getElement() {
            return element.get();
        }

        public final Task getTask() {
            return task;
        }
    }

    static class DOEnvLookup extends AbstractLookup implements PropertyChangeListener {

	private static final long serialVersionUID = 333L;
	private DataObject dobj;
        private InstanceContent ic;

        public DOEnvLookup(DataObject obj) {
            this(obj, new InstanceContent());
        }

        private DOEnvLookup(DataObject obj, InstanceContent ic) {
            super(ic);
            this.ic = ic;
            this.dobj = obj;
            obj.addPropertyChangeListener(WeakListeners.propertyChange(this, obj));
            updateContents();
        }

        private void updateContents() {
            ic.set(Arrays.asList(new Object[]{
                        dobj,
                        dobj.getPrimaryFile()
                    }), null);
        }

        public void propertyChange(PropertyChangeEvent evt) {
            String prop = evt.getPropertyName();
            // A null property name is taken as "anything may have changed". ic.set then replaces
            // the whole content with the DataObject and its current primary file.
            if (prop == null || prop.equals(DataObject.PROP_PRIMARY_FILE)) {
                updateContents();
            }
        }
    }

}
