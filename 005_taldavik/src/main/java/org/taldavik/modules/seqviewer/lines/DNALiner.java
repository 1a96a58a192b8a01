/*
 * Keeps a DNA sequence's sense-strand text, and optionally complementary-strand and ladder lines,
 * inside each sequence line of a ViewerDocument, and turns delete, cut, copy and paste actions
 * into edits of the underlying sequence. The constructor registers for sequence EDIT events and
 * for viewer-settings preference changes; postChange only records a pending range of document
 * lines and marks the container, and update() later rebuilds those lines through buildLines.
 * Preference changes are routed through the document's renderViewer to setters that add, remove or
 * re-case lines; each unlocks the document text and, in a finally block, relocks it and notifies a
 * line update. The four setters do nothing until the first update() has set active, and
 * invalidate() clears active and detaches both listeners. Clipboard and edit actions read the
 * single selected object of the focused SequenceViewerComponent and apply Edit objects to its
 * parent sequence.
 */
package org.taldavik.modules.seqviewer.lines;

import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.io.IOException;
import java.io.Reader;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.prefs.PreferenceChangeEvent;
import java.util.prefs.PreferenceChangeListener;

import javax.swing.SwingUtilities;
import javax.swing.text.JTextComponent;

import org.mellavio.modules.biocore.sequences.SelectionSequence;
import org.mellavio.modules.biocore.sequences.SeqProvider;
import org.mellavio.modules.biocore.sequences.SeqType;
import org.mellavio.modules.seqformat.source.SeqElement;
import org.biojava.bio.BioException;
import org.biojava.bio.seq.DNATools;
import org.biojava.bio.seq.Sequence;
import org.biojava.bio.seq.io.SymbolTokenization;
import org.biojava.bio.symbol.Edit;
import org.biojava.bio.symbol.IllegalAlphabetException;
import org.biojava.bio.symbol.SymbolList;
import org.biojava.utils.ChangeEvent;
import org.biojava.utils.ChangeListener;
import org.biojava.utils.ChangeType;
import org.biojava.utils.ChangeVetoException;
import org.biojavax.bio.seq.RichLocation;
import org.biojavax.bio.seq.RichSequence;
import org.taldavik.ibe.taldavik.datatransfer.DataTransferUtil;
import org.taldavik.ibe.taldavik.dialogs.Dialogs;
import org.taldavik.ibe.seqcore.datatransfer.SequenceTransfer;
import org.taldavik.ibe.seqviewer.lines.LineEditable;
import org.taldavik.ibe.seqviewer.lines.LineTransferable;
import org.taldavik.modules.seqformat.datatransfer.SeqElementTransfer;
import org.taldavik.modules.seqformat.source.RichSeqElement;
import org.taldavik.modules.seqviewer.LineUtilities;
import org.taldavik.modules.seqviewer.SequenceViewerComponent;
import org.taldavik.modules.seqviewer.ViewerDocument;
import org.taldavik.modules.seqviewer.options.ViewerSettings;
import org.netbeans.api.editor.EditorRegistry;
import org.netbeans.modules.editor.NbEditorUtilities;
import org.openide.awt.StatusDisplayer;
import org.openide.util.NbBundle;
import org.openide.util.datatransfer.ExTransferable;
import org.openide.windows.TopComponent;

/** Draws minimal drawlines (sens and complementary strands separate lines)
 * for a DNA sequence.
 *
 */
