/*
 * Shows and edits the description and comment text of whichever sequence is currently selected in
 * a SequenceDataObject, as one element of a NetBeans multiview. The data object's "selected"
 * property changes reach propertyChange, and showElement then moves the BioJava change listeners
 * to the new sequence, fills the fields and points the proxy lookup at a node for it. Later
 * COMMENT or DESCRIPTION changes on that sequence come back through postChange, which refreshes
 * the fields on the event thread unless suspendChange is set. The register button posts a
 * background atomic edit that writes the fields back and keeps the comment's "FT " feature lines.
 * The tab title joins the file name with the sequence identifier and is pushed to the enclosing
 * multiview window.
 */
package org.taldavik.modules.seqfiles.views;

import java.awt.EventQueue;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.IOException;
import java.util.Collections;
import java.util.Set;

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.text.BadLocationException;

import org.mellavio.modules.biocore.sequences.RichIdentifier;
import org.biojava.utils.ChangeEvent;
import org.biojava.utils.ChangeListener;
import org.biojava.utils.ChangeVetoException;
import org.biojavax.Comment;
import org.biojavax.SimpleComment;
import org.biojavax.bio.BioEntry;
import org.biojavax.bio.seq.RichSequence;
import org.taldavik.ibe.taldavik.actions.ClosingViewAction;
import org.taldavik.ibe.seqcore.sequences.AtomicModifiable;
import org.taldavik.modules.seqfiles.SequenceDataObject;
import org.taldavik.modules.seqformat.nodes.DefaultSeqNodeFactory;
import org.taldavik.modules.seqformat.nodes.SeqNodeFactory;
import org.taldavik.modules.seqformat.source.RichSeqElement;
import org.taldavik.modules.seqformat.source.SeqEditSupport;
import org.netbeans.core.spi.multiview.CloseOperationState;
import org.netbeans.core.spi.multiview.MultiViewElement;
import org.netbeans.core.spi.multiview.MultiViewElementCallback;
import org.netbeans.core.spi.multiview.MultiViewFactory;
import org.openide.loaders.DataObject;
import org.openide.nodes.Node;
import org.openide.text.DataEditorSupport;
import org.openide.util.Exceptions;
import org.openide.util.Lookup;
import org.openide.util.Mutex;
import org.openide.util.RequestProcessor;
import org.openide.util.WeakListeners;
import org.openide.util.lookup.ProxyLookup;
import org.openide.windows.CloneableTopComponent;
import org.openide.windows.TopComponent;

public final class CommentTopComponent extends CloneableTopComponent implements PropertyChangeListener, ChangeListener, MultiViewElement {

    /**
     * Created lazily by getToolbarRepresentation as an empty panel, so the multiview toolbar area
     * for this element stays blank.
     */
    private transient JComponent toolbarPanel;

    /**
     * Set by the multiview framework; while it is null, requestVisible and requestActive fall back
     * to the plain TopComponent behaviour and applyDisplayName only titles this component.
     */
    private transient MultiViewElementCallback callback;

    private transient SequenceDataObject dataObject;

    /**
     * The sequence whose COMMENT and DESCRIPTION changes this view listens to; null when nothing
     * is selected or after the component closes, and postChange does nothing while it is null.
     */
    private transient RichSequence sequence;

    /**
     * Kept as a single lookup instance handed to associateLookup, so listeners on this view's
     * lookup stay attached while its delegates are swapped between the file node and a sequence
     * node.
     */
    private transient SwitchableLookup proxyLookup;

    /**
     * Raised by the register edit while it writes to the sequence, so that the change events
     * caused by its own writes do not make postChange rewrite the fields halfway through.
     */
    private boolean suspendChange;

