/*
 * Keeps a text document in sync with one RichSequence by cutting the sequence into fixed-width
 * text lines, each held in a tree of ViewLine containers under a SequenceLineRoot, and rebuilding
 * that text whenever the sequence is edited. Text changes are refused unless unlockText has raised
 * the modify depth, so only the document's own rebuild code can write. Work that touches the lines
 * is posted to one shared RequestProcessor as RenderTask or EditorTask, which lock the sequence,
 * suspend parser document changes and run their body inside an atomic document lock. A single
 * SequenceChangeHandler listens to the sequence and turns its edit, modify, selection and color
 * events into line rebuilds, caret and selection moves, and DocumentSequenceChangeEvents for
 * registered listeners.
 */
package org.taldavik.modules.seqviewer;

import java.awt.Toolkit;
import java.io.IOException;
import java.io.Reader;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.prefs.PreferenceChangeListener;

import javax.swing.JEditorPane;
import javax.swing.SwingUtilities;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.Caret;
import javax.swing.text.Document;
import javax.swing.text.JTextComponent;

import org.mellavio.modules.biocore.sequences.FeatureUtil;
import org.mellavio.modules.seqformat.ParserEnv;
import org.mellavio.modules.seqformat.source.SrcCookie;
import org.mellavio.modules.seqformat.source.SrcException;
import org.biojava.bio.symbol.Alphabet;
import org.biojava.bio.symbol.Edit;
import org.biojava.bio.symbol.SymbolList;
import org.biojava.utils.ChangeEvent;
import org.biojava.utils.ChangeListener;
import org.biojava.utils.ChangeType;
import org.biojava.utils.ChangeVetoException;
import org.biojavax.bio.seq.RichFeature;
import org.biojavax.bio.seq.RichLocation;
import org.biojavax.bio.seq.RichSequence;
import org.taldavik.ibe.seqcore.sequences.AtomicModifiable;
import org.taldavik.ibe.seqcore.sequences.Colorable;
import org.taldavik.ibe.seqcore.sequences.WriteLockable;
import org.taldavik.ibe.seqviewer.ViewerCookie;
import org.taldavik.modules.seqcore.sequences.SequenceSelector;
import org.taldavik.modules.seqcore.sequences.features.FeatureSelector;
import org.taldavik.modules.seqformat.source.SeqEditSupport;
import org.taldavik.modules.seqviewer.features.ExtraFeatureLineSwitch;
import org.taldavik.modules.seqviewer.features.FeatureLineSwitch;
import org.taldavik.modules.seqviewer.highlighting.MotifHighlighting;
import org.taldavik.modules.seqviewer.lines.BasicViewLine;
import org.taldavik.modules.seqviewer.lines.LineManager;
import org.taldavik.modules.seqviewer.lines.SequenceLine;
import org.taldavik.modules.seqviewer.lines.SequenceLineRoot;
import org.taldavik.modules.seqviewer.lines.SpaceLine;
import org.taldavik.modules.seqviewer.lines.ViewLine;
import org.taldavik.modules.seqviewer.options.ViewerSettings;
import org.netbeans.modules.editor.NbEditorDocument;
import org.openide.DialogDisplayer;
import org.openide.NotifyDescriptor;
import org.openide.awt.StatusDisplayer;
import org.openide.nodes.Node;
import org.openide.text.NbDocument;
import org.openide.util.NbBundle;
import org.openide.util.RequestProcessor;
import org.openide.util.Task;
import org.openide.util.UserQuestionException;

/**
 * Document for the sequence viewer
 */
public class ViewerDocument extends NbEditorDocument implements WriteLockable {
    private static final Logger LOG = Logger.getLogger(
            ViewerDocument.class.getName());

    /** Current sequence */
    RichSequence docSeq;

    /**
     * Top of the line tree; cleanDocument invalidates it and replaces it with a fresh root, so
     * callers should not hold on to an old one.
     */
    private SequenceLineRoot root;

    /**
     * Maps a thread to the document it is currently inserting into, removing from or rendering, so
     * code called from inside those operations can find the document with getEditedDocument; the
     * map is synchronized because several threads render at once.
     */
    private static Map<Thread,ViewerDocument> activeDocuments
            = Collections.synchronizedMap(new HashMap<Thread,ViewerDocument>(5));

    /**
     * Characters per text line including the trailing newline, that is the configured line width
     * plus one; set each time showSequence runs.
     */
    private int docwidth;

    /**
     * Nesting count of unlockText calls not yet matched by lockText; text may be changed only
     * while it is above zero.
     */
    private int modifyDepth;

    private SequenceChangeHandler sequenceChangeHandler;

    private PreferenceChangeListener settingsListener;

    /**
     * Tracks whether settingsListener is registered with ViewerSettings, so attach and remove can
     * each be called repeatedly without double registration or double removal.
     */
    private boolean settingsListenerAttached;

    /**
     * Held while a sequence is installed and while a RenderTask or EditorTask looks up the
     * sequence and takes its lock, so a task never sees a sequence half way through being swapped.
     */
    private final Object seqLock = new Object();

    /**
     * Flag flipped by switchRepresentation; the document itself only stores and reports it.
     */
    private boolean fullrepresentation = false;

    // cache of recently found leaf lines
    private int MAXCACHE = 3;
    /**
     * Number of usable cache slots; stays 0 until the first getCachedLeafLine call sets it to
     * MAXCACHE and fills the slots, so resetCache does nothing before that.
     */
    private int mCache = 0;
    /**
     * One weak reference per level (0 to 2) to the leaf line found last at that level, so the
     * cache never keeps a discarded line alive.
     */
    private WeakReference<ViewLine>[] cacheArray = new WeakReference[MAXCACHE];


    /**
     * The root and change handler exist before any sequence is loaded, and the preference listener
     * is attached at once so settings changes reach the document from the start.
     */
    public ViewerDocument(String mimeType) {
        super(mimeType);
        root = new SequenceLineRoot(this);

        sequenceChangeHandler = new SequenceChangeHandler();

        attachPreferenceListener();
    }

    /**
     * Replaces any document already bound to this thread; the entry stays until
     * unbindFromCurrentThread removes it.
     */
    private static void bindToCurrentThread(ViewerDocument document) {
        activeDocuments.put(Thread.currentThread(), document);
    }

    private static void unbindFromCurrentThread() {
        activeDocuments.remove(Thread.currentThread());
    }

    /** Get current viewer document */
    public static ViewerDocument getEditedDocument() {
        // Returns null when the calling thread is not inside insertString, remove or render of
        // some ViewerDocument.
        return activeDocuments.get(Thread.currentThread());
    }

    /**
     * Clears settingsListener as well as the flag, so a later attachPreferenceListener creates a
     * new listener instead of reusing the old one.
     */
    public synchronized void removePreferenceListener() {
        if (settingsListenerAttached) {
            ViewerSettings settings = ViewerSettings.getDefault();
            settings.removePreferenceChangeListener(settingsListener);
            settingsListenerAttached = false;
            settingsListener = null;
        }
    }

