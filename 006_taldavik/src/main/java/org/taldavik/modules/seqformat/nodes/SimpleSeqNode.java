/*
 * Presents a SeqElement as a node with a fixed context menu, OpenAction as its default action and
 * an editable name property. Renaming and deleting run as atomic user edits through
 * SrcEditSupport. Editing the name property goes through runAsUser instead. Whether the element is
 * writeable decides whether the node can be renamed or destroyed and whether the name property is
 * writable. Equality and hashing follow the wrapped element. When the superclass gives no handle,
 * a fallback handle rebuilds the node through the default factory.
 */
package org.taldavik.modules.seqformat.nodes;

import java.awt.Toolkit;
import java.beans.PropertyEditor;
import java.io.IOException;
import java.lang.ref.Reference;
import java.lang.ref.SoftReference;
import java.lang.reflect.InvocationTargetException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.Action;

import org.mellavio.modules.biocore.actions.SequenceAnalysisContextAction;
import org.mellavio.modules.biocore.sequences.RichIdentifier;
import org.mellavio.modules.seqformat.source.SeqElement;
import org.mellavio.modules.seqformat.source.SrcEditSupport;
import org.mellavio.modules.seqformat.source.SrcException;
import org.taldavik.ibe.seqcore.actions.ExportSequenceContextAction;
import org.taldavik.ibe.seqcore.actions.SequenceOperationsContextActionInline;
import org.taldavik.ibe.seqcore.sequences.RichIdentifierEditor;
import org.taldavik.ibe.seqcore.sequences.SequenceProperties;
import org.taldavik.modules.seqformat.source.SimpleSeqElement;
import org.openide.actions.CopyAction;
import org.openide.actions.CutAction;
import org.openide.actions.DeleteAction;
import org.openide.actions.OpenAction;
import org.openide.actions.PasteAction;
import org.openide.actions.PropertiesAction;
import org.openide.actions.RenameAction;
import org.openide.actions.ToolsAction;
import org.openide.nodes.Node;
import org.openide.nodes.PropertySupport;
import org.openide.util.HelpCtx;
import org.openide.util.Lookup;
import org.openide.util.NbBundle;
import org.openide.util.actions.SystemAction;

/**
 * Representation of a SeqElement with GUI properties and actions.
 */
class SimpleSeqNode extends SeqElementNode {
  private static final Logger logger = Logger.getLogger(
          SimpleSeqNode.class.getName());

  /**
   * A single array shared by every node. The null entries are menu separators that split it into
   * five groups: open; analysis, export and operations; clipboard; delete and rename; tools and
   * properties.
   */
  static private final Action[] actions = new Action[] {
    SystemAction.get(OpenAction.class),
    null,
    SystemAction.get(SequenceAnalysisContextAction.class),
    SystemAction.get(ExportSequenceContextAction.class),
    SystemAction.get(SequenceOperationsContextActionInline.class),
    null,
    SystemAction.get(CutAction.class),
    SystemAction.get(CopyAction.class),
    SystemAction.get(PasteAction.class),
    null,
    SystemAction.get(DeleteAction.class),
    SystemAction.get(RenameAction.class),
    null,
    SystemAction.get(ToolsAction.class),
    SystemAction.get(PropertiesAction.class),
  };

  //******************************************** Constructor & Initializers ***
  public SimpleSeqNode(SeqElement element, Lookup lookup, Lookup openSupportLookup) {
    super(element, lookup, openSupportLookup);
  }

  //******************************************************** Public Methods ***
  @Override
  public HelpCtx getHelpCtx() {
    return HelpCtx.DEFAULT_HELP;
  }

  @Override
  public Action[] getActions(boolean context) {
    // The context flag is ignored and the same shared array is returned each time, so callers must
    // not alter it.
    return actions;
  }

  @Override
  public Action getPreferredAction() {
    return SystemAction.get(OpenAction.class);
  }
  
  @Override
  protected Node.Property createSeqNameProperty() {
    // The property's writable flag is fixed from canRename() when the property is created. A later
    // change in the element's writability is not reflected in it.
    return new SimpleEditorPropertySupport(
            element,
            canRename());
  }

  @Override
  public boolean canRename() {
    return SrcEditSupport.isWriteable(element);
  }

  @Override
  public void setName(final String name) {
    try {
      // The new identifier keeps the old namespace, accession and version and takes only the new
      // name. The identifier and description are copied across afterwards because they are not
      // among create()'s arguments.
      SrcEditSupport.invokeAtomicAsUser(element, new SrcEditSupport.ExceptionalRunnable() {
        @Override
        public final void run() throws SrcException {
          RichIdentifier oldId = (RichIdentifier) element.getIdentifier();
          RichIdentifier newId = RichIdentifier.create(oldId.getNamespace(), name, oldId.getAccession(), oldId.getVersion());
          newId.setIdentifier(oldId.getIdentifier());
          newId.setDescription(oldId.getDescription());
          element.setIdentifier(newId);
        }
      });
    } catch (IOException e) {
      // A failure is reported only by a beep and a WARNING log entry, and setName returns
      // normally.
      String mes = NbBundle.getMessage(SimpleSeqNode.class,
              "MES_cannotrename");
      IllegalStateException ise = new IllegalStateException(mes);
      ise.initCause(e);
      Toolkit.getDefaultToolkit().beep();
      logger.log(Level.WARNING, e.getLocalizedMessage(), e);
    }
  }
  