    /**
     * Creates the comment view for the given data object.
     */
    public CommentTopComponent(final DataObject dataObject) {
        super();

        initComponents();

        setName(Bundle.getCommentTopComponentName());
        setToolTipText(Bundle.getCommentTopComponentHint());

        // The cast requires a SequenceDataObject; any other DataObject throws ClassCastException
        // here.
        this.dataObject = (SequenceDataObject) dataObject;
        // A weak listener lets the data object be kept without it holding this view in memory.
        dataObject.addPropertyChangeListener(WeakListeners.propertyChange(this, dataObject));

        // Starts empty and gets the file node's lookup before associateLookup, so until a sequence
        // is selected the view's context is the file node.
        proxyLookup = new SwitchableLookup(new Lookup[0]);
        final Node nodeDelegate = this.dataObject.getNodeDelegate();
        proxyLookup.replaceLookups(new Lookup[]{nodeDelegate.getLookup()});
        associateLookup(proxyLookup);

        final RichSeqElement elementSelected;
        // Picks up a selection that was made before this view existed; otherwise the view shows
        // nothing until the next "selected" event.
        if ((elementSelected = this.dataObject.getElementSelected()) != null) {
            showElement(elementSelected);
        }

        updateDisplayName();
    }

    /**
     * Synchronized because selection events and the constructor may call it from different
     * threads. Reselecting the sequence already shown returns at once, without refreshing the
     * fields or the title.
     */
    private synchronized void showElement(final RichSeqElement element) {
        if (sequence != null) {
            if (element != null && element.getSequence() == sequence) {
                return;
            }

            // Both listener registrations must be removed before the field is cleared, or the old
            // sequence would keep refreshing this view.
            sequence.removeChangeListener(this, BioEntry.COMMENT);
            sequence.removeChangeListener(this, BioEntry.DESCRIPTION);
            sequence = null;
            commentTextArea.setText(null);
        }

        final Node node;
        if (element != null) {
            final RichSequence sequence;
            (sequence = element.getSequence()).addChangeListener(this, BioEntry.COMMENT);
            sequence.addChangeListener(this, BioEntry.DESCRIPTION);
            this.sequence = sequence;

            descriptionText.setText(this.sequence.getDescription());

            final Set comments;
            // Unlike postChange, which shows only the first comment, every comment is stripped and
            // concatenated here. With no comments the text area is not written.
            if ((comments = this.sequence.getComments()) != null && !comments.isEmpty()) {
                final StringBuilder builder = new StringBuilder();
                for (Object c : comments) {
                    Comment comment;
                    final String stripFeatureLines = stripFeatureLines(comment = (Comment) c);
                    builder.append(stripFeatureLines);
                }
                try {
                    // Removes everything from offset 0 to the current length, a range that is
                    // always valid, so the ignored BadLocationException does not occur in
                    // practice.
                    commentTextArea.getDocument().remove(0, commentTextArea.getDocument().getLength());
                } catch (BadLocationException ex) {
                }
                commentTextArea.append(builder.toString());
            }

            final Lookup lookup = this.dataObject.getLookup();
            // Wraps the sequence in a fresh RichSeqElement node built with the data object's
            // lookup, so the view's context describes the selected sequence rather than the whole
            // file.
            node = ((SeqNodeFactory) DefaultSeqNodeFactory.DEFAULT_FACTORY).createRichSeqNode(new RichSeqElement(sequence), null, lookup);
        } else {
            node = this.dataObject.getNodeDelegate();
        }

        // A null node leaves the view with an empty context rather than stale lookups.
        if (node != null) {
            proxyLookup.replaceLookups(new Lookup[]{node.getLookup()});
        } else {
            proxyLookup.replaceLookups(new Lookup[0]);
        }

        updateDisplayName();
    }

    final void updateDisplayName() {
        // Names are set only on the event dispatch thread; a call from any other thread is queued
        // with invokeLater.
        if (EventQueue.isDispatchThread()) {
            applyDisplayName();
        } else {
            EventQueue.invokeLater(new Runnable() {
                @Override
                public void run() {
                    applyDisplayName();
                }
            });
        }
    }

    protected final String messageName() {
        // An invalid data object, for example one whose file is gone, yields an empty title.
        if (false == dataObject.isValid()) {
            return "";
        }

        String name = dataObject.getName();

        final RichIdentifier identifier;
        final String displayName;
        // The identifier suffix is added only for a non-empty display name; for example, file
        // "seqs" and identifier "ABC1" give "seqs - ABC1" before the modified and read-only
        // markers are added.
        if (sequence != null
                && (displayName = (identifier = RichIdentifier.create(sequence)).getDisplayName()) != null
                && displayName.length() > 0) {

            name += " - " + displayName;
        }

        // Passes html as false and leaves the html wrapping to applyDisplayName.
        return DataEditorSupport.annotateName(name, false, dataObject.isModified(), !dataObject.getPrimaryFile().canWrite());
    }