    /**
     * Synchronized with removePreferenceListener so the flag and the registration change together;
     * a second call while attached returns at once.
     */
    public synchronized void attachPreferenceListener() {
        if (settingsListenerAttached) {
            return;
        }

        settingsListenerAttached = true;

        if (settingsListener == null) {
            settingsListener = new ViewerDocumentPreferenceListener(this);
        }

        ViewerSettings settings = ViewerSettings.getDefault();
        settings.addPreferenceChangeListener(settingsListener);
    }

    public boolean isFullRepresentation() {
        return fullrepresentation;
    }

    /**
     * The flag is flipped on the calling thread, but the containers are rebuilt on the render
     * processor, where LineManager can read the new value.
     */
    public void switchRepresentation() {
        fullrepresentation = !fullrepresentation;

        // renderViewer runs this either on the render processor or inline on the thread of a
        // running EditorTask, which is itself a render processor thread, so the thread check below
        // holds either way.
        renderViewer(new Runnable() {
            @Override
            public final void run() {
                synchronized (containerLock) {
                    if (!renderProcessor.isRequestProcessorThread()) {
                        throw new RuntimeException("Line update must be run in a ViewerRenderer; please fix");
                    }
                    LineManager manager = LineManager.getInstance();
                    manager.updateContainers(ViewerDocument.this);
                    notifyLineUpdate(false);
                    if (docSeq instanceof AtomicModifiable) {
                        AtomicModifiable mod = (AtomicModifiable) docSeq;
                        SequenceViewerSupport support = (SequenceViewerSupport) mod.getCookie(ViewerCookie.class);
                        if (support != null) {
                            support.linesUpdated();
                        }
                    }
                }

                // The color refresh runs after leaving containerLock; the cast assumes every
                // installed sequence is Colorable, as installSequence also does.
                if (docSeq != null) {
                    Colorable colable = (Colorable) docSeq;
                    colable.refreshColor(Colorable.SEQUENCE);
                }
            }
        });
    }

    /** Load new sequence */
    void loadSequence(final RichSequence newSequence) {

        // A null request always goes through and clears the view, while asking again for the
        // sequence already shown is skipped to avoid a full rebuild.
        renderViewer(new Runnable() {

            @Override
            public final void run() {
                RichSequence docseq = getSequence();

                if (newSequence != null && newSequence == docseq) {
                    return;
                }

                showSequence(newSequence);
            }
        });
    }

    /** Rebuild the view of the current sequence */
    void updateWidth() {
        final ViewerDocument document = this;
        // Showing the same sequence again is how a new line width takes effect: showSequence reads
        // the width from ViewerSettings, cuts the text anew and reinstalls the listeners.
        document.renderViewer(new Runnable() {

            @Override
            public final void run() {
                RichSequence sequence = document.getSequence();
                if (sequence != null) {
                    // showSequence clears the line update flag through installSequence, so
                    // renderLines is called here to rebuild the containers once more from the new
                    // lines.
                    document.showSequence(sequence);
                    document.renderLines(); // the gutters follow the new lines
                }
            }
        });
    }

    /** Updates the line containers, e.g. the spacer lines after a settings change */
    void renderLines() {
        // Unlike the render task bodies, this does not check the calling thread, so callers must
        // themselves run on the render processor or hold the right locks.
        synchronized (containerLock) {
            LineManager.getInstance().updateContainers(this);
            notifyLineUpdate(false);
            if (docSeq instanceof AtomicModifiable) {
                SequenceViewerSupport support = (SequenceViewerSupport) ((AtomicModifiable) docSeq).getCookie(ViewerCookie.class);
                if (support != null) {
                    support.linesUpdated();
                }
            }
        }
    }

    /** Build the lines and text for a sequence and install it */
    private void showSequence(RichSequence newSequence) {
        // Runs on the render processor; the whole rebuild happens inside one unlockText/lockText
        // pair so the cleaning removal and the new insertion both pass canModifyText.
        try {
            unlockText();

            LOG.log(Level.FINE, "Loading: {0} sequence",
                    (newSequence == null) ? "null" : newSequence.getName());

            RichSequence sequence = newSequence;

            // Sequences that are not AtomicModifiable fail the assertion when assertions are on
            // and are shown as no sequence when they are off.
            if (sequence != null) {
                assert sequence instanceof AtomicModifiable :
                    "Cannot view sequence that are not modifiable atomically";
                if (!(sequence instanceof AtomicModifiable)) {
                    sequence = null;
                }
            }

            Alphabet alpha;
            // A sequence with no alphabet or the empty alphabet is also shown as nothing; the
            // assignment inside the condition only runs when the sequence is not null.
            if (sequence != null && ((alpha = sequence.getAlphabet()) == null || alpha == Alphabet.EMPTY_ALPHABET)) {
                sequence = null;
            }

            // Adjust the line width to the current settings
            cleanDocument();
            // cleanDocument runs first so the old lines, text and listeners are gone before the
            // width is read; for a line width of 60 the document width becomes 61.
            docwidth = ViewerSettings.getDefault().getLineWidth() + 1;

            if (sequence != null) {
                 int docWidth = getDocWidth();

                // add view to document
                int textLineWidth = docWidth - 1;
                int pos = 0;
                // Ceiling division: with 60 symbols per line, 130 symbols give (130 + 59) / 60 = 3
                // lines, and lastLine is 130 - 60 * 2 = 10 symbols; a length of 0 gives no lines
                // and nothing is inserted.
                int textLineCount =
                        (sequence.length() + textLineWidth - 1) / textLineWidth;
                int lastLine = sequence.length() - (textLineWidth * (textLineCount - 1));
                ArrayList<ViewLine> requestlist = new ArrayList<ViewLine>();
                for (int i = 0; i < textLineCount; i++) {
                    int length;
                    if (i == textLineCount - 1) {
                        length = lastLine;
                    } else {
                        length = textLineWidth;
                    }

                    SequenceLine linecont = new SequenceLine(root, 0, length);
                    // Each container gets minus its line index as its position, the same value the
                    // edit handler gives containers it rebuilds.
                    linecont.setPosition(-i);

                    SpaceLine spaceline = new SpaceLine(linecont, pos);
                    linecont.insertLine(spaceline, false);
                    // The next line starts after this one's symbols and its newline, so with width
                    // 60 the space lines start at offsets 0, 61 and 122.
                    pos += length + 1;

                    root.insertLine(linecont, false);
                }

                // fill in document
                collectLeaves(requestlist, root);
                // Every leaf's view text is joined with newlines into one string so the document
                // receives a single insertion instead of one per line.
                StringBuilder sb = new StringBuilder(requestlist.size() * docWidth);
                for (ViewLine line: requestlist) {
                    BasicViewLine basicline = (BasicViewLine) line;

                    sb.append(basicline.getViewText());
                    sb.append('\n');
                }

                assert root.getElementCount() == textLineCount;

                // The newline after the last line is dropped, so the text ends on the last symbol
                // and its length matches the offsets given to the space lines.
                if (sb.length() > 0) {
                    // get rid of newline character
                    sb.deleteCharAt(sb.length() - 1);

                    // now add text to document
                    insertString(0, sb.toString(), null);
                }

                // now initialize the lines
                for (ViewLine line : requestlist) {
                    // Lines are initialized only after their text is in the document, since until
                    // then their offsets point at nothing.
                    BasicViewLine basicline = (BasicViewLine) line;
                    basicline.initialize();
                }
            }

            // installSequence is reached even when nothing was shown, and then installs null so
            // the document is left empty with no listeners.
            installSequence(sequence);
        } catch (BadLocationException e) {
            // This should never happen
            LOG.log(Level.INFO, "", e);
        } finally {
            // Runs on the failure path too, so a BadLocationException never leaves the document
            // unlocked or the modify depth raised.
            lockText();
        }
    }

