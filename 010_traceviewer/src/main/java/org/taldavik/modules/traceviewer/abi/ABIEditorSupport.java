/*
 * Opens a sequence data object as a multiview window created for the MIMEType.ABI type, without
 * opening status messages. The static factories build its view elements from a lookup context: a
 * trace view that needs an ABIDataObject and a FASTA view that needs a MultiDataObject.
 * CloseHandler decides whether such a window may close, based on the data object's unsaved state.
 */
package org.taldavik.modules.traceviewer.abi;

import java.io.Serializable;

import javax.swing.Action;

import org.mellavio.modules.biocore.seqfiles.SimpleSeqDataObject;
import org.taldavik.ibe.taldavik.actions.ClosingViewAction;
import org.taldavik.modules.seqfiles.views.FASTATopComponent;
import org.taldavik.modules.traceviewer.MIMEType;
import org.netbeans.core.api.multiview.MultiViews;
import org.netbeans.core.spi.multiview.CloseOperationHandler;
import org.netbeans.core.spi.multiview.CloseOperationState;
import org.netbeans.core.spi.multiview.MultiViewElement;
import org.openide.cookies.OpenCookie;
import org.openide.loaders.DataObject;
import org.openide.loaders.MultiDataObject;
import org.openide.loaders.OpenSupport;
import org.openide.util.Lookup;
import org.openide.windows.CloneableOpenSupport;
import org.openide.windows.CloneableTopComponent;

public class ABIEditorSupport extends CloneableOpenSupport implements OpenCookie {

    public static final String MV_TRACEVIEW_ID = "TRACE_TAB";
    public static final String MV_FASTAVIEW_ID = "FASTA_TAB";

    private SimpleSeqDataObject dob;

    public ABIEditorSupport(SimpleSeqDataObject obj) {
        super(new OpenSupport.Env(obj));
        this.dob = obj;
    }

    /**
     * Exposes the protected environment to other classes in this package.
     */
    final CloneableOpenSupport.Env cosEnv() {
        return this.env;
    }

    public SimpleSeqDataObject getDataObject() {
        return dob;
    }

    @Override
    protected CloneableTopComponent createCloneableTopComponent() {
        // The multiview's elements come from the descriptions declared for the ABI MIME type, with
        // the data object as context.
        return MultiViews.createCloneableMultiView(MIMEType.ABI, getDataObject());
    }

    @Override
    protected String messageOpening() {
        return null; // no message on opening
    }

    @Override
    protected String messageOpened() {
        return null; // no message once opened
    }

    public static MultiViewElement createEMBLNoteComponent(Lookup context) {
        // Casts the context's SimpleSeqDataObject to ABIDataObject, so the context must hold an
        // ABI data object.
        return new ABITopComponent((ABIDataObject) context.lookup(SimpleSeqDataObject.class));
    }

    public static MultiViewElement createABIFASTAComponent(Lookup context) {
        return new FASTATopComponent((MultiDataObject) context.lookup(SimpleSeqDataObject.class));
    }

    public static CloseOperationHandler getCloseABIHandler() {
        return new CloseHandler();
    }

    // serializable
    public static class CloseHandler implements CloseOperationHandler, Serializable {

        private static final long serialVersionUID = 1L;

        private transient DataObject seqObject;

        @Override
        public boolean resolveCloseOperation(CloseOperationState[] elements) {
            // Uses the first state whose proceed action is a ClosingViewAction and allows closing
            // only when that action's data object has no unsaved changes.
            for (CloseOperationState element : elements) {
                Action ac = element.getProceedAction();
                if (ac instanceof ClosingViewAction) {
                    seqObject = ((ClosingViewAction) ac).getSeqDataObject();
                    return !seqObject.isModified();
                }
            }
            // Reaching here with no such state trips the assertion when assertions are enabled;
            // otherwise the close is allowed.
            assert false;
            return true;
        }
    }

}