    private void applyDisplayName() {
        final String name = messageName();
        final String html = "<html>" + name + "</html>";

        setDisplayName(name);
        setHtmlDisplayName(html);

        // Within a multiview the visible tab belongs to the callback's top component, so the same
        // plain and HTML names are copied onto it.
        if (callback != null) {
            final TopComponent topComponent;
            (topComponent = callback.getTopComponent()).setDisplayName(name);
            topComponent.setHtmlDisplayName(html);
        }
    }

    @Override
    public final int getPersistenceType() {
        // Never persisted, so the window system does not restore this view in a later session.
        return TopComponent.PERSISTENCE_NEVER;
    }

    @Override
    public final void componentOpened() {
        super.componentOpened();
    }

    @Override
    public final void componentClosed() {
        // Dropping the sequence makes postChange ignore any further events while the view is
        // closed.
        super.componentClosed();

        sequence = null;
        commentTextArea.setText(null);
    }

    @Override
    public final void componentDeactivated() {
        super.componentDeactivated();
    }

    @Override
    public final void componentActivated() {
        super.componentActivated();
        // Refreshed on activation so the modified and read-only markers match the file's current
        // state.
        updateDisplayName();
    }

    @Override
    public final void componentShowing() {
        super.componentShowing();
        // Same refresh when the view becomes visible.
        updateDisplayName();
    }

    @Override
    public final void componentHidden() {
        super.componentHidden();
    }

    /**
     * Requests visibility through the multiview callback when one is set.
     */
    @Override
    public final void requestVisible() {
        if (callback != null) {
            callback.requestVisible();
        } else {
            super.requestVisible();
        }
    }

    /**
     * Requests activation through the multiview callback when one is set.
     */
    @Override
    public final void requestActive() {
        if (callback != null) {
            callback.requestActive();
        } else {
            super.requestActive();
        }
    }

    @Override
    public final JComponent getVisualRepresentation() {
        // The component is its own visual representation inside the multiview.
        return this;
    }

    @Override
    public final JComponent getToolbarRepresentation() {
        if (toolbarPanel == null) {
            toolbarPanel = new JPanel();
        }
        return toolbarPanel;
    }

    @Override
    public final void setMultiViewCallback(final MultiViewElementCallback callback) {
        this.callback = callback;
    }

    @Override
    public final CloseOperationState canCloseElement() {
        final TopComponent topComponent;
        // Counts the open clones that share the enclosing CloneableTopComponent's reference;
        // closing one of several is always allowed.
        int size = Collections.list(((CloneableTopComponent) (topComponent = callback.getTopComponent())).getReference().
                getComponents()).size();
        if (size > 1) {
            return CloseOperationState.STATE_OK;
        } else {
            // For the last clone an unsafe close state is returned, with a ClosingViewAction for
            // the data object as its proceed action, leaving the decision to the multiview close
            // handling.
            return MultiViewFactory.createUnsafeCloseState("", new ClosingViewAction(dataObject), null);
        }
    }

    @Override
    public final void propertyChange(final PropertyChangeEvent event) {
        // Only "selected" is handled; a null new value clears the view back to the file node.
        if ("selected".equals(event.getPropertyName())) {
            showElement((RichSeqElement) event.getNewValue());
        }
    }

    @Override
    public final void preChange(final ChangeEvent event) throws ChangeVetoException {
        // ignore
    }