    public ViewLine getViewLineRootElement() {
        return root;
    }

    public int getDocWidth() {
        return docwidth;
    }

    /**
     * Must be paired with an earlier unlockText on the same thread; it lowers the depth and then
     * releases the external write lock taken there, in a finally block so the release happens even
     * if the check throws.
     */
    public final void lockText() {
        modifyDepth--;
        try {
           if (modifyDepth == 0) {
               assert LineUtilities.catchAssert(true);
           }
        } finally {
           extWriteUnlock();
        }
    }

    /**
     * The write lock is taken before the depth is raised, so any thread that sees a positive depth
     * is the one holding the lock.
     */
    public final void unlockText() {
        extWriteLock();
        modifyDepth++;
    }

    /**
     * Returns true only between unlockText and its matching lockText; insertString, remove and
     * read do nothing while it is false.
     */
    public boolean canModifyText() {
        if (modifyDepth > 0)
            return true;
        else
            return false;
    }

    /**
     * Depth-first walk that appends leaves in tree order, which is the order their text appears in
     * the document.
     */
    private void collectLeaves(List<ViewLine> requestlist, ViewLine cont) {
        if (cont.isLeaf()) {
            requestlist.add(cont);
        } else {
            int count = cont.getElementCount();
            for(int i = 0; i < count; i++) {
                collectLeaves(requestlist, (ViewLine) cont.getElement(i));
            }
        }
    }

    /**
     * Runs inside showSequence while text is unlocked, under seqLock so render and edit tasks
     * cannot pick up the sequence while it is half installed.
     */
    private void installSequence(RichSequence sequence) {
        synchronized (seqLock) {
            this.docSeq = sequence;

            // An empty sequence is treated like none: no listeners are attached and the event and
            // color refresh below are skipped.
            if (sequence == null || sequence.length() == 0) {
                docSeq = null;
            }

            // The handler is registered once per change type; cleanDocument removes the same six
            // registrations and the write lockable, in the same way, before the next sequence is
            // installed.
            if (docSeq != null) {
                // install change handlers
                docSeq.addChangeListener(sequenceChangeHandler,
                        AtomicModifiable.MODIFIED);
                docSeq.addChangeListener(sequenceChangeHandler,
                        SymbolList.EDIT);
                docSeq.addChangeListener(sequenceChangeHandler,
                        FeatureSelector.SELECTION);
                docSeq.addChangeListener(sequenceChangeHandler,
                        SequenceSelector.SELECTION);

                ((AtomicModifiable) docSeq).addWriteLockable(this);
                docSeq.addChangeListener(sequenceChangeHandler,
                    Colorable.SEQUENCE);
                docSeq.addChangeListener(sequenceChangeHandler,
                    Colorable.FEATURE);
            }

            // inform the line manager that new line container are needed
            LineManager manager = LineManager.getInstance();
            // Layers are initialized before the containers are built, and the update flag is then
            // cleared because the containers were just rebuilt.
            manager.initLayers(this);
            manager.updateContainers(this);
            notifyLineUpdate(false);

            if (docSeq != null) {
                // The null cause tells listeners that the sequence was replaced, while color
                // changes later carry the original change event.
                DocumentSequenceChangeEvent changeEvent =
                        new DocumentSequenceChangeEvent(docSeq, null);
                fireSequenceChange(changeEvent);

                // Repaint the colors
                postrenderViewer(new Runnable() {

                    // The sequence is captured when the task is created, so the color refresh
                    // targets this sequence even if docSeq changes before the posted task runs.
                    private RichSequence seqHold = docSeq;

                    @Override
                    public final void run() {
                        Colorable colorable = (Colorable) seqHold;
                        colorable.refreshColor(Colorable.SEQUENCE);
                        colorable.refreshColor(Colorable.FEATURE);
                    }
                }
                );
            }
        }
    }

    public RichSequence getSequence() {
        return docSeq;
    }

    void cleanDocument() {
        try {
            unlockText();

            // Mirrors the registrations made in installSequence; it must run before docSeq is
            // cleared, or the listeners would stay attached to the old sequence.
            if (docSeq != null) {
                docSeq.removeChangeListener(sequenceChangeHandler,
                        AtomicModifiable.MODIFIED);
                docSeq.removeChangeListener(sequenceChangeHandler,
                        SymbolList.EDIT);
                docSeq.removeChangeListener(sequenceChangeHandler,
                        FeatureSelector.SELECTION);
                docSeq.removeChangeListener(sequenceChangeHandler,
                        SequenceSelector.SELECTION);

                ((AtomicModifiable) docSeq).removeWriteLockable(this);
                docSeq.removeChangeListener(sequenceChangeHandler,
                    Colorable.SEQUENCE);
                docSeq.removeChangeListener(sequenceChangeHandler,
                    Colorable.FEATURE);
            }

            // Called even when docSeq is null, as on the first load.
            ExtraFeatureLineSwitch.invalidatePipers(docSeq);
            FeatureLineSwitch.invalidatePipers(docSeq);

            docSeq = null;

            // remove lines from document, but not permanent lines
            root.invalidate();
            // The old root is invalidated and replaced rather than emptied, so lines still
            // referenced elsewhere report themselves invalid.
            root = new SequenceLineRoot(this);

            // inform the line manager that container are no longer needed
            LineManager manager = LineManager.getInstance();
            manager.invalidateContainers(this);

            // Removing text only works because unlockText raised the modify depth at the start of
            // this method.
            if (getLength() != 0) {
                remove(0, getLength());
            }
        } catch (BadLocationException e) {
            // This should never happen
            LOG.log(Level.INFO, "", e);
        } finally {
            lockText();
        }
    }

    /** Insert String into document */
    @Override
    public void insertString(int offset, String str, AttributeSet a)
            throws BadLocationException {

        // need to check if internal writelock
        if (canModifyText()) {
            // The write lock and thread binding are released in reverse order in the finally
            // block; calls made while text is locked return without inserting or throwing.
            try {
                extWriteLock();
                bindToCurrentThread(this);
                super.insertString(offset, str, a);
            } finally {
                unbindFromCurrentThread();
                extWriteUnlock();
            }
        }
    }