public final class DNALiner extends BasicLineContainer
        implements ChangeListener,
        LineEditable, LineTransferable {

    /**
     * Shared by all instances; failures in tokenizing, complementing, editing and reading
     * clipboard data are logged here at INFO or FINE level instead of being thrown.
     */
    final static Logger logger = Logger.getLogger(DNALiner.class.getName());
    public static final String DNA_ID = "org.taldavik.modules.seqviewer.lines.DNALiner"; //NOI18N

    /**
     * Current letter case of sense and comp text; when true, buildLines and setCompDrawn use the
     * DNA alphabet's "alternate" tokenization instead of seqString().
     */
    private boolean capitalLetters;
    /**
     * Whether CompLine children exist; forced to true whenever the document is in full
     * representation, whatever the settings say.
     */
    private boolean compDrawn;
    /**
     * Whether LadderLine children exist; forced to true in full representation, like compDrawn.
     */
    private boolean ladderDrawn;
    /**
     * Passed to each LadderLine through setLadderType; comes from ViewerSettings on the first
     * update and later from the "LadderType" preference parsed as an int.
     */
    private int ladderType;

    /**
     * Created once on the first attachPreferenceListener call; the flag below records whether it
     * is currently registered with ViewerSettings.
     */
    private PreferenceChangeListener preferenceListener;
    private boolean preferenceListenerAttached;
    /**
     * Document line range {first, end-exclusive} waiting to be rebuilt, filled by postChange and
     * consumed by update(); null means no edit is waiting, which is why boxed Integers are used.
     */
    private Integer[] pendingRange;

    /**
     * Set by the first update() so that later calls do incremental work instead of building every
     * line.
     */
    private boolean initialized;
    /**
     * False until the first build finishes and again after invalidate(), so runnables already
     * queued through renderViewer find nothing to change.
     */
    private boolean active;

    /** Create a new DNALiner.
     *
     * @param document the document where the liner is to be placed.
     */
    public DNALiner(ViewerDocument document) {
        // Must run first so getSequence() resolves to the document's sequence; no lines are built
        // here, the first update() does that.
        super(document);
        // Only SymbolList.EDIT changes are delivered, so postChange sees insertions, deletions and
        // replacements of symbols.
        getSequence().addChangeListener(this, SymbolList.EDIT);
        attachPreferenceListener();
    }

    /** Create and add the PreferenceChangeListener. */
    public final synchronized void attachPreferenceListener() {
        // Synchronized together with removePreferenceListener so the registration and the flag
        // change as one step; the null check makes a repeated call a no-op.
        if(preferenceListener ==null) {
            assert !preferenceListenerAttached;
            preferenceListener = new PreferenceChangeListener() {
                @Override
                public final void preferenceChange(PreferenceChangeEvent event) {
                    // Each branch matches one preference key, captures the new value in a final
                    // local for the Runnable, and hands the change to renderViewer rather than
                    // applying it on the listener's thread; the setters then check active and
                    // compare with the current value themselves.
                    if ("capitalLetters".equals(event.getKey())) { // NOI18N
                        // Compared with the literal "true", so this is case-sensitive, whereas the
                        // "ladder" branch uses Boolean.parseBoolean, which accepts "TRUE" too.
                        final boolean capitalLetters = event.getNewValue().equals("true"); // NOI18N

                        getDocument().renderViewer(new Runnable() {
                            @Override
                            public final void run() {
                                setCapitalLetters(capitalLetters);
                            }
                        });
                        return;
                    }

                    if ("comp".equals(event.getKey())) { // NOI18N
                        final boolean comp = event.getNewValue().equals("true"); // NOI18N

                        getDocument().renderViewer(new Runnable() {
                            @Override
                            public final void run() {
                                setCompDrawn(comp);
                            }
                        });
                        return;
                    }

                    if ("ladder".equals(event.getKey())) { // NOI18N
                        final boolean ladder = Boolean.parseBoolean(event.getNewValue());

                        getDocument().renderViewer(new Runnable() {
                            @Override
                            public final void run() {
                                setLadderDrawn(ladder);
                            }
                        });
                        return;
                    }
                    if ("LadderType".equals(event.getKey())) { // NOI18N
                        // A non-numeric value makes parseInt throw NumberFormatException out of
                        // preferenceChange before anything is scheduled.
                        final int ladderType = Integer.parseInt(event.getNewValue());

                        getDocument().renderViewer(new Runnable() {
                            @Override
                            public final void run() {
                                applyLadderType(ladderType);
                            }
                        });
                        return;
                    }
                }
            };
            // Registered on the shared default ViewerSettings, so each DNALiner adds its own
            // listener and must remove it through invalidate().
            ViewerSettings vs = ViewerSettings.getDefault();
            vs.addPreferenceChangeListener(preferenceListener);
            preferenceListenerAttached = true;
        }
    }

    /** Remove <tt>preferenceListener</tt> from the viewer settings. */
    public final synchronized void removePreferenceListener() {
        // Guarded by the flag, so a second call does not try to unregister again.
        if (preferenceListenerAttached) {
            ViewerSettings vs = ViewerSettings.getDefault();
            vs.removePreferenceChangeListener(preferenceListener);
            preferenceListenerAttached = false;
        }
    }

    /** Switch the text of sens and comp lines between upper and lower case.
     *
     * @param capital whether capital letters are used.
     */
    public final void setCapitalLetters(boolean capital) {
        // Before the first update or after invalidate there are no lines this liner owns, so the
        // call is ignored.
        if (!active) {
            return;
        }

        try {
            // Unlocking before the equality test keeps unlock and the finally block's lockText
            // paired even on the early return, which still sends notifyLineUpdate.
            getDocument().unlockText();
            if (capitalLetters == capital) {
                return;
            }

            capitalLetters = capital;
            ViewLine rootViewLine = getDocument().getViewLineRootElement();

            // Walks two levels: root children are sequence lines, their children are the drawn
            // lines; only SensLine and CompLine text is re-cased, ladder lines are untouched, and
            // no line is rebuilt.
            for (int i = 0; i < rootViewLine.getElementCount(); i++) {
                ViewLine parent = (ViewLine) rootViewLine.getElement(i);
                for (int j = 0; j < parent.getElementCount(); j++) {
                    ViewLine vl = (ViewLine) parent.getElement(j);
                    if (vl instanceof SensLine || vl instanceof CompLine) {
                        String text = vl.getViewText();
                        String newText;
                        if (capitalLetters) {
                            newText = text.toUpperCase();
                        } else {
                            newText = text.toLowerCase();
                        }
                        vl.setViewText(newText);
                    }
                }
            }
        } finally {
            getDocument().lockText();
            getDocument().notifyLineUpdate(true);
        }
    }

    /** Does nothing before the change in the sequence.
     *
     * @param event the issued <tt>ChangeEvent</tt>
     * @throws ChangeVetoException to refuse a <tt>ChangeEvent</tt>
     */
    public final void preChange(ChangeEvent event) throws ChangeVetoException {
    }

    /** Called after the change in the sequence. Will determine the range
     * where update is necessary.
     *
     * @param event the issued <tt>ChangeEvent</tt>
     */
    public final void postChange(ChangeEvent event) {
        // handle any chained events
        while (event.getChainedEvent() != null) {
            // Only the last event in the chain is examined; the loop discards the earlier chained
            // events.
            event = event.getChainedEvent();
        }


        ChangeType type = event.getType();
        if (SymbolList.EDIT == type) {
            int[] range;
            Edit edit = (Edit) event.getChange();
            int pos = edit.pos;
            int length = edit.length;
            SymbolList replacement = edit.replacement;

            // An Edit that removes nothing and inserts nothing leaves range null, so no rebuild is
            // scheduled.
            if (length == 0 && replacement.length() == 0) {
                range = null;
            } else {
                // Each document line holds getDocumentWidth() - 1 residues, the same slice length
                // buildLines uses.
                int maxLineLen = getDocumentWidth() - 1;
                int seqlen = getSequence().length();
                // Ceiling division on the post-edit length gives the exclusive end line; with
                // width 61 (60 residues per line) and 125 residues, (125 + 59) / 60 = 3 lines.
                int lastLine = (seqlen + maxLineLen - 1) / maxLineLen;
                int firstLine = (pos - 1) / maxLineLen;
                range = new int[]{firstLine, lastLine};
            }

            int[] upRange = range;

            if (range != null) {
                if (pendingRange == null) {
                    // Copied into boxed values so pendingRange can hold null when nothing is
                    // pending.
                    pendingRange = new Integer[]{upRange[0], upRange[1]};
                } else {
                    // The start is merged with the earlier pending start by min, while the end is
                    // taken from this event alone since it reflects the current sequence length.
                    pendingRange = new Integer[]{Math.min(upRange[0], pendingRange[0]), upRange[1]};
                }
                // Only marks the container; the lines themselves are rebuilt later by update()
                // from pendingRange.
                markForUpdate(true);
            }
        }
    }

    /** Remove sequence and prefence change listeners. */
    @Override
    public final void invalidate() {
        // Cleared first so setters already queued through renderViewer return without touching
        // lines.
        active = false;
        if (getSequence() != null) {
            getSequence().removeChangeListener(this, SymbolList.EDIT);
        }
        removePreferenceListener();
    }

    /** Builds the lines on the first call, then updates them after edits or settings changes. */
    @Override
    public final synchronized void update() {
        // First call: read every display setting, then build all lines from scratch.
        if (!initialized) {
            //first time update
            initialized = true;

            ViewerSettings vs = ViewerSettings.getDefault();
            capitalLetters = vs.isCapitalLetters();
            compDrawn = vs.isComp();
            // Full representation overrides the comp setting; the same override is applied to the
            // ladder below and again in the non-first branch.
            if (getDocument().isFullRepresentation()) {
                compDrawn = true;
            }
            ladderDrawn = vs.isLadder();

            if (getDocument().isFullRepresentation()) {
                ladderDrawn = true;
            }
            ladderType = vs.getLadderType();
            // Range 0 to the root's element count covers every sequence line.
            buildLines(0, getDocument().getViewLineRootElement().getElementCount());
            markForUpdate(false);
            // Set only after the build, so setters called earlier do not act on lines that do not
            // exist yet.
            active = true;
            return;
        }

        // With no pending edit only the presence of comp and ladder lines is reconciled with the
        // settings; letter case and ladder type are not rechecked here and reach the liner through
        // the preference listener.
        if (!needUpdate()) {
            // There is no edit in sequence,so we just verify whether represent. types are changed.
            ViewerSettings vs = ViewerSettings.getDefault();
            boolean comp = vs.isComp();
            if (getDocument().isFullRepresentation()) {
                comp = true;
            }
            if (comp != compDrawn) {
                setCompDrawn(comp);
            }
            boolean ladder = vs.isLadder();
            if (getDocument().isFullRepresentation()) {
                ladder = true;
            }
            if (ladder != ladderDrawn) {
                setLadderDrawn(ladder);
            }
            return;
        }

        if (pendingRange != null) {
            // Sequence is edited.
            buildLines(pendingRange[0], pendingRange[1]);
            // Cleared after the build so the same edit range is not rebuilt on the next update.
            pendingRange = null;
            markForUpdate(false);
        }
    }

    /** Build sens and complementary drawlines.
     * @param startIndex document line index for begin.
     * @param endIndex document line index for end.
     */
    private synchronized void buildLines(int startIndex, int endIndex) {
        // Both strands are built for the whole sequence even when only a sub-range of lines is
        // rebuilt; each document line then takes a fixed-width slice of them.
        String sens;
        String complement = null;

        if (getSequence() == null) {
            return;
        }

        // Upper-case text comes from the "alternate" tokenization of the DNA alphabet; if that
        // fails the method logs and returns before any line is touched.
        if (capitalLetters) {
            try {
                SymbolTokenization alternate = DNATools.getDNA().
                        getTokenization("alternate");
                sens = alternate.tokenizeSymbolList(getSequence());
            } catch (BioException ex) {
                logger.log(Level.INFO, "DNA alternate tokenization not working", ex);//NOI18N
                return;
            }
        } else {
            sens = getSequence().seqString();
        }

        /** Complementing (if necessary). */
        if (compDrawn) {
            try {
                // DNATools.complement keeps the sequence's orientation, so slice i of the
                // complement lies under slice i of the sense strand.
                SymbolList comp = DNATools.complement(getSequence());

                if (capitalLetters) {
                    SymbolTokenization alternate = DNATools.getDNA().
                            getTokenization("alternate");
                    complement = alternate.tokenizeSymbolList(comp);
                } else {
                    complement = comp.seqString();
                }
            } catch (BioException ex) {
                logger.log(Level.INFO, "Error during reverse complementation", ex);//NOI18N
                return;
            }
        }

        try {
            // Lines may be inserted only while the text is unlocked; the finally block relocks and
            // notifies even if a cast or substring throws.
            getDocument().unlockText();
            ViewLine viewLine = getDocument().getViewLineRootElement();

            // Needed to recognise the last line, which takes whatever residues remain.
            int linesNum = viewLine.getElementCount();

            int lineWidth = getDocumentWidth();
            int lineWidth1 = lineWidth - 1;
            int substrLen = lineWidth1;

            int sensLen = sens.length();

            for (int i = startIndex; i < endIndex; i++) {
                // Every root child is expected to be a SequenceLine; another type throws
                // ClassCastException.
                SequenceLine seg = (SequenceLine) viewLine.getElement(i);

                /* Insert SensLine.*/
                SensLine sl = new SensLine(seg, this);
                String sensSubStr;

                // Only the last line has an open end; every earlier line must be full, or
                // substring throws StringIndexOutOfBoundsException.
                if (i == linesNum - 1) {
                    sensSubStr = sens.substring(i * substrLen);
                } else {
                    sensSubStr = sens.substring(i * substrLen, (i + 1) * substrLen);
                }

                sl.setViewText(sensSubStr);
                // Lines are inserted into each sequence line in the order sense, ladder,
                // complement.
                seg.insertLine(sl, true);

                /* Ladder line. */
                if (ladderDrawn) {
                    LadderLine ll = new LadderLine(seg, this);
                    // Ladder lines get no text here; only the current ladderType is passed on.
                    ll.setLadderType(ladderType);
                    seg.insertLine(ll, true);
                }

                /* Comp line. */
                if (compDrawn) {
                    CompLine cl = new CompLine(seg, this);
                    String complSubStr;

                    if (i == linesNum - 1) {
                        // complement is non-null here because compDrawn was also true when it was
                        // built above.
                        complSubStr = complement.substring(i * substrLen);
                    } else {
                        complSubStr = complement.substring(i * substrLen, (i + 1) * substrLen);
                    }

                    cl.setViewText(complSubStr);
                    seg.insertLine(cl, true);
                }
            }
        } finally {
            getDocument().lockText();
            getDocument().notifyLineUpdate(true);
        }
    }

    /* Add or remove comp lines. */
    final void setCompDrawn(boolean comp) {
        // Ignored before the first build and after invalidate, like the other setters.
        if (!active) {
            return;
        }

        try {
            if(getSequence() == null)
                return;

            // Unlocking precedes the equality test so the finally block's lockText stays paired on
            // every return after this point.
            getDocument().unlockText();
            if (compDrawn == comp) {
                return;
            }

            compDrawn = comp;
            ViewLine parent = getDocument().getViewLineRootElement();

            // Switching off removes every CompLine under the root through LineUtilities instead of
            // rebuilding the other lines.
            if (!compDrawn) {
                LineUtilities.removeLines(getDocument(), parent, CompLine.class);
                return;
            }

            String complement;


            try {
                // Same complement and case rule as buildLines, computed again for the whole
                // sequence.
                SymbolList compl = DNATools.complement(getSequence());

                if (capitalLetters) {
                    SymbolTokenization alternate = DNATools.getDNA().
                            getTokenization("alternate"); //NOI18N
                    complement = alternate.tokenizeSymbolList(compl);
                } else {
                    complement = compl.seqString();
                }
            } catch (BioException ex) {
                logger.log(Level.INFO, "Error during reverse comlementation", ex);
                return;
            }

            int linesNum = parent.getElementCount();
            int lineWidth = getDocumentWidth();
            String complSubStr;
            int substrLen = lineWidth - 1;

            // Unlike buildLines this covers every line, using the same width - 1 slicing with an
            // open-ended last slice.
            for (int i = 0; i < linesNum; i++) {
                ViewLine vl = (ViewLine) parent.getElement(i);
                CompLine cl = new CompLine(vl, this);

                if (i == linesNum - 1) {
                    complSubStr = complement.substring(i * substrLen);
                } else {
                    complSubStr = complement.substring(i * substrLen, (i + 1) * substrLen);
                }

                cl.setViewText(complSubStr);
                vl.insertLine(cl, true);
            }
        } finally {
            getDocument().lockText();
            getDocument().notifyLineUpdate(true);
        }
    }

    /* Add or remove ladder lines. */
    final void setLadderDrawn(boolean ladder) {
        if (!active) {
            return;
        }

        try {
            getDocument().unlockText();

            // The field is updated before the comparison, so an unchanged value returns with
            // ladderDrawn already correct.
            boolean oldValue = ladderDrawn;
            ladderDrawn = ladder;
            if (ladderDrawn == oldValue) {
                return;
            }

            ViewLine parent = getDocument().getViewLineRootElement();

            if (!ladderDrawn) {
                // Removes every LadderLine under the root; other line types stay.
                LineUtilities.removeLines(getDocument(), parent, LadderLine.class);
            } else {
                // Adds one LadderLine per sequence line, each carrying the current ladderType.
                int linesNum = parent.getElementCount();
                for (int i = 0; i < linesNum; i++) {
                    ViewLine vl = (ViewLine) parent.getElement(i);
                    LadderLine ll = new LadderLine(vl, this);
                    ll.setLadderType(ladderType);
                    vl.insertLine(ll, true);
                }
            }
        } finally {
            getDocument().lockText();
            getDocument().notifyLineUpdate(true);
        }
    }

    /* If ladder drawlines already exist, change this type. */
    final void applyLadderType(int ladderType) {
        if (!active) {
            return;
        }

        try {
            getDocument().unlockText();
            // The new type is stored before comparing, so an unchanged value returns immediately.
            int oldLadderType = this.ladderType;
            this.ladderType = ladderType;
            if (this.ladderType == oldLadderType){
                return;
            }
            ViewLine rootViewLine = getDocument().getViewLineRootElement();

            // With no ladder lines only the field changes, and a later setLadderDrawn(true)
            // creates lines with the new type.
            if (ladderDrawn) {
                int linesNum = rootViewLine.getElementCount();
                LadderLine ladderLine;
                for (int i = 0; i < linesNum; i++) {
                    ViewLine parent = (ViewLine) rootViewLine.getElement(i);
                    // Each sequence line's ladder child is located through
                    // LineUtilities.findPositionIndex and cast; the cast throws if that child is
                    // not a LadderLine.
                    int posIndex = LineUtilities.findPositionIndex(parent, -10);

                    ladderLine = (LadderLine) parent.getElement(posIndex);
                    ladderLine.setLadderType(this.ladderType);
                    ladderLine.setViewText(ladderLine.getViewText());
                }
            }
        } finally {
            getDocument().lockText();
            getDocument().notifyLineUpdate(true);
        }
    }

    /** Returns whether comp. strand is drawn.
     *
     * @return boolean value.
     */
    public final boolean isCompDrawn() {
        // Reflects the lines actually drawn, including the full-representation override, not the
        // stored setting.
        return compDrawn;
    }

    /** Delete or edit the selected part of the sequence.
     * @see org.taldavik.ibe.seqviewer.lines.LineEditable
     */
    @Override
    public final int editLine(SequenceViewerComponent lastActive, Object editAction) {
        // Handles "delete", "edit-sens" and "edit-inverse"; the return value is 0 on every path.
        SelectionSequence selSeq = null;
        RichSequence sequence = null;
        Object[] selected = lastActive.getSelectedObjects();
        // Acts only when exactly one object is selected and it is a RichSequence.
        if ((selected != null) && (selected.length == 1)) {
            if (selected[0] instanceof RichSequence) {
                RichSequence rs = (RichSequence) selected[0];
                // For a SelectionSequence the edit targets its parent, which must exist and be
                // DNA; otherwise the method returns 0.
                if (rs instanceof SelectionSequence) {
                    selSeq = (SelectionSequence) rs;
                    if (selSeq == null) {
                        return 0;
                    }
                    sequence = selSeq.getParent();
                    if (sequence == null) {
                        return 0;
                    }
                    if (!SeqType.isDNA(sequence)) {
                        return 0;
                    }
                }
                // When the selection is a plain RichSequence, selSeq and sequence both stay null,
                // so the equality holds and the user is shown an error instead of a delete
                // running.
                if ("delete".equals(editAction)) { //NOI18N
                    // deleting without a selection is refused
                    if (sequence == selSeq) {
                        // The dialog is posted to the event thread with invokeLater rather than
                        // shown from here.
                        SwingUtilities.invokeLater(new Runnable() {

                            @Override
                            public final void run() {
                                Dialogs.notifyError(NbBundle.getMessage(DNALiner.class, "LBL_ViewerTitle"),//NOI18N
                                        NbBundle.getMessage(DNALiner.class, "MSG_seqdeletion"));//NOI18N

                            }
                        });
                        return 0;
                    }

                    RichLocation loc = selSeq.getSelectionLocation();
                    // Edit(min, length, EMPTY_LIST) removes the selected symbols; a selection over
                    // positions 11 to 20 gives Edit(11, 10, empty), deleting those ten residues.
                    Edit deleteEdit = new Edit(loc.getMin(), selSeq.length(),
                            SymbolList.EMPTY_LIST);

                    try {
                        sequence.edit(deleteEdit);
                    } catch (IndexOutOfBoundsException ex) {
                        logger.log(Level.INFO, sequence.getName(), ex);
                        Toolkit.getDefaultToolkit().beep();
                    } catch (IllegalAlphabetException ex) {
                        logger.log(Level.INFO, sequence.getName(), ex);
                        Toolkit.getDefaultToolkit().beep();
                    }
                } else if ("edit-sens".equals(editAction) || "edit-inverse".equals(editAction)) { //NOI18N
                    // Text is passed as null, and inverse is true only for "edit-inverse".
                    applyEdit(selSeq, null, sequence, "edit-inverse".equals(editAction)); //NOI18N
                }
            }
        }
        return 0;
    }

    /**
     * The edit task is queued on the event thread, so it runs after the caller has returned.
     */
    private void applyEdit(final SelectionSequence selSeq,
            final String txt, final RichSequence sequence, final boolean inverse) {
        Runnable r = new SeqpadEditTask(this, txt, selSeq, inverse, sequence);
        SwingUtilities.invokeLater(r);
    }


    /**
     * Cutting is allowed under exactly the same condition as copying.
     */
    @Override
    public final boolean canCut() {
        return canCopy();
    }


    @Override
    public final void cut() {
        copySelection(true);
    }

    /**
     * True when the last focused text component has a non-empty caret selection (dot differs from
     * mark); it does not check which document that component shows.
     */
    @Override
    public final boolean canCopy() {
        JTextComponent focused = EditorRegistry.lastFocusedComponent();
        if (focused != null) {
            if (focused.getCaret().getDot() != focused.getCaret().getMark()) {
                return true;
            }
        }
        return false;
    }

    @Override
    public final void copy() {
        copySelection(false);
    }

    private void copySelection(boolean isCut) {
        // With assertions enabled, calling this from the event dispatch thread fails here.
        assert !SwingUtilities.isEventDispatchThread();

        JTextComponent focused = EditorRegistry.lastFocusedComponent();
        if (focused != null) {
            ViewerDocument doc = getDocument();
            // Proceeds only when the focused component shows this liner's document inside a
            // SequenceViewerComponent.
            if (doc == focused.getDocument()) {
                TopComponent topComp = NbEditorUtilities.getTopComponent(focused);
                if (topComp instanceof SequenceViewerComponent) {
                    SequenceViewerComponent svc = (SequenceViewerComponent) topComp;

                    Object[] selected = svc.getSelectedObjects();
                    if (selected != null && selected.length == 1) {
                        if (selected[0] instanceof RichSequence) {
                            RichSequence sequence = (RichSequence) selected[0];
                            // copy
                            if (sequence.length() == 0) {
                                return;
                            }
                            String copy = null;

                            copy = sequence.seqString();

                            // The clipboard entry offers three forms: plain text, a sequence
                            // transfer and a SeqElement transfer (created with argument 1), so
                            // receivers can take whichever they support.
                            ExTransferable exTransferable = ExTransferable.create(new DataTransferUtil.StringTransferable(copy));
                            exTransferable.put(SequenceTransfer.createTransferable(sequence));
                            exTransferable.put(SeqElementTransfer.createTransferable(new RichSeqElement(sequence), 1));
                            Clipboard clipboard = DataTransferUtil.getClipboard();
                            if (clipboard != null) {
                                clipboard.setContents(exTransferable, null);
                            }
                            // cut
                            if (isCut) {
                                // A cut deletes only after the copy has been placed, and only when
                                // the selection is a SelectionSequence with a DNA parent, using
                                // the same Edit as a delete in editLine.
                                if (!(sequence instanceof SelectionSequence)) {
                                    return;
                                }

                                SelectionSequence selSeq = (SelectionSequence) sequence;
                                sequence = selSeq.getParent();

                                if (sequence == null) {
                                    return;
                                }
                                if (!SeqType.isDNA(sequence)) {
                                    return;
                                }
                                RichLocation loc = selSeq.getSelectionLocation();
                                Edit deleteEdit = new Edit(loc.getMin(), selSeq.length(),
                                        SymbolList.EMPTY_LIST);

                                try {
                                    sequence.edit(deleteEdit);
                                } catch (IndexOutOfBoundsException ex) {
                                    logger.log(Level.INFO, sequence.getName(), ex);
                                    Toolkit.getDefaultToolkit().beep();
                                } catch (IllegalAlphabetException ex) {
                                    logger.log(Level.INFO, sequence.getName(), ex);
                                    Toolkit.getDefaultToolkit().beep();
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    @Override
    public final boolean canPaste() {
        // No clipboard, or empty contents, means nothing can be pasted.
        Clipboard clipFull = DataTransferUtil.getClipboard();
        if (clipFull != null) {
            Transferable t = clipFull.getContents(this);
            if (t == null) {
                return false;
            }
            DataFlavor[] flavors = DataTransferUtil.getFlavors(t);
            // Accepts any text flavor or the sequence flavor; the SeqElement test depends only on
            // t, so it decides on the first pass, and with no flavors at all the loop never runs
            // and false is returned.
            for (int i = 0; i < flavors.length; i++) {
                DataFlavor dataFlavor = flavors[i];
                if (dataFlavor.isFlavorTextType() ||
                        dataFlavor == SequenceTransfer.seqFlavor) {
                    return true;
                }
                if (SeqElementTransfer.isSeqElementFlavorSupported(t)) {
                    return true;
                }
            }
        }
        return false;
    }

    @Override
    public final void paste() {
        // Finds the focused viewer the same way copySelection does and delegates to paste(svc, t).
        Clipboard clipFull = DataTransferUtil.getClipboard();
        if (clipFull != null) {
            Transferable t = clipFull.getContents(this);
            if (t == null) {
                return;
            }
            JTextComponent focused = EditorRegistry.lastFocusedComponent();
            if (focused != null) {
                ViewerDocument doc = getDocument();
                if (doc == focused.getDocument()) {
                    TopComponent topComp = NbEditorUtilities.getTopComponent(focused);
                    if (topComp instanceof SequenceViewerComponent) {
                        SequenceViewerComponent svc = (SequenceViewerComponent) topComp;
                        paste(svc, t);
                    }
                }
            }
        }
    }

    public final void paste(SequenceViewerComponent svc, Transferable t) {

        // Sources are tried in order: sequence flavor, SeqElement with a SeqProvider, a
        // RichSeqElement's own sequence, and finally plain text.
        Object[] selected = svc.getSelectedObjects();

        if (selected != null && selected.length == 1) {
            if (selected[0] instanceof RichSequence) {
                RichSequence sequence = (RichSequence) selected[0];
                if (!(sequence instanceof SelectionSequence)) {
                    return;
                }

                SelectionSequence selSeq = (SelectionSequence) sequence;
                RichLocation loc = selSeq.getSelectionLocation();
                RichSequence parent = selSeq.getParent();
                RichSequence oldSeq = getDocument().getSequence();

                // The selection's parent must be the very sequence this document shows (identity,
                // not equality).
                if (oldSeq == null || oldSeq != parent) {
                    return;
                }
                DataFlavor[] flavors = DataTransferUtil.getFlavors(t);
                for (int i = 0; i < flavors.length; i++) {
                    DataFlavor dataFlavor = flavors[i];
                    // The first sequence flavor decides: its DNA content replaces the selection,
                    // otherwise a status message and beep; the method returns either way.
                    if (dataFlavor == SequenceTransfer.seqFlavor) {
                        Sequence seq = null;
                        try {
                            seq = (Sequence) t.getTransferData(SequenceTransfer.seqFlavor);
                        } catch (UnsupportedFlavorException ex) {
                            logger.log(Level.INFO, "", ex);
                            Toolkit.getDefaultToolkit().beep();
                        } catch (IOException ex) {
                            logger.log(Level.INFO, "", ex);
                            Toolkit.getDefaultToolkit().beep();
                        }
                        // A failed getTransferData leaves seq null and lands in the status-message
                        // branch.
                        if (seq != null && SeqType.isDNA(seq)) {
                            // Replaces the selected symbols with the pasted sequence; a 3-residue
                            // selection replaced by 10 residues makes the sequence 7 longer.
                            Edit pasteEdit = new Edit(loc.getMin(), selSeq.length(),
                                    seq);
                            try {
                                parent.edit(pasteEdit);
                            } catch (IndexOutOfBoundsException ex) {
                                logger.log(Level.INFO, parent.getName(), ex);
                                Toolkit.getDefaultToolkit().beep();
                                return;
                            } catch (IllegalAlphabetException ex) {
                                logger.log(Level.INFO, parent.getName(), ex);
                                Toolkit.getDefaultToolkit().beep();
                                return;
                            }
                        } else {
                            StatusDisplayer.getDefault().setStatusText(
                                    NbBundle.getMessage(DNALiner.class, "ERR_seqformatpasting"));
                            Toolkit.getDefaultToolkit().beep();
                        }
                        return;
                    }
                }
                if (SeqElementTransfer.isSeqElementFlavorSupported(t)) {
                    // Only the first sequence of the provider is used; with no provider or no
                    // sequences the code falls through to the RichSeqElement check.
                    SeqElement element = SeqElementTransfer.getElement(t, 1);

                    if (element != null) {
                        SeqProvider provider = (SeqProvider) element.getCookie(SeqProvider.class);
                        if (provider != null) {
                            Sequence[] seqs = provider.getSequences();
                            if (seqs != null && seqs.length > 0) {
                                Sequence seq = seqs[0];
                                if (seq != null && SeqType.isDNA(seq)) {

                                    Edit pasteEdit = new Edit(loc.getMin(), selSeq.length(),
                                            seq);
                                    try {
                                        parent.edit(pasteEdit);
                                    } catch (IndexOutOfBoundsException ex) {
                                        logger.log(Level.INFO, parent.getName(), ex);
                                        Toolkit.getDefaultToolkit().beep();
                                        return;
                                    } catch (IllegalAlphabetException ex) {
                                        logger.log(Level.INFO, parent.getName(), ex);
                                        Toolkit.getDefaultToolkit().beep();
                                        return;
                                    }
                                } else {
                                    StatusDisplayer.getDefault().setStatusText(
                                            NbBundle.getMessage(DNALiner.class, "ERR_seqformatpasting"));
                                    Toolkit.getDefaultToolkit().beep();
                                }
                                return;

                            }
                        }
                    }
                    // Fallback for elements without a usable SeqProvider; the element's own
                    // sequence must be DNA.
                    if (element instanceof RichSeqElement) {
                        RichSeqElement richSe = (RichSeqElement) element;
                        RichSequence seq = richSe.getSequence();
                        if (seq != null && SeqType.isDNA(seq)) {
                            Edit pasteEdit = new Edit(loc.getMin(), selSeq.length(),
                                    seq);
                            try {
                                parent.edit(pasteEdit);
                            } catch (IndexOutOfBoundsException ex) {
                                logger.log(Level.INFO, parent.getName(), ex);
                                Toolkit.getDefaultToolkit().beep();
                                return;
                            } catch (IllegalAlphabetException ex) {
                                logger.log(Level.INFO, parent.getName(), ex);
                                Toolkit.getDefaultToolkit().beep();
                                return;
                            }
                        } else {
                            StatusDisplayer.getDefault().setStatusText(
                                    NbBundle.getMessage(DNALiner.class, "ERR_seqformatpasting"));
                            Toolkit.getDefaultToolkit().beep();
                        }
                        return;
                    }
                }
                // Text is the last resort and is applied through SeqpadEditTask rather than a
                // direct Edit; empty or missing text does nothing.
                String txt = getTransferText(t);
                if (txt != null && txt.length() > 0) {
                    applyEdit(selSeq, txt, parent, false);
                }
            }
        }

    }

    private static String getTransferText(Transferable t) {
        // Prefers the exact stringFlavor, then a text/plain flavor, then any text flavor read
        // through its Reader.
        DataFlavor[] flavors = DataTransferUtil.getFlavors(t);

        DataFlavor stringFlavor = null;
        for (int i = 0; i < flavors.length; i++) {
            DataFlavor dataFlavor = flavors[i];
            if (dataFlavor.equals(DataFlavor.stringFlavor)) {
                stringFlavor = dataFlavor;
                break;
            }
        }
        String txt = null;
        if (stringFlavor != null) { // String flavor
            try {
                // A failure to read the data is logged at FINE and yields an empty string, which
                // paste then ignores.
                txt = (String) t.getTransferData(stringFlavor);
            } catch (UnsupportedFlavorException ex) {
                logger.log(Level.FINE, "Issue!!", ex);
                txt = "";
            } catch (IOException ex) {
                logger.log(Level.FINE, "Issue!!", ex);
                txt = "";
            }
        } else {
            stringFlavor = null;
            for (int i = 0; i < flavors.length; i++) {
                DataFlavor dataFlavor = flavors[i];
                // No break, so the last matching text/plain flavor in the array wins; the same
                // holds for the broader text search below.
                if ("text".equals(dataFlavor.getPrimaryType()) && "plain".equals(dataFlavor.getSubType())) {
                    stringFlavor = dataFlavor;
                }
            }
            if (stringFlavor == null) {
                for (int i = 0; i < flavors.length; i++) {
                    DataFlavor dataFlavor = flavors[i];
                    if ("text".equals(dataFlavor.getPrimaryType())) {
                        stringFlavor = dataFlavor;
                    }
                }
            }
            if (stringFlavor != null) {
                try {
                    Reader reader = stringFlavor.getReaderForText(t);
                    StringBuilder sb = new StringBuilder();
                    char[] buffer = new char[1024];
                    int len;
                    // Reads in 1024-character chunks until read returns -1.
                    while (((len = reader.read(buffer)) >= 0)) {
                        sb.append(buffer, 0, len);
                    }
                    txt = sb.toString();
                } catch (Exception ex) {
                    logger.log(Level.FINE, "Issue!!", ex);
                    txt = "";
                }
            } else {
                txt = "";
            }
        }
        return txt;
    }

    @Override
    public final boolean canEdit(SequenceViewerComponent lastActive, Object editAction) {

        // Delete needs a caret selection, as copying does; every other action is allowed.
        if ("delete".equals(editAction)) { //NOI18N
            return canCopy();
        }

        return true;
    }

}