    @Override
    public final void postChange(final ChangeEvent event) {
        // sequence might be null when sequence has been removed
        if (sequence != null && !suspendChange) {
            // BioJava events can arrive on any thread; Mutex.EVENT.writeAccess runs the refresh on
            // the event dispatch thread, immediately if already there and queued otherwise.
            Mutex.EVENT.writeAccess(new Runnable() {
                @Override
                public void run() {
                    // the sequence may have been cleared before this runs
                    if (sequence == null) {
                        try {
                            commentTextArea.getDocument().remove(0, commentTextArea.getDocument().getLength());
                        } catch (BadLocationException e) {
                        }
                        return;
                    }
                    // Shows the first comment only, stripped of feature lines, replacing whatever
                    // the text area held; no comments leaves it empty.
                    descriptionText.setText(sequence.getDescription());

                    final Set comments;
                    if ((comments = sequence.getComments()) != null && !comments.isEmpty()) {
                        Comment comment;
                        final String stripFeatureLines = stripFeatureLines(comment = (Comment) comments.iterator().next());

                        try {
                            commentTextArea.getDocument().remove(0, commentTextArea.getDocument().getLength());
                        } catch (BadLocationException e) {
                        }

                        commentTextArea.append(stripFeatureLines);
                    } else {
                        try {
                            commentTextArea.getDocument().remove(0, commentTextArea.getDocument().getLength());
                        } catch (BadLocationException ex) {
                        }
                    }
                }
            });
        }
    }

    // keeps the non-empty lines before the first feature table and after it, up to the next feature line
    private static String stripFeatureLines(Comment comment) {
        // Example: "A\n\nFT x\nFT y\nB\nFT z\nC" keeps A, skips the blank line, skips the first
        // block, keeps B, then stops at "FT z", so the result is "A\nB\n" and C is never shown.
        final String text = comment.getComment();
        final StringBuilder builder = new StringBuilder();

        // With "\n" tried before "\r\n", a CRLF ending yields an extra empty line, which the
        // isEmpty checks then drop.
        final String[] lines = text.split("\\n|\\r|\\r\\n");
        int i;
        for (i = 0; i < lines.length; i++) {
            // Only empty lines are skipped; whitespace-only lines are kept, unlike filter.
            if (lines[i].startsWith("FT ")) {
                break;
            } else if (!lines[i].isEmpty()) {
                builder.append(lines[i]);
                builder.append('\n');
            }
        }

        // skip feature table
        for (; i < lines.length; i++) {
            if (!lines[i].startsWith("FT ")) {
                break;
            }
        }

        for (; i < lines.length; i++) {
            if (lines[i].startsWith("FT ")) {
                break;
            } else if (!lines[i].isEmpty()) {
                builder.append(lines[i]);
                builder.append('\n');
            }
        }

        return builder.toString();
    }

    /**
     * Makes ProxyLookup's protected setLookups reachable from the view, so the delegates can be
     * replaced in place.
     */
    static final class SwitchableLookup extends ProxyLookup {

        SwitchableLookup(final Lookup[] lookups) {
            super(lookups);
        }

        final void replaceLookups(final Lookup[] lookups) {
            this.setLookups(lookups);
        }
    }