    /** Render document */
    @Override
    public void render(Runnable r) {
        // The read lock is taken before binding so that code in the runnable can call
        // getEditedDocument while the text cannot change under it.
        super.readLock();
        bindToCurrentThread(this);
        try {
            super.render(r);
        } finally {
            unbindFromCurrentThread();
            super.readUnlock();
        }
    }

    public void replace(int offset, int length, String text, AttributeSet a) throws BadLocationException {
    }

    /** Remove range from document */
    @Override
    public void remove(int offset, int length) throws BadLocationException {
        // need to check if internal writelock
        if (canModifyText() ){
            try {
                extWriteLock();
                bindToCurrentThread(this);
                super.remove(offset, length);
            } finally {
                unbindFromCurrentThread();
                extWriteUnlock();
            }
        }
    }

    /** Read text from stream and insert into document */
    @Override
    public void read(Reader in, int offset) throws IOException,
            BadLocationException {
        if (canModifyText() ){
            super.read(in, offset);
        }
    }

    /**
     * Treats every container before the last as exactly one document width long; with width 61 an
     * offset of 130 before the last container gives index 2.
     */
    public int offsetToLeafIndex(int offset) {
        if (root.getElementCount() == 0) {
            return 0;
        }

        ViewLine lastline = (ViewLine) root.getElement(root.getElementCount() - 1);
        int laststartoffset = lastline.getStartOffset();

        if (offset < laststartoffset) {
            // offset is smaller that last line, so it can be found from the docWidth:
            // line containers
            return offset / getDocWidth();
        } else {
            // In the last container the leaf count is taken from the length of its first child, so
            // the offset past the container start is divided by that length and added to the count
            // of whole widths.
            ViewLine sequenceline = (ViewLine) lastline.getElement(0);
            int seqlen = sequenceline.getEndOffset() - sequenceline.getStartOffset();
            // line containers + sequence lines
            return offset / getDocWidth() + (offset - laststartoffset) / seqlen;
        }
    }

    // container cache

    private void resetCache() {
        // Only slots up to mCache are cleared, so before the first lookup this is a no-op.
        for(int i = 0; i < mCache; i++) {
            cacheArray[i] = new WeakReference<ViewLine>(null);
        }
    }

    /**
     * Levels must be 0, 1 or 2; a hit requires the cached line to be valid and to satisfy start <=
     * offset < end.
     */
    public ViewLine getCachedLeafLine(int level, int offset) {
        assert LineUtilities.catchAssert(offset >= 0 && offset <= getLength());
        assert level < MAXCACHE;

        // Slots are filled lazily on the first lookup, because the array is created with null
        // entries.
        if (mCache == 0) {
            mCache = MAXCACHE;
            resetCache();
        }

        // The slot for the requested level is tried first and emptied when its line no longer
        // covers the offset.
        ViewLine cont = cacheArray[level].get();
        if (cont != null) {
            if (cont.isValid() && cont.getStartOffset() <= offset && cont.getEndOffset() > offset) {
                return cont;
            } else {
                cacheArray[level] = new WeakReference<ViewLine>(null);
            }
        }

        // On a miss, levels 0 and 2 try slot 1 and level 1 tries slot 0; a stale fallback line
        // empties the requested level's slot, not the fallback slot.
        if (level == 0 || level == 2) {
            // fall back to slot 1
            if ((cont = cacheArray[ 1 ].get()) != null) {
                if (cont.isValid() && cont.getStartOffset() <= offset && cont.getEndOffset() > offset) {
                    return cont;
                } else {
                    cacheArray[level] = new WeakReference<ViewLine>(null);
                }
            }
        } else if (level == 1) {
            // fall back to slot 0
            if ((cont = cacheArray[ 0 ].get()) != null) {
                if (cont.isValid() && cont.getStartOffset() <= offset && cont.getEndOffset() > offset) {
                    return cont;
                } else {
                    cacheArray[level] = new WeakReference<ViewLine>(null);
                }
            }
        }

        // nothing found
        cont = LineUtilities.getLeafLine(this, offset);
        // A full lookup is done only when no slot matched, and its result is stored under the
        // requested level.
        if (cont != null) {
            cacheArray[level] = new WeakReference<ViewLine>(cont);
        }

        return cont;
    }

    /**
     * From the root this starts at its first child; it then steps through nextLine until a leaf is
     * reached, or returns null past the end of the tree.
     */
    public final ViewLine nextLeafLine(ViewLine cont) {
        // first get root
        while (cont == root) {
            if (root.getElementCount() == 0) {
                return null;
            } else {
                cont = (ViewLine) root.getElement(0);
            }
        }

        // Called with a leaf, nextLine returns the first leaf after it; the loop only repeats when
        // a step lands on a line that still has children.
        ViewLine nextline = nextLine(cont);
        while (nextline != null && !nextline.isLeaf()) {
            nextline = nextLine(nextline);
        }

        return nextline;
    }

    /**
     * Pre-order step: go to the first child if there is one, otherwise climb while the current
     * line is its parent's last child, move to the next sibling and descend to that sibling's
     * first leaf.
     */
    public final ViewLine nextLine(ViewLine line) {

        if (line == root) {
            if (root.getElementCount() == 0) {
                return null;
            } else {
                return (ViewLine) root.getElement(0);
            }
        }

        // get first child if any
        if (line.getElementCount() != 0) {
            return (ViewLine) line.getElement(0);
        } else {
            // climb up till a parent's child is available
            ViewLine childline = line;
            line = (ViewLine) line.getParentElement();

            // Climbing stops at the first ancestor in which the line is not the last child;
            // reaching a line with no parent means this was the last line of the tree.
            while (line.getElement(line.getElementCount() - 1) == childline) {
                childline = line;
                line = (ViewLine) line.getParentElement();
                if (line == null) {
                    // no further line
                    return null;
                }
            }

            // The child's index is found by identity, since sibling lines are compared as objects,
            // not by offset.
            int pos;
            for (pos = 0; pos < line.getElementCount(); pos++) {
                if (childline == (ViewLine) line.getElement(pos)) {
                    break;
                }
            }

            // A child not found among its parent's elements ends the walk with null instead of
            // stepping to a wrong sibling.
            if (pos >= line.getElementCount()) {
                return null;
            }

            // child is now found; grap next one
            childline = (ViewLine) line.getElement(pos + 1);
            // now climb down again till leaf is found
            while (childline.getElementCount() != 0) {
                childline = (ViewLine) childline.getElement(0);
            }

            return childline;
        }
    }


    // WriteLockable
    public final boolean isWriteLocked() {
        // Reports whether any thread holds the document write lock, not only the calling one.
        return (super.getCurrentWriter() != null);
    }

    public final void writeLockDocument() {
        extWriteLock();
    }

    public final void writeUnlockDocument() {
        extWriteUnlock();
    }

