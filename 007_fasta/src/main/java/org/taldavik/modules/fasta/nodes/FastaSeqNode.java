/*
 * Shows one FASTA sequence element as a NetBeans node with a fixed action menu, open as the
 * default action, and rename, delete and a name property that all edit the underlying element.
 * Every change to the source runs through SrcEditSupport as a user edit. Renaming and deletion are
 * allowed only while the source is writable. Node equality and hash code follow the wrapped
 * element, and a serializable handle lets the node be rebuilt later through the default node
 * factory.
 */
package org.taldavik.modules.fasta.nodes;

import java.awt.Toolkit;
import java.beans.PropertyEditor;
import java.io.IOException;
import java.lang.ref.Reference;
import java.lang.ref.SoftReference;
import java.lang.reflect.InvocationTargetException;
import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.Action;

import org.mellavio.modules.biocore.actions.SequenceAnalysisContextAction;
import org.mellavio.modules.biocore.sequences.RichIdentifier;
import org.mellavio.modules.seqformat.source.Element;
import org.mellavio.modules.seqformat.source.SeqElement;
import org.mellavio.modules.seqformat.source.SrcEditSupport;
import org.mellavio.modules.seqformat.source.SrcException;
import org.taldavik.ibe.seqcore.actions.ExportSequenceContextAction;
import org.taldavik.ibe.seqcore.actions.SequenceOperationsContextActionInline;
import org.taldavik.ibe.seqcore.datatransfer.SequencePasteContextActionInline;
import org.taldavik.ibe.seqcore.sequences.RichIdentifierEditor;
import org.taldavik.ibe.seqcore.sequences.SequenceProperties;
import org.taldavik.modules.fasta.source.FastaSeqElement;
import org.taldavik.modules.fasta.ui.JustifySequenceAction;
import org.taldavik.modules.seqformat.nodes.SeqElementNode;
import org.openide.actions.CopyAction;
import org.openide.actions.CutAction;
import org.openide.actions.DeleteAction;
import org.openide.actions.OpenAction;
import org.openide.actions.PropertiesAction;
import org.openide.actions.RenameAction;
import org.openide.actions.ToolsAction;
import org.openide.nodes.Node;
import org.openide.nodes.PropertySupport;
import org.openide.util.HelpCtx;
import org.openide.util.NbBundle;
import org.openide.util.actions.SystemAction;

public class FastaSeqNode extends SeqElementNode {
    private static final Logger LOGGER = Logger.getLogger(FastaSeqNode.class.getName());

    /** Array of node actions. This is template for getActions() */
    private static final Action[] ACTIONS = new Action[] {
        SystemAction.get(OpenAction.class),
        null,
        SystemAction.get(SequenceAnalysisContextAction.class),
        SystemAction.get(ExportSequenceContextAction.class),
        SystemAction.get(SequenceOperationsContextActionInline.class),
        SystemAction.get(JustifySequenceAction.class),
        null,
        SystemAction.get(CutAction.class),
        SystemAction.get(CopyAction.class),
        SystemAction.get(SequencePasteContextActionInline.class),
        null,
        SystemAction.get(DeleteAction.class),
        SystemAction.get(RenameAction.class),
        null,
        SystemAction.get(ToolsAction.class),
        SystemAction.get(PropertiesAction.class)
    };

     /**
     * C'tor, takes SequenceElement.
     * @param el The core SequenceElement of this node
     *
     */
    public FastaSeqNode (SeqElement el) {
        super(el);
    }

    // overrides of SeqElementNode methods
    public HelpCtx getHelpCtx() {
        // No specific help topic is given, so the platform default help applies.
        return HelpCtx.DEFAULT_HELP;
    }

    public Action[] getActions(boolean context) {
        // The same shared array is returned on every call, whatever the context flag, and its null
        // entries act as menu separators.
        return ACTIONS ;
    }

    public Action getPreferredAction() {
        // The open action, also the first entry of ACTIONS, serves as the node's default action.
        return (SystemAction.get(OpenAction.class)) ;
    }

    protected Node.Property createSeqNameProperty() {
        // The name property is created as writable, and its edits still go through SrcEditSupport.
        return new FastaEditorPropertySupport(element, true);
    }

    /** We can rename the sequence if the source is writable */
    public boolean canRename() {
        return SrcEditSupport.isWriteable(element);
    }

    public void setName(final String name) {
        try {
            // The identifier swap runs as one atomic user edit on the element.
            SrcEditSupport.invokeAtomicAsUser(element, new SrcEditSupport.ExceptionalRunnable() {
                public final void run() throws SrcException {
                    // This cast throws ClassCastException if the element's identifier is not a
                    // RichIdentifier.
                    RichIdentifier oldRI = (RichIdentifier)element.getIdentifier();
                    // Only the name changes: namespace, accession and version come from the old
                    // identifier, and the identifier and description are copied across on the next
                    // lines, so a rename keeps the accession as it was.
                    RichIdentifier newRI = RichIdentifier.create(oldRI.getNamespace(), name,
                                                                 oldRI.getAccession(), oldRI.getVersion());
                    newRI.setIdentifier(oldRI.getIdentifier());
                    newRI.setDescription(oldRI.getDescription());
                    element.setIdentifier(newRI);
                }
            });
        } catch (IOException ioe) {
            ResourceBundle bundle = NbBundle.getBundle(FastaSeqNode.class);
            String m = bundle.getString("MES_cannotrename");
            IllegalStateException ise = new IllegalStateException(m);
            ise.initCause(ioe);
            // A failed rename only beeps and logs the IOException at WARNING level, and setName
            // then returns normally.
            Toolkit.getDefaultToolkit().beep();
            LOGGER.log(Level.WARNING, ioe.getLocalizedMessage(), ioe);
        }
    }