  @Override
  public boolean canDestroy() {
    return SrcEditSupport.isWriteable(element);
  }

  @Override
  public void destroy() throws IOException {
    // The element is first removed from its source as an atomic user edit. The superclass destroy
    // runs only if that removal did not throw.
    SrcEditSupport.invokeAtomicAsUser(element, new SrcEditSupport.ExceptionalRunnable() {
      @Override
      public final void run() throws SrcException {
        element.getSource().removeSeqElement(element);
      }
    });
    super.destroy();
  }

  @Override
  public boolean equals(Object o) {
    // Two nodes are equal when they wrap equal elements, which matches hashCode below.
    if (o instanceof SimpleSeqNode &&
            element.equals((((SimpleSeqNode)o).element))) {
      return true;
    }
    return false;
  }

  @Override
  public int hashCode() {
    return element.hashCode();
  }

  @Override
  public Node.Handle getHandle() {
    Handle handle;
    // A handle from the superclass takes precedence. The fallback casts the element to
    // SimpleSeqElement, so it throws ClassCastException for any other element type.
    if ((handle = super.getHandle()) != null) {
      return handle;
    }
    return new SeqNodeHandle((SimpleSeqElement)element,
            SrcEditSupport.isWriteable(element));
  }

  //**************************************************************************
  static final class SeqNodeHandle implements Node.Handle {
    private static final long serialVersionUID = 200903021013000L;
    
    private SimpleSeqElement element;
    private boolean writable;
    
    /**
     *
     * @param element The element.
     * @param writable The writable property, <code>true</code> if the element
     * is writable, <code>false</code> otherwise.
     */
    public SeqNodeHandle(SimpleSeqElement element, boolean writable) {
      this.element = element;
      this.writable = writable;
    }

    public final Node getNode() throws IOException {
      return DefaultSeqNodeFactory.DEFAULT_FACTORY.
              createSeqNode(element);
    }

    @Override
    public final String toString() {
      return new StringBuilder("ElementNodeHandle[").append(
              element).append("]").toString();
    }
  } // End of class SeqNodeHandle.

  /**
   * Exposes the element's RichIdentifier as the "seqname" property. It is always readable and
   * writable only per the constructor flag. Text editing is switched off, so values come from the
   * RichIdentifierEditor.
   */
  public class SimpleEditorPropertySupport extends PropertySupport<RichIdentifier> {
    private Reference<PropertyEditor> editorRef;
    private SeqElement element;

    public SimpleEditorPropertySupport(
            SeqElement element,
            boolean writable) {
      super("seqname",
              RichIdentifier.class,
              NbBundle.getMessage(SequenceProperties.class, "PROP_name"),
              NbBundle.getMessage(SequenceProperties.class, "HINT_name"),
              true,
              writable);
      this.element = element;
      setValue("canEditAsText", Boolean.FALSE);
    }

    @Override
    public PropertyEditor getPropertyEditor() {
      // The editor is held through a soft reference and is created again only after the garbage
      // collector has cleared it.
      PropertyEditor ed = editorRef == null ? null : editorRef.get();
      if (ed == null) {
        ed = new RichIdentifierEditor();
        editorRef = new SoftReference<PropertyEditor>(ed);
      }
      return ed;
    }

    @Override
    public RichIdentifier getValue() {
      return RichIdentifier.class.cast(element.getIdentifier());
    }

    @Override
    public void setValue(RichIdentifier value) throws IllegalArgumentException,
            IllegalAccessException,
            InvocationTargetException {
      // On a read-only property the method beeps and ignores the value without throwing. A null
      // value beeps and then throws IllegalArgumentException.
      if (!canWrite()) {
        Toolkit.getDefaultToolkit().beep();
        return;
      }
      if (value == null) {
        Toolkit.getDefaultToolkit().beep();
        IllegalArgumentException iae = new IllegalArgumentException();
        throw iae;
      }

      final RichIdentifier val = (RichIdentifier) value;
      final RichIdentifier oldId = (RichIdentifier) element.getIdentifier();
      // An identifier equal to the current one causes no write. Otherwise the incoming object
      // itself is modified: its identifier and description are overwritten with the current ones,
      // so only the remaining fields come from the edit.
      if (!val.equals(oldId)) {
        val.setIdentifier(oldId.getIdentifier());
        val.setDescription(oldId.getDescription());

        SrcEditSupport.ExceptionalRunnable setNameID = new SrcEditSupport.ExceptionalRunnable() {
          @Override
          public final void run() throws SrcException {
            element.setIdentifier(val);
          }
        };
        try {
          // This path uses runAsUser rather than the atomic invoke used by rename. A SrcException
          // is rethrown as InvocationTargetException, the checked type that setValue declares.
          SrcEditSupport.runAsUser(element, setNameID);
        } catch (SrcException e) {
          throw new InvocationTargetException(e);
        }
      }
    }
  }
}