    /**
     * An EditorTask sets renderThread while it holds the sequence write lock; render work
     * requested from that thread runs inline at once, instead of queueing behind the running task
     * on the single-threaded processor.
     */
    public final Task renderViewer(Runnable runnable) {
        if (renderThread != null && renderThread == Thread.currentThread()) {
            (runnable).run();
            return Task.EMPTY;
        } else {
            RenderTask renderTask = new RenderTask(runnable);
            return renderProcessor.post(renderTask);
        }
    }

    /**
     * Always queues, even from the edit thread, so the runnable runs only after the current task
     * ends.
     */
    public final Task postrenderViewer(Runnable runnable) {
        RenderTask renderTask = new RenderTask(runnable);
        return renderProcessor.post(renderTask);
    }

    /**
     * Edits go through the same processor as rendering, so renders and edits run one after another
     * in the order they were posted.
     */
    public final Task editViewer(SeqEditSupport.BioExceptionalRunnable runnable) {
        EditorTask editTask = new EditorTask(runnable);
        return renderProcessor.post(editTask);
    }

    /**
     * Runs twice per post: first on the processor to take the locks, then from inside
     * NbDocument.runAtomic to run the body, with started telling the two calls apart.
     */
    final class RenderTask implements Runnable {

        private boolean started;
        private Runnable body;
        final ViewerDocument document;

        /**
         * The body brackets the caller's runnable with line container updates, so lines flagged as
         * stale are rebuilt both before it reads them and after it changes them.
         */
        RenderTask(final Runnable runnable) {
            this.document = ViewerDocument.this;
            this.body = new Runnable() {

                @Override
                public final void run() {
                    // Leaf lines found before this task may have been replaced, so every cached
                    // lookup is dropped first.
                    document.resetCache();

                    // The update runs under containerLock and only on a render processor thread;
                    // otherwise it throws.
                    if (document.needLineUpdate()) {
                        synchronized (containerLock) {
                            if (!renderProcessor.isRequestProcessorThread()) {
                                throw new RuntimeException("Line update must be run in a ViewerRenderer; please fix");
                            }
                            LineManager manager = LineManager.getInstance();
                            manager.updateContainers(document);
                            document.notifyLineUpdate(false);
                            if (document.docSeq instanceof AtomicModifiable) {
                                AtomicModifiable mod = (AtomicModifiable) (document.docSeq);
                                SequenceViewerSupport support = (SequenceViewerSupport) mod.getCookie(ViewerCookie.class);
                                if (support != null) {
                                    support.linesUpdated();
                                }
                            }
                        }
                    }

                    // The second check catches line updates requested while the runnable ran.
                    runnable.run();

                    if (document.needLineUpdate()) {
                        synchronized (containerLock) {
                            if (!renderProcessor.isRequestProcessorThread()) {
                                throw new RuntimeException("Line update must be run in a ViewerRenderer; please fix");
                            }
                            LineManager manager = LineManager.getInstance();
                            manager.updateContainers(document);
                            document.notifyLineUpdate(false);
                            if (document.docSeq instanceof AtomicModifiable) {
                                AtomicModifiable mod = (AtomicModifiable) (document.docSeq);
                                SequenceViewerSupport support = (SequenceViewerSupport) mod.getCookie(ViewerCookie.class);
                                if (support != null) {
                                    support.linesUpdated();
                                }
                            }
                        }
                    }
                }
            };
        }

        @Override
        public final void run() {
            // Exceptions from the body are caught by the nested run call inside runAtomic, so this
            // catch mostly sees failures from taking locks or finding the parser environment.
            try {
              if (!started) {
                // start scenario
                started = true;
                // With no sequence the body still runs atomically, without sequence locks or a
                // parser environment.
                synchronized (document.seqLock) {
                    RichSequence seq = getSequence();
                    if (seq == null) {

                        NbDocument.runAtomic(document, this);

                    } else {
                        // The sequence read lock is held for the whole atomic body and released in
                        // the finally block, after document changes from the parser environment
                        // are resumed.
                        ParserEnv env = null;
                        try {
                            ((AtomicModifiable) seq).readLock();

                            if (seq instanceof AtomicModifiable) {
                                Node.Cookie cookie = ((AtomicModifiable) seq).getCookie(SrcCookie.Env.class);
                                if (cookie == null || !(cookie instanceof ParserEnv)) {
                                    throw new IllegalStateException("Parsing environement not found");
                                }
                                env = (ParserEnv) cookie;
                            }

                            if (env != null) {
                                env.suspendDocumentChanges();
                            }

                            // runAtomic calls back into run with started already set, so the body
                            // executes while the document is locked.
                            NbDocument.runAtomic(document, this);
                        } finally {
                            if (env != null) {
                                env.resumeDocumentChanges();
                            }
                            ((AtomicModifiable) seq).releaseReadLock();
                        }
                    }
                }
              } else {
                  // in the atomic action
                  body.run();
              }
          } catch(Exception e) {
              // Only a veto whose cause is a SrcException.IO with a UserQuestionException reason,
              // whose message starts with the too-big text, is shown to the user as a dialog;
              // every other exception is logged as severe.
              boolean filetoobig = false;
              if (e instanceof ChangeVetoException) {
                  Throwable cause = ((ChangeVetoException) e).getCause();
                  if (cause instanceof SrcException.IO) {
                      Throwable reason = ((SrcException.IO) cause).getReason();
                      if(reason != null && reason instanceof UserQuestionException) {
                          String msg = reason.getMessage();
                          if (msg != null && msg.startsWith("The file is too big")) {
                              filetoobig = true;
                          }
                      }
                  }
              }

              if (filetoobig) {
                  String msg = NbBundle.getMessage(ViewerDocument.class, "ERR_filetoobig");
                  NotifyDescriptor.Message desc = new NotifyDescriptor.Message(msg, NotifyDescriptor.INFORMATION_MESSAGE);
                  DialogDisplayer.getDefault().notify(desc);
              } else {
                  LOG.log(Level.SEVERE, "Exception in viewer renderer", e);
              }
          }
        }
    }

    /**
     * Same two-call scheme as RenderTask, but it takes the sequence write lock instead of the read
     * lock and runs the body through SeqEditSupport.
     */
    final class EditorTask implements Runnable {

        private boolean started;
        private SeqEditSupport.BioExceptionalRunnable body;
        private RichSequence sequence;
        final ViewerDocument document;