    /** We can remove the element if the source is writeable. */
    public boolean canDestroy() {
        return SrcEditSupport.isWriteable(element);
    }

    /** Removes the seq from sequence source.*/
    public void destroy() throws IOException {
        // The element is taken off its source first, and the node itself is destroyed only if that
        // edit finished without an IOException.
        SrcEditSupport.invokeAtomicAsUser(element, new SrcEditSupport.ExceptionalRunnable() {
            public final void run() throws SrcException {
                SeqElement el = element;
                el.getSource().removeSeqElement(el);
            }
        });

        super.destroy();
    }

    public boolean equals(Object oth) {
        boolean eq = false;
        // Two nodes are equal when they wrap equal elements, and hashCode uses the same element,
        // so the two stay consistent in hashed collections.
        if(oth instanceof FastaSeqNode)
            eq = element.equals(((FastaSeqNode)oth).element);

        return eq;
    }

    public int hashCode() {
        return element.hashCode();
    }

    /* (non-Javadoc)
     * @see org.openide.nodes.Node#getHandle()
     */
    @Override
    public Handle getHandle() {
        // A handle from the superclass takes precedence. Only when it gives none is the element
        // wrapped in SeqNodeHandle, together with whether its source is writable at this moment.
        Handle handle = super.getHandle();
        if(handle != null)
            return handle;

        return new SeqNodeHandle(element, SrcEditSupport.isWriteable(element));
    }

    /**
     * Handle that emulates old element node handles.
     */
    private static final class SeqNodeHandle implements Node.Handle {
        private static final long serialVersionUID =1;
        /** Element represented by the node. */
        private final Element element;

        /** True if writable.
         * @serial */
        private final boolean writable;

        public SeqNodeHandle(Element element, boolean writable) {
            this.element = element;
            this.writable = writable;
        }

        /**
         * Rebuilds a fresh node through the shared default factory, which works only for FASTA
         * sequence elements; any other element yields an IOException.
         */
        public final Node getNode() throws IOException {
            DefaultNodeFactory f = DefaultNodeFactory.DEFAULT_FACTORY;

            // assign proper kind of node
            if(element instanceof FastaSeqElement)
                return f.createSeqNode((SeqElement)element);

            throw new IOException("This element "  // NOI18N
                                  + element + " cannot restore its node"); // NOI18N
        }

        @Override
        public final String toString() {
            return "ElementNodeHandle[" + element + "]"; // NOI18N
        }
    }

    /**
     * The sequence name property is typed as RichIdentifier and edited through a
     * RichIdentifierEditor. Being an inner class, it also holds a reference to the enclosing node.
     */
    public class FastaEditorPropertySupport extends PropertySupport<RichIdentifier> {
        private final SeqElement element;

        /** Soft ref to the editor. */
        private Reference<PropertyEditor> editorRef;

        private final Logger logger = Logger.getLogger(FastaEditorPropertySupport.class.getName());

        public FastaEditorPropertySupport(SeqElement element, boolean writable) {
            super("seqname", RichIdentifier.class,    // NOI18N
                  NbBundle.getMessage(SequenceProperties.class, "PROP_name"), // NOI18N
                  NbBundle.getMessage(SequenceProperties.class, "HINT_name"), // NOI18N
                  true, writable);
            this.element = element;
            // Turns off plain-text editing, so the value changes only through the custom editor.
            setValue("canEditAsText", Boolean.FALSE); // NOI18N
        }

        public PropertyEditor getPropertyEditor() {
            // The editor is held by a soft reference and is rebuilt whenever the reference is
            // empty or has been cleared by the garbage collector.
            PropertyEditor e = editorRef == null ? null : editorRef.get();
            if(e == null) {
                e = new RichIdentifierEditor();
                editorRef = new SoftReference<PropertyEditor>(e);
            }
            return e;
        }

        public RichIdentifier getValue() {
            // Throws ClassCastException if the element's identifier is not a RichIdentifier.
            return RichIdentifier.class.cast(element.getIdentifier());
        }

        public void setValue(final RichIdentifier newValue) throws IllegalArgumentException, IllegalAccessException, InvocationTargetException {
            // A read-only property ignores the edit with a beep, while a null value beeps and
            // throws IllegalArgumentException.
            if(!canWrite()) {
                Toolkit.getDefaultToolkit().beep();
                return;
            }
            if(newValue==null) {
                Toolkit.getDefaultToolkit().beep();
                throw new IllegalArgumentException();
            }
            final RichIdentifier oldValue = (RichIdentifier)element.getIdentifier();
            // An equal value leaves the element untouched. Otherwise the incoming object itself
            // receives the old identifier and description, so only the fields chosen in the editor
            // change.
            if(!newValue.equals(oldValue)) {
                newValue.setIdentifier(oldValue.getIdentifier());
                newValue.setDescription(oldValue.getDescription());

                final SeqElement el = element;
                try {
                    // Unlike setName, this update uses runAsUser rather than invokeAtomicAsUser,
                    // and a SrcException reaches the caller wrapped in an
                    // InvocationTargetException.
                    SrcEditSupport.runAsUser(el, new SrcEditSupport.ExceptionalRunnable() {
                        public final void run() throws SrcException {
                            element.setIdentifier(newValue);
                        }
                    });
                } catch(SrcException ex) {
                    throw new InvocationTargetException(ex);
                }
            }
        }
    }
}