    /**
     * This method is called from within the constructor to initialize the form.
     */
    //<editor-fold defaultstate="collapsed" desc="Generated Code">//GEN-BEGIN:initComponents
    private void initComponents() {

        jScrollPane1 = new javax.swing.JScrollPane();
        commentTextArea = new javax.swing.JTextArea();
        registerButton = new javax.swing.JButton();
        descriptionLabel = new javax.swing.JLabel();
        descriptionText = new javax.swing.JTextField();
        notesLabel = new javax.swing.JLabel();

        // Generated layout code; the later font and column settings near the end override some
        // values set here.
        setFont(new java.awt.Font("Monospaced", 0, 13)); // NOI18N

        jScrollPane1.setFocusable(false);

        commentTextArea.setColumns(20);
        commentTextArea.setLineWrap(true);
        commentTextArea.setRows(5);
        commentTextArea.setWrapStyleWord(true);
        commentTextArea.setBorder(null);
        jScrollPane1.setViewportView(commentTextArea);

        // The only action wiring: the register button runs registerButtonActionPerformed.
        org.openide.awt.Mnemonics.setLocalizedText(registerButton, org.openide.util.NbBundle.getMessage(CommentTopComponent.class, "CommentTopComponent.registerButton.text")); // NOI18N
        registerButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                registerButtonActionPerformed(evt);
            }
        });

        org.openide.awt.Mnemonics.setLocalizedText(descriptionLabel, org.openide.util.NbBundle.getMessage(CommentTopComponent.class, "CommentTopComponent.descriptionLabel.text")); // NOI18N

        descriptionText.setText(org.openide.util.NbBundle.getMessage(CommentTopComponent.class, "CommentTopComponent.descriptionText.text")); // NOI18N

        org.openide.awt.Mnemonics.setLocalizedText(notesLabel, org.openide.util.NbBundle.getMessage(CommentTopComponent.class, "CommentTopComponent.notesLabel.text")); // NOI18N

        javax.swing.GroupLayout layout = new javax.swing.GroupLayout(this);
        this.setLayout(layout);
        layout.setHorizontalGroup(
            layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                    .addComponent(jScrollPane1, javax.swing.GroupLayout.DEFAULT_SIZE, 530, Short.MAX_VALUE)
                    .addComponent(descriptionText)
                    .addGroup(layout.createSequentialGroup()
                        .addComponent(notesLabel, javax.swing.GroupLayout.PREFERRED_SIZE, 54, javax.swing.GroupLayout.PREFERRED_SIZE)
                        .addGap(0, 476, Short.MAX_VALUE))
                    .addGroup(layout.createSequentialGroup()
                        .addComponent(descriptionLabel, javax.swing.GroupLayout.PREFERRED_SIZE, 98, javax.swing.GroupLayout.PREFERRED_SIZE)
                        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                        .addComponent(registerButton)))
                .addContainerGap())
        );
        layout.setVerticalGroup(
            layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addGap(6, 6, 6)
                .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                    .addComponent(descriptionLabel)
                    .addComponent(registerButton))
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(descriptionText, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.UNRELATED)
                .addComponent(notesLabel)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(jScrollPane1, javax.swing.GroupLayout.DEFAULT_SIZE, 302, Short.MAX_VALUE)
                .addGap(40, 40, 40))
        );

        // Applied after the layout, so the text area ends up with 68 columns rather than the 20
        // set earlier.
        commentTextArea.setFont(new java.awt.Font("Monospaced", 0, 12)); // NOI18N
        commentTextArea.setColumns(68);

        descriptionText.setFont(new java.awt.Font("Monospaced", 0, 12)); // NOI18N
    }// </editor-fold>//GEN-END:initComponents

    private void registerButtonActionPerformed(final java.awt.event.ActionEvent evt_reg) {//GEN-FIRST:event_registerButtonActionPerformed
        // Captures the sequence shown at click time, so the background edit writes to it even if
        // the selection changes before the task runs. Sequences that are not AtomicModifiable are
        // left alone.
        final RichSequence target = sequence;
        if (target == null || false == target instanceof AtomicModifiable) {
            return;
        }

        final SeqEditSupport.BioExceptionalRunnable edit = new SeqEditSupport.BioExceptionalRunnable() {
            @Override
            public void run() {
                // Every return path below, including the no-change return, resets the flag before
                // leaving.
                suspendChange = true;

                final String description;
                // The description is written only when it differs from the sequence's, and the
                // field is then reloaded from the sequence.
                if ((description = descriptionText.getText()) != null
                        && !description.equals(target.getDescription())) {

                    target.setDescription(description);
                }

                descriptionText.setText(target.getDescription());

                final Set comments;
                if ((comments = target.getComments()) != null && !comments.isEmpty()) {
                    final Comment comment = (Comment) comments.iterator().next();
                    String text = commentTextArea.getText();
                    // Compares the raw stored comment with the displayed text; since the area
                    // shows stripped text, a comment holding feature or blank lines will not match
                    // and is rewritten. For example, a stored "A\n" shown as "A\n" is left as is.
                    if (comment.getComment().equals(text)) {
                        suspendChange = false;
                        return; // no change
                    }

                    // The edited text is filtered and the first feature block of the old comment
                    // is appended. Example: area "A\n \nB" and old "A\nFT x\n" give "A\nB\nFT
                    // x\n". Text that followed the feature block in the old comment now comes
                    // before it.
                    String FT = getFeatureLines(comment);
                    String newText = filter(text);

                    if (FT != null && !FT.isEmpty()) {
                        newText += FT;
                    }

                    // The old comment is replaced by a new SimpleComment that keeps its rank.
                    target.removeComment(comment);
                    target.addComment(new SimpleComment(newText, comment.getRank()));
                } else {
                    // With no existing comment, the area text is added unfiltered as a new comment
                    // of rank 1.
                    final String text = commentTextArea.getText();
                    final SimpleComment comment;
                    comment = new SimpleComment(text, 1);
                    target.addComment(comment);
                }

                final Set comments1;
                // Re-renders the first comment with the same three passes as stripFeatureLines, so
                // the area shows what was stored minus its feature lines.
                if ((comments1 = target.getComments()) != null && !comments1.isEmpty()) {
                    final Comment comment = (Comment) comments1.iterator().next();
                    final StringBuilder builder = new StringBuilder();

                    final String temp = comment.getComment();
                    final String[] lines = temp.split("\\n|\\r|\\r\\n");
                    int i;
                    for (i = 0; i < lines.length; i++) {
                        if (lines[i].startsWith("FT ")) {
                            break;
                        } else if (!lines[i].isEmpty()) {
                            builder.append(lines[i]);
                            builder.append('\n');
                        }
                    }

                    // skip feature table
                    for (; i < lines.length; i++) {
                        if (!lines[i].startsWith("FT ")) {
                            break;
                        }
                    }

                    for (; i < lines.length; i++) {
                        if (lines[i].startsWith("FT ")) {
                            break;
                        } else if (!lines[i].isEmpty()) {
                            builder.append(lines[i]);
                            builder.append('\n');
                        }
                    }

                    final String newText = builder.toString();
                    try {
                        commentTextArea.getDocument().remove(0, commentTextArea.getDocument().getLength());
                    } catch (BadLocationException e) {
                    }

                    commentTextArea.append(newText);
                }

                // Refreshes the title, which carries the modified marker.
                updateDisplayName();

                suspendChange = false;
            }
        };

        // Runs on the default RequestProcessor so the click returns at once; an IOException from
        // the atomic edit is only logged.
        Runnable task = new Runnable() {
            @Override
            public void run() {
                try {
                    SeqEditSupport.invokeAtomicOnSequence(target, edit);
                } catch (final IOException ex) {
                    Exceptions.printStackTrace(ex);
                }
            }
        };

        RequestProcessor.getDefault().post(task);

    }//GEN-LAST:event_registerButtonActionPerformed

    // returns the first block of feature table ("FT ") lines of the comment
    private String getFeatureLines(final Comment comment) {
        final String text = comment.getComment();
        final StringBuilder builder = new StringBuilder();

        // "\r\n" is tried first, so CRLF counts as one separator. Example: "A\r\nFT x\r\nFT
        // y\r\nB" gives "FT x\nFT y\n"; with no feature lines the result is an empty string.
        final String[] lines = text.split("\\r\\n|\\n|\\r");
        int i;
        for (i = 0; i < lines.length && !lines[i].startsWith("FT "); i++) {
        }

        // Stops at the first non-feature line, so only the first contiguous block is returned.
        for (; i < lines.length && lines[i].startsWith("FT "); i++) {
            builder.append(lines[i]);
            builder.append('\n');
        }

        return builder.toString();
    }

    // drops empty and whitespace-only lines
    private String filter(final String comment) {
        // Each kept line ends with '\n'; empty input gives an empty string. Example: "A\n \t\nB"
        // gives "A\nB\n".
        final StringBuilder sb = new StringBuilder();
        final String[] lines = comment.split("\\n|\\r|\\r\\n");
        for (int i = 0; i < lines.length; i++) {
            if (!lines[i].isEmpty()) {
                boolean blank = true;
                for (int j = 0; j < lines[i].length(); j++) {
                    if (!Character.isWhitespace(lines[i].charAt(j))) {
                        blank = false;
                        break;
                    }
                }
                if (!blank) {
                    sb.append(lines[i]);
                    sb.append('\n');
                }
            }
        }
        return sb.toString();
    }

    // Variables declaration - do not modify//GEN-BEGIN:variables
    private javax.swing.JTextArea commentTextArea;
    private javax.swing.JLabel descriptionLabel;
    /**
     * Edited by the user and read by the register edit; reloaded from the sequence by showElement,
     * postChange and the edit itself.
     */
    private javax.swing.JTextField descriptionText;
    private javax.swing.JScrollPane jScrollPane1;
    private javax.swing.JLabel notesLabel;
    /**
     * Triggers the background edit that writes the description and comment back to the sequence.
     */
    private javax.swing.JButton registerButton;
    // End of variables declaration//GEN-END:variables
}