        /**
         * The body refreshes stale line containers before the caller's edit runs; updates
         * triggered by the edit itself arrive through the sequence change listener.
         */
        EditorTask(final SeqEditSupport.BioExceptionalRunnable runnable) {
            this.document = ViewerDocument.this;
            this.body = new SeqEditSupport.BioExceptionalRunnable() {

                @Override
                public final void run() {
                    document.resetCache();

                    if (document.needLineUpdate()) {
                        synchronized (containerLock) {
                            if (!renderProcessor.isRequestProcessorThread()) {
                                throw new RuntimeException("Line update must be run in a ViewerRenderer; please fix");
                            }
                            LineManager manager = LineManager.getInstance();
                            manager.updateContainers(document);
                            document.notifyLineUpdate(false);

                            if (document.docSeq instanceof AtomicModifiable) {
                                AtomicModifiable mod = (AtomicModifiable) (document.docSeq);
                                SequenceViewerSupport support = (SequenceViewerSupport) mod.getCookie(ViewerCookie.class);
                                if (support != null) {
                                    support.linesUpdated();
                                }
                            }
                        }
                    }

                    // The edit runs with renderThread set, so render work it triggers through
                    // renderViewer runs inline on this thread.
                    runnable.run();
                }
            };
        }

        @Override
        public final void run() {
            try {
              if (!started) {
                // start scenario
                started = true;

                // The sequence is read once under seqLock and kept in a field, so the nested call
                // edits the same sequence the locks were taken on.
                synchronized (document.seqLock) {
                    sequence = getSequence();
                    // Without a sequence the task ends here and the edit runnable never runs.
                    if (sequence == null) {
                        return;
                    } else {
                        Object writeLock = null;
                        ParserEnv env = null;
                        try {
                            // renderThread is set before the write lock is taken and cleared in
                            // the finally block, so renderViewer runs inline only while this edit
                            // is active.
                            renderThread = Thread.currentThread();

                            // The token returned by writeLock is kept, because the finally block
                            // needs it to release the lock.
                            writeLock = ((AtomicModifiable) sequence).writeLock();

                            if (sequence instanceof AtomicModifiable) {
                                Node.Cookie cookie = ((AtomicModifiable) sequence).getCookie(SrcCookie.Env.class);
                                if (cookie == null || !(cookie instanceof ParserEnv)) {
                                    throw new IllegalStateException("Parsing environement not found");
                                }
                                env = (ParserEnv) cookie;
                            }

                            if (env != null) {
                                env.suspendDocumentChanges();
                            }

                            // The nested run call happens inside the document lock and edits the
                            // captured sequence.
                            NbDocument.runAtomic(document, this);
                        } finally {
                            // Cleanup runs in reverse order of setup: clear the edit thread,
                            // resume parser document changes, then release the sequence write
                            // lock.
                            renderThread = null;
                            if (env != null) {
                                env.resumeDocumentChanges();
                            }
                            ((AtomicModifiable) sequence).releaseWriteLock(writeLock);
                        }
                    }
                }

              } else {
                 try {

                    // use the sequence captured when the task started
                    SeqEditSupport.invokeAtomicOnSequence(sequence, body);

                 } catch (IOException e) {
                     // An IOException from the edit is logged under the sequence name and answered
                     // with a beep instead of a dialog.
                     LOG.log(Level.INFO, sequence.getName(), e);
                     Toolkit.getDefaultToolkit().beep();
                 }

              }
            } catch(Exception e) {
                // Any other failure is logged, and the catchAssert call under assert runs only
                // when assertions are enabled.
                LOG.log( Level.SEVERE, "Exception in viewer editer", e );
                assert LineUtilities.catchAssert(false);
            }
        }
    }

    /**
     * Serializes every LineManager container update for this document across the render bodies,
     * switchRepresentation, renderLines and the MODIFIED handler.
     */
    final Object containerLock = new Object();

    /**
     * Layers are held weakly, so attaching one does not keep it alive; collected ones are pruned
     * in the EDIT handler, and the set is created on first use.
     */
    public void attachMotifLayer(MotifHighlighting motifLayer) {
        if (layers == null) {
            layers = new HashSet<WeakReference<MotifHighlighting>>();
        }
        WeakReference<MotifHighlighting> ref = new WeakReference<MotifHighlighting>(motifLayer);
        layers.add(ref);
    }

    private Set<WeakReference<MotifHighlighting>> layers;

    // Sequence selection
    private boolean needNewSelection = false;
    /**
     * Sequence positions to select after the next MODIFIED event, filled in by the EDIT handler
     * together with needNewSelection and reset to 0 once a refresh is posted.
     */
    private int seqposStart = 0;
    private int seqposEnd = 0;

    /**
     * The listener list holds class/listener pairs, so the class sits at even indexes and the
     * listener just after it; walking from the end notifies the most recently added listener
     * first.
     */
    private void fireSequenceChange(DocumentSequenceChangeEvent evt) {

        Object[] listeners = listenerList.getListenerList();
        for (int i = listeners.length - 2; i >= 0; i -= 2) {
            if (listeners[i] == DocumentSequenceListener.class) {
                ((DocumentSequenceListener) listeners[i + 1]).sequenceChange(evt);
            }
        }
    }

    public void addDocumentSequenceListener(DocumentSequenceListener l) {
        listenerList.add(DocumentSequenceListener.class, l);
    }

    public void removeDocumentSequenceListener(DocumentSequenceListener l) {
        listenerList.remove(DocumentSequenceListener.class, l);
    }

    /**
     * Controls the selection after edits: a positive count collapses that many following edits to
     * position 1, -1 collapses the next edit to its start, and 0 selects the replacement.
     */
    private int killeditcaret = 0;

    /**
     * A value of 2, for example, makes the next two edits put the caret at position 1 before
     * normal selection resumes.
     */
    public void resetCaretAfterNextEdit(int ignore) {
        killeditcaret = ignore;
    }

    /**
     * Read by the task bodies before and after their runnable; set by outside callers through
     * notifyLineUpdate(true) and cleared after every container rebuild.
     */
    public boolean needLineUpdate() {
        return needupdate;
    }

    public void notifyLineUpdate(boolean update) {
        needupdate = update;
    }

    private boolean needupdate;
    /**
     * Static, so it names the one thread currently running an EditorTask edit for any
     * ViewerDocument.
     */
    private static Thread renderThread;
    /**
     * Shared by all viewer documents; tasks from every document queue on it in posting order.
     */
    static final RequestProcessor renderProcessor = new RequestProcessor("Sequence Viewing Processing");


    /**
     * Returns the same object on every call, so callers can synchronize their selection work on
     * it.
     */
    public Object takeSelectionLock() {
        return selLock;
    }

    private final Object selLock = new Object();

    /**
     * One handler per document; it is registered for six change types and keeps no state apart
     * from the selection fields of the enclosing document.
     */
    final class SequenceChangeHandler implements ChangeListener {

        private SequenceChangeHandler() {
        }

        /**
         * Only logs the innermost chained event's type, so it never vetoes a change.
         */
        public final void preChange(ChangeEvent cev) throws ChangeVetoException {
            // find inner-most ChangeEvent
            while (cev.getChainedEvent() != null) {
                cev = cev.getChainedEvent();
            }

            ChangeType type = cev.getType();

            LOG.log(Level.FINE, "sequence property pre change: {0}", type.getName());
        }

