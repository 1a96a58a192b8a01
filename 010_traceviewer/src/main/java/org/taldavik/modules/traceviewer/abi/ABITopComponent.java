/*
 * Shows an ABI trace panel in a scroll pane as one element of a multiview window, with a toolbar
 * that is built on first request. It listens to its data object. A cutoff change is pushed
 * straight into the panel, and any other property change refreshes the title. Titles are always
 * set on the event thread and, once setMultiViewCallback has supplied the enclosing window, are
 * copied onto that window too. Requests to become visible or active, and the close check, go
 * through that callback.
 */
package org.taldavik.modules.traceviewer.abi;

import java.awt.BorderLayout;
import java.awt.EventQueue;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.Collections;

import javax.swing.JComponent;
import javax.swing.JScrollPane;

import org.taldavik.ibe.taldavik.actions.ClosingViewAction;
import org.netbeans.core.spi.multiview.CloseOperationState;
import org.netbeans.core.spi.multiview.MultiViewElement;
import org.netbeans.core.spi.multiview.MultiViewElementCallback;
import org.netbeans.core.spi.multiview.MultiViewFactory;
import org.openide.text.DataEditorSupport;
import org.openide.util.WeakListeners;
import org.openide.windows.CloneableTopComponent;
import org.openide.windows.TopComponent;

/**
 * The trace tab of an ABI file: the trace panel in a scroll pane, with the cutoff toolbar.
 */
final class ABITopComponent extends CloneableTopComponent implements MultiViewElement, PropertyChangeListener {

    /**
     * The fields are transient, and PERSISTENCE_NEVER keeps the tab from being stored, so they are
     * never restored from a saved state.
     */
    private transient ABIDataObject dataObject;
    private transient ABITracePanel panel;
    private transient JComponent toolbar;
    private transient MultiViewElementCallback multiViewCallback;

    ABITopComponent(ABIDataObject dobj) {
        dataObject = dobj;
        panel = new ABITracePanel(dobj);
        setLayout(new BorderLayout());
        add(new JScrollPane(panel), BorderLayout.CENTER);

        // Through WeakListeners the data object holds this tab only weakly, so a closed tab can be
        // collected while the file stays open.
        dobj.addPropertyChangeListener(WeakListeners.propertyChange(this, dobj));
        // The tab exposes the node's lookup, so the global context sees the same objects as when
        // the file's node is selected.
        associateLookup(dobj.getNodeDelegate().getLookup());
        updateDisplayName();
    }

    @Override
    public final int getPersistenceType() {
        return PERSISTENCE_NEVER;
    }

    /**
     * New cutoffs are shown in the panel; a rename or modification refreshes the title.
     */
    @Override
    public final void propertyChange(PropertyChangeEvent evt) {
        if (ABIDataObject.PROP_CUTOFFS.equals(evt.getPropertyName())) {
            // The new value must be an int array of at least two entries; entries 0 and 1 go to
            // setCutoffs in that order.
            int[] cuts = (int[]) evt.getNewValue();
            panel.setCutoffs(cuts[0], cuts[1]);
            panel.repaint();
        } else {
            updateDisplayName();
        }
    }

    final void updateDisplayName() {
        // Property events may arrive on any thread; off the event thread the refresh is posted
        // with invokeLater instead of run at once.
        if (EventQueue.isDispatchThread()) {
            refreshTitles();
        } else {
            EventQueue.invokeLater(new Runnable() {

                @Override
                public final void run() {
                    refreshTitles();
                }
            });
        }
    }

    private void refreshTitles() {
        // Once the data object is no longer valid, its name and file are not read and the titles
        // stay as they are.
        if (!dataObject.isValid()) {
            return;
        }
        // The name is annotated as plain text, not HTML, marked when modified and marked read-only
        // when the primary file cannot be written.
        String name = DataEditorSupport.annotateName(dataObject.getName(), false, dataObject.isModified(),
                !dataObject.getPrimaryFile().canWrite());
        String htmlName = "<html>" + name + "</html>";
        setDisplayName(name);
        setHtmlDisplayName(htmlName);
        // The callback is null until setMultiViewCallback runs; from then on the enclosing top
        // component gets the same titles.
        if (multiViewCallback != null) {
            TopComponent tc = multiViewCallback.getTopComponent();
            tc.setDisplayName(name);
            tc.setHtmlDisplayName(htmlName);
        }
    }

    @Override
    public final void componentOpened() {
        super.componentOpened();
    }

    @Override
    public final void componentClosed() {
        super.componentClosed();
    }

    @Override
    public final void componentShowing() {
        super.componentShowing();
        updateDisplayName();
    }

    @Override
    public final void componentHidden() {
        super.componentHidden();
    }

    @Override
    public final void componentActivated() {
        super.componentActivated();
    }

    @Override
    public final void componentDeactivated() {
        super.componentDeactivated();
    }

    @Override
    public final void requestVisible() {
        // Inside a multiview the enclosing window is asked through the callback; alone, the
        // request goes to this component itself.
        if (multiViewCallback != null) {
            multiViewCallback.requestVisible();
        } else {
            super.requestVisible();
        }
    }

    @Override
    public final void requestActive() {
        if (multiViewCallback != null) {
            multiViewCallback.requestActive();
        } else {
            super.requestActive();
        }
    }

    @Override
    public final JComponent getVisualRepresentation() {
        return this;
    }

    @Override
    public final JComponent getToolbarRepresentation() {
        // Built once, on first request, and reused afterwards.
        if (toolbar == null) {
            toolbar = new ABIToolBar(panel, dataObject).getToolBar();
        }
        return toolbar;
    }

    @Override
    public final void setMultiViewCallback(MultiViewElementCallback callback) {
        multiViewCallback = callback;
        // The title is refreshed now that the enclosing window is known, so that window receives
        // it.
        updateDisplayName();
    }

    /**
     * Closing is allowed while another clone is open; otherwise the close is handed to
     * ClosingViewAction for the data object, which ABIEditorSupport.CloseHandler expects.
     */
    @Override
    public final CloseOperationState canCloseElement() {
        // This needs setMultiViewCallback to have run, and the enclosing top component must be a
        // CloneableTopComponent.
        CloneableTopComponent tc = (CloneableTopComponent) multiViewCallback.getTopComponent();
        int countWin = Collections.list(tc.getReference().getComponents()).size();
        // More than one clone in the reference means another window still shows the file, so this
        // one may close directly.
        if (countWin > 1) {
            return CloseOperationState.STATE_OK;
        }
        // An empty warning text; ClosingViewAction for this data object carries out the close.
        return MultiViewFactory.createUnsafeCloseState("", new ClosingViewAction(dataObject), null);
    }
}