        /**
         * Handles only the innermost chained event, so a change wrapped in others is dispatched by
         * its own type; synchronized so the selection fields are read and reset as one step.
         */
        public final synchronized void postChange(ChangeEvent cev) {
            // find inner most ChangeEvent
            while (cev.getChainedEvent() != null) {
                cev = cev.getChainedEvent();
            }

            ChangeType type = cev.getType();

            if (AtomicModifiable.MODIFIED == type) {
                // The pending selection is copied into finals before the fields are reset below,
                // because the refresh runs later on another thread.
                final boolean selectionNeeded = needNewSelection;
                final int start = seqposStart;
                final int end = seqposEnd;

                LOG.log(Level.FINE, "sequence property post change: {0}", cev.getType().getName());
                Runnable refresh = new Runnable() {

                    @Override
                    public final void run() {
                        // Rebuilds the line containers on the render processor before the caret
                        // moves, so the offsets computed for the new selection match the new text.
                        synchronized (containerLock) {
                            if (!renderProcessor.isRequestProcessorThread()) {
                                throw new RuntimeException("Line update must be run in a ViewerRenderer; please fix");
                            }
                            LineManager manager = LineManager.getInstance();
                            manager.updateContainers(ViewerDocument.this);
                            notifyLineUpdate(false);
                            if (docSeq instanceof AtomicModifiable) {
                                AtomicModifiable mod = (AtomicModifiable) docSeq;
                                SequenceViewerSupport support = (SequenceViewerSupport) mod.getCookie(ViewerCookie.class);
                                if (support != null) {
                                    support.linesUpdated();
                                }
                            }
                        }

                        // Selection changes go to the event thread because they touch Swing
                        // carets.
                        if (selectionNeeded) {
                            if (docSeq instanceof AtomicModifiable) {
                                AtomicModifiable mod = (AtomicModifiable) (docSeq);
                                final SequenceViewerSupport support = (SequenceViewerSupport) mod.getCookie(ViewerCookie.class);
                                if (support != null) {
                                    final int startPos = start;
                                    final int endPos = end;

                                    SwingUtilities.invokeLater(new Runnable() {

                                        @Override
                                        public final void run() {
                                            final ViewerDocument viewerDoc = (ViewerDocument) support.getDocument();
                                            if (viewerDoc == null) {
                                                return;
                                            }

                                            // change selection and caret
                                            int selectOffset = LineUtilities.getNucleotideOffset(viewerDoc, startPos);
                                            // Sequence positions are converted to document
                                            // offsets; the caret dot goes to the end offset and,
                                            // only in the active viewer, moveDot extends a
                                            // selection back to the start.
                                            int caretOffset = LineUtilities.getNucleotideOffset(viewerDoc, endPos);
                                            SequenceViewerComponent[] viewerComponents = SequenceViewerComponent.viewers(support, false);
                                            for (int i = 0; i < viewerComponents.length; i++) {
                                                SequenceViewerComponent viewerComponent = viewerComponents[i];
                                                JEditorPane pane =
                                                        viewerComponent.getEditorPane();
                                                if (pane != null) {
                                                    Caret caret = pane.getCaret();
                                                    caret.setDot(caretOffset);
                                                    if (viewerComponent.isActive()) {
                                                        caret.moveDot(selectOffset);
                                                    }
                                                }
                                            }
                                        }
                                    }
                                    );
                                }
                            }
                        }
                    }
                };
                // One refresh is posted per MODIFIED event, which can follow several EDIT events,
                // each of which overwrites the pending selection.
                renderViewer(refresh);
                // Clearing here means an EDIT that arrives later starts a new pending selection
                // instead of reusing this one.
                needNewSelection = false;
                seqposStart = 0;
                seqposEnd = 0;
            } else if (SymbolList.EDIT == type) {
                Edit edit = (Edit) cev.getChange();
                SymbolList holder = edit.replacement;

                // The selection for this edit is kept pending until the MODIFIED event; with
                // killeditcaret at 0, an edit at position 10 whose replacement is 5 symbols long
                // selects 10 to 15.
                needNewSelection = true;

                if (killeditcaret > 0) {
                    killeditcaret--;
                    seqposStart = 1;
                    seqposEnd = 1;
                } else if (killeditcaret == -1) {
                    killeditcaret = 0;
                    seqposStart = edit.pos;
                    seqposEnd = edit.pos;
                } else {
                    seqposStart = edit.pos;
                    seqposEnd = seqposStart + holder.length();
                }

                int editpos = edit.pos;
                int length = edit.length;
                SymbolList replacement = edit.replacement;

                // An edit that neither removes nor inserts symbols leaves the lines alone; the
                // motif refresh below still runs.
                if (!(length == 0 && replacement.length() == 0)) {
                    // find line pos
                    ViewLine rootline = ViewerDocument.this.getViewLineRootElement();
                    int lineCount = rootline.getElementCount();
                    int docwidth = ViewerDocument.this.getDocWidth();
                    int textLineWidth = docwidth - 1;
                    int firstRemoveLine = 0;
                    if (editpos > 0) {
                        firstRemoveLine = (editpos - 1) / textLineWidth;
                    }

                    // start offset
                    int startoffset;
                    // The rebuild starts at the first removed container, or at the end of the root
                    // when the edit lies past the last line.
                    if (lineCount == 0) {
                        startoffset = 0;
                    } else if (firstRemoveLine < lineCount) {
                        ViewLine cont = (ViewLine) rootline.getElement(firstRemoveLine);
                        startoffset = cont.getStartOffset();
                    } else {
                        startoffset = rootline.getEndOffset();
                    }

                    // Containers from the edited line onward are handed to LineUtilities in one
                    // collection.
                    if (firstRemoveLine < lineCount) {
                        // remove following text lines

                        Collection<ViewLine> removeRequestList = new ArrayList<ViewLine>();

                        for (int i = firstRemoveLine; i < lineCount; i++) {
                            removeRequestList.add((ViewLine) rootline.getElement(i));
                        }

                        LineUtilities.removeLineCollection(ViewerDocument.this, removeRequestList);
                    }


                    // Line counts come from the new sequence length, with the same ceiling
                    // division as showSequence.
                    int seqlen = ViewerDocument.this.getSequence().length();
                    int textLineCount =
                            (seqlen + textLineWidth - 1) / textLineWidth;
                    int lastLine = seqlen - (textLineWidth * (textLineCount - 1));
                    int i = 0;

                    // When the edit removed whole lines at the end, no line from the edited one
                    // onward remains and nothing is inserted.
                    if (firstRemoveLine < textLineCount) {
                        try {
                            // Text is unlocked because insertString would otherwise drop the
                            // rebuilt text.
                            ViewerDocument.this.unlockText();
                            // create replacement holder
                            StringBuilder contbuf = new StringBuilder();
                            Collection<ViewLine> requestlist = new ArrayList<ViewLine>();

                            int pos = startoffset;
                            // After a container starting at 61, insertion begins at 60 with a
                            // leading newline, so the new text rejoins the line before it; an
                            // insertion at offset 0 needs neither.
                            int insertOffset = startoffset;

                            // count the previous new line
                            if (insertOffset != 0) {
                                insertOffset--;
                                contbuf.append('\n');
                            }

                            for (i = firstRemoveLine; i < textLineCount; i++) {
                                int textlength;
                                if (i == textLineCount - 1) {
                                    textlength = lastLine;
                                } else {
                                    textlength = textLineWidth;
                                }

                                if (i > firstRemoveLine) {
                                    // account for a newline character
                                    pos++;
                                    contbuf.append('\n');
                                }

                                SequenceLine linecont =
                                        new SequenceLine(rootline, 0, textlength);
                                // Containers get minus their line index as their position,
                                // matching the numbering used by showSequence.
                                linecont.setPosition(-i);
                                rootline.insertLine(linecont, false);

                                // Each rebuilt container gets one space line, whose view text
                                // makes up that line's part of the inserted string.
                                SpaceLine spaceline = new SpaceLine(linecont, pos);
                                linecont.insertLine(spaceline, false);
                                requestlist.add(spaceline);

                                contbuf.append(spaceline.getViewText());
                                pos += textlength;
                            }

                            // All rebuilt lines go into the document in one insertion, and the new
                            // lines are initialized only after their text exists.
                            ViewerDocument.this.insertString(insertOffset, contbuf.toString(),
                                    null);

                            for (ViewLine line : requestlist) {
                                BasicViewLine basicline = (BasicViewLine) line;
                                basicline.initialize();
                            }

                        } catch (BadLocationException e) {
                            // This should never happen
                            LOG.log(Level.SEVERE, "", e);
                            assert false :
                                "Bad location during insertion of replacement text holder";
                        } finally {
                            ViewerDocument.this.lockText();
                        }
                    }

                    // now update the lines
                    for (int j = textLineCount; j < textLineCount; j++) {
                        ViewLine cont = (ViewLine) rootline.getElement(j);
                        cont.setPosition(-(i++));
                    }
                }

                // Weakly held motif layers (none before a pane has attached one) are refreshed after
                // each edit, and those that have been collected are dropped.
                Iterator<WeakReference<MotifHighlighting>> iter = (layers == null)
                        ? Collections.<WeakReference<MotifHighlighting>>emptyIterator() : layers.iterator();
                // Iterating with the iterator allows collected references to be removed during the
                // walk.
                WeakReference<MotifHighlighting> ref;
                while (iter.hasNext()) {
                    ref = iter.next();
                    MotifHighlighting motifLayer = (ref != null) ? ref.get() : null;
                    if (motifLayer != null) {
                        motifLayer.updateMotifs();
                    } else {
                        iter.remove();
                    }
                }
            } else if (FeatureSelector.SELECTION == type) {
                // Only a selection of exactly one feature moves the caret; empty, null or multiple
                // selections are ignored.
                RichFeature[] features = (RichFeature[]) cev.getChange();
                if (features != null && features.length == 1) {
                    final RichFeature feature = features[0];
                    SwingUtilities.invokeLater(new Runnable() {

                        @Override
                        public final void run() {
                            // Every open viewer is searched for one whose document shows the
                            // feature's parent sequence; work stops at the first match.
                            SequenceViewerComponent[] components = SequenceViewerComponent.viewers(null, false);
                            for (int i = 0; i < components.length; i++) {
                                SequenceViewerComponent component = components[i];
                                JTextComponent pane =
                                        component.getEditorPane();
                                if (pane == null) {
                                    continue;
                                }
                                Document doc = pane.getDocument();
                                if (doc == null) {
                                    continue;
                                }
                                if (doc instanceof ViewerDocument) {
                                    ViewerDocument document =
                                            (ViewerDocument) doc;
                                    RichSequence docseq = document.getSequence();
                                    if (docseq == null) {
                                        continue;
                                    }
                                    if (docseq == ((RichSequence) feature.getParent())) {
                                        // change selection and caret
                                        int start = FeatureUtil.getFeatureLocationStart(feature);
                                        int end = FeatureUtil.getFeatureLocationEnd(feature);
                                        boolean negative = FeatureUtil.isNegativeFeature(feature);

                                        // A negative feature whose start is not below its end, or
                                        // a positive one whose start is not above its end, is
                                        // selected between its ends in ascending order, and the
                                        // method returns.
                                        if (negative && start >= end) {
                                            component.selectSequence(end, start);
                                            return;
                                        } else if (!negative && start <= end) {
                                            component.selectSequence(start, end);
                                            return;
                                        } else {
                                            // Any other combination only puts the caret at the
                                            // feature start and shows a status message that
                                            // nothing was selected.
                                            int selectOffset = LineUtilities.getNucleotideOffset(document, start);
                                            Caret caret = pane.getCaret();
                                            caret.setDot(selectOffset);
                                            String mes = NbBundle.getMessage(ViewerDocument.class, "MES_noselection");
                                            StatusDisplayer.getDefault().setStatusText(mes);
                                        }
                                        break;
                                    }
                                }
                            }
                        }
                    }
                    );
                }
            } else if (SequenceSelector.SELECTION == type) {
                // The location is mapped to the viewer of its feature's parent sequence; a
                // location without a feature is ignored.
                final RichLocation loc = (RichLocation) cev.getChange();
                if (loc != null) {
                    final RichFeature feature = loc.getFeature();
                    if (feature != null) {
                        SwingUtilities.invokeLater(new Runnable() {

                            @Override
                            public final void run() {
                                SequenceViewerComponent[] components = SequenceViewerComponent.viewers(null, false);
                                for (int i = 0; i < components.length; i++) {
                                    SequenceViewerComponent component = components[i];
                                    JTextComponent pane =
                                            component.getEditorPane();
                                    if (pane == null) {
                                        continue;
                                    }
                                    Document doc = pane.getDocument();
                                    if (doc == null) {
                                        continue;
                                    }
                                    if (doc instanceof ViewerDocument) {
                                        ViewerDocument document =
                                                (ViewerDocument) doc;
                                        RichSequence docseq = document.getSequence();
                                        if (docseq == null) {
                                            continue;
                                        }
                                        // The selection end is clamped to the sequence length, so
                                        // a location reaching past the end selects only up to the
                                        // last symbol.
                                        if (docseq == ((RichSequence) feature.getParent())) {
                                            // change selection and caret
                                            component.selectSequence(loc.getMin(),
                                                    Math.min(docseq.length(), loc.getMax()));
                                            break;
                                        }
                                    }
                                }
                            }
                        }
                        );
                    }
                }
            } else if (Colorable.SEQUENCE == type ||
                    Colorable.FEATURE == type) {
                // Color changes are forwarded to document listeners with the original event
                // attached, unlike the sequence replacement event, whose cause is null.
                DocumentSequenceChangeEvent changeEvent =
                        new DocumentSequenceChangeEvent(cev.getSource(), cev);
                fireSequenceChange(changeEvent);
            }
        }
    }
}
