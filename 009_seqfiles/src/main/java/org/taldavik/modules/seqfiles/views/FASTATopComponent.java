/*
 * Shows one sequence of a data object as read-only FASTA text inside a multiview window.
 * initComponents needs the data object to be set first. It then registers for the object's
 * "selected" property and picks the first sequence to show. setSequence moves the BioJava change
 * listeners from the old sequence to the new one, redraws through showSequence and points the
 * component lookup at a node for that sequence. Description or symbol edits and line-width
 * preference changes redraw the current sequence. Window titles are rebuilt on the event thread
 * and copied to the enclosing multiview window when a callback has been set.
 */
package org.taldavik.modules.seqfiles.views;

import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.Font;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.io.OptionalDataException;
import java.util.Collections;
import java.util.prefs.PreferenceChangeEvent;
import java.util.prefs.PreferenceChangeListener;

import javax.swing.GroupLayout;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

import org.mellavio.modules.biocore.sequences.RichIdentifier;
import org.mellavio.modules.biocore.sequences.SeqProvider;
import org.biojava.bio.seq.Sequence;
import org.biojava.bio.symbol.SymbolList;
import org.biojava.utils.ChangeEvent;
import org.biojava.utils.ChangeListener;
import org.biojava.utils.ChangeVetoException;
import org.biojavax.bio.BioEntry;
import org.biojavax.bio.seq.RichSequence;
import org.taldavik.ibe.taldavik.actions.ClosingViewAction;
import org.taldavik.modules.seqcore.editor.settings.SequenceSettings;
import org.taldavik.modules.seqfiles.SequenceDataObject;
import org.taldavik.modules.seqformat.nodes.DefaultSeqNodeFactory;
import org.taldavik.modules.seqformat.nodes.SeqNodeFactory;
import org.taldavik.modules.seqformat.source.RichSeqElement;
import org.netbeans.core.spi.multiview.CloseOperationState;
import org.netbeans.core.spi.multiview.MultiViewElement;
import org.netbeans.core.spi.multiview.MultiViewElementCallback;
import org.netbeans.core.spi.multiview.MultiViewFactory;
import org.openide.loaders.MultiDataObject;
import org.openide.nodes.Node;
import org.openide.text.DataEditorSupport;
import org.openide.util.Lookup;
import org.openide.util.Mutex;
import org.openide.util.WeakListeners;
import org.openide.util.lookup.ProxyLookup;
import org.openide.windows.CloneableTopComponent;
import org.openide.windows.TopComponent;

/**
 * Acts as a top component, as a listener for data-object properties and sequence changes, and as a
 * multiview element whose visual representation is itself.
 */
public final class FASTATopComponent extends CloneableTopComponent implements PropertyChangeListener, ChangeListener, MultiViewElement {
  
  private transient JComponent toolbarPanel;
  private transient MultiViewElementCallback multiViewCallback;
  /**
   * Transient, so serialization writes it explicitly in writeExternal and restores it in
   * readExternal before the UI is built.
   */
  private transient MultiDataObject dataObject;
  private transient org.biojavax.bio.seq.RichSequence sequence;
  /**
   * The single lookup handed to associateLookup; later changes swap only its delegates, so clients
   * keep the same lookup object.
   */
  private transient SwappableLookup lookup;
  private PreferenceChangeListener settingListener;
  private JTextArea FASTATextArea;
  private JScrollPane jScrollPane1;

  
  /**
   * Leaves every field unset; the component only gets a UI once readExternal has read a data
   * object and called initComponents.
   */
  public FASTATopComponent() {
  }
  
  public FASTATopComponent(MultiDataObject dObj) {
    this.dataObject = dObj;
    initComponents();
  }
  
  /**
   * Precondition: dataObject is non-null, because it is used for listener registration, the node
   * lookup and the initial sequence.
   */
  @SuppressWarnings("unchecked")
  private void initComponents() {
    jScrollPane1 = new JScrollPane();
    FASTATextArea = new JTextArea();

    setFont(new Font("Monospaced", 0, 13));
    setPreferredSize(new Dimension(550, 350));

    jScrollPane1.setFocusable(false);

    FASTATextArea.setColumns(20);
    FASTATextArea.setRows(5);
    FASTATextArea.setWrapStyleWord(true);
    FASTATextArea.setBorder(null);
    jScrollPane1.setViewportView(FASTATextArea);

    GroupLayout layout = new GroupLayout(this);
    this.setLayout(layout);
    layout.setHorizontalGroup(
      layout.createParallelGroup(GroupLayout.Alignment.LEADING)
      .addGroup(layout.createSequentialGroup()
      .addContainerGap()
      .addComponent(jScrollPane1, GroupLayout.DEFAULT_SIZE, 530, Short.MAX_VALUE)
      .addContainerGap())
    );
    layout.setVerticalGroup(
      layout.createParallelGroup(GroupLayout.Alignment.LEADING)
      .addGroup(layout.createSequentialGroup()
      .addContainerGap()
      .addComponent(jScrollPane1, GroupLayout.DEFAULT_SIZE, 356, Short.MAX_VALUE)
      .addContainerGap())
    );


    FASTATextArea.setFont(new Font(Font.MONOSPACED, Font.PLAIN, 12));
    // Sizes the preferred width of the text area to the configured FASTA line width, so one
    // wrapped line fits without scrolling.
    int width = SequenceSettings.getDefault().getLineWidth();
    FASTATextArea.setColumns(width);
    FASTATextArea.setEditable(false);


    // Kept in a field so the listener stays reachable for as long as this component does.
    settingListener = new PreferenceChangeListener() {
      @Override
      public final void preferenceChange(PreferenceChangeEvent evt) {
        // Only the lineWidth key triggers a redraw; a null current sequence just clears the text.
        if ("lineWidth".equals(evt.getKey())) {
          showSequence(sequence);
        }
      }
    };
    SequenceSettings.attachListernerWeakly(settingListener);

    setName(Bundle.getFASTATopComponentName());
    setToolTipText(Bundle.getFASTATopComponentHint());
    
    // listen to property changes of the data object (e.g. selection)
    dataObject.addPropertyChangeListener(WeakListeners.propertyChange(this,
                                                                      dataObject));

    
    // Starts empty and then shows the node delegate's lookup, so actions see the data object's
    // node until a sequence gets its own node.
    lookup = new SwappableLookup(new Lookup[] {});
    Node node = dataObject.getNodeDelegate();
    lookup.replaceLookups(new Lookup[] {node.getLookup()});

    associateLookup(lookup);
    
    
    // A SequenceDataObject starts with its selected element, and any other SeqProvider starts with
    // its first sequence converted to a RichSequence; with neither, nothing is shown.
    if (dataObject instanceof SequenceDataObject) {
      RichSeqElement se = ((SequenceDataObject) dataObject).getElementSelected();
      if (se != null) {
        setSequence(se.getSequence());
      } 
    } else if (dataObject instanceof SeqProvider) {
      Sequence[] seqs = ((SeqProvider) dataObject).getSequences();
      if (seqs.length > 0) {
        setSequence(RichSequence.Tools.enrich((Sequence) seqs[0]));
      }
    }

    updateDisplayName();
  }

  @Override
  public final void writeExternal(ObjectOutput out) throws IOException {
    super.writeExternal(out);
    // Writes either the data object or null, and readExternal reads that single object back.
    out.writeObject(dataObject != null ? dataObject 
                                             : null);
  }

  
  @Override
  public final void readExternal(ObjectInput in)
      throws IOException, ClassNotFoundException {
    super.readExternal(in);

    // An OptionalDataException with eof set means no object follows, so it is swallowed and the UI
    // is not built; any other such exception is rethrown.
    try {
      Object obj = in.readObject();
      if (obj instanceof MultiDataObject){
        this.dataObject = (MultiDataObject) obj;
      }
      initComponents();
    } catch (OptionalDataException e) {
      // if eof than everything is OK
      if (!e.eof) {
        throw e;
      }
    }
  }
  
  /**
   * Exposes ProxyLookup's protected setLookups so this package can change delegates without
   * replacing the lookup instance.
   */
  static final class SwappableLookup extends ProxyLookup {
    
    SwappableLookup(Lookup[] lookups) {
      super(lookups);
    }

    final void replaceLookups(Lookup[] lookups) {
      setLookups(lookups);
    }
  }
  
  /**
   * Passing the sequence already shown returns at once. Otherwise the old sequence loses both
   * listeners and the view is cleared before the new sequence is attached, so edits to the old one
   * no longer redraw this view.
   */
  private synchronized void setSequence(RichSequence seq) {
    if (sequence != null) {
      if (seq == sequence) {
        return;
      }
      sequence.removeChangeListener(this, BioEntry.DESCRIPTION);
      sequence.removeChangeListener(this, SymbolList.EDIT);
      
      sequence = null;

      showSequence(sequence);
    }

    Node sel;
    if (seq != null) {
      // listen for changes
      seq.addChangeListener(this, BioEntry.DESCRIPTION);
      seq.addChangeListener(this, SymbolList.EDIT);

      sequence = seq;
      
      showSequence(sequence);
      
      // The new node is built on the data object's own lookup, so services from the data object
      // stay reachable alongside the sequence node.
      Lookup myLookup = dataObject.getLookup();
      // create sequence node for new sequence with as base the default lookup of the dataobject
      sel = ((SeqNodeFactory) DefaultSeqNodeFactory.DEFAULT_FACTORY).createRichSeqNode(new RichSeqElement(seq), null, myLookup);
    } else {
      // With no sequence, the lookup falls back to the data object's node delegate.
      sel = dataObject.getNodeDelegate();
    }
    Node newNode = sel;

    if (newNode != null) {
      lookup.replaceLookups(new Lookup[]{newNode.getLookup()});
    } else {
      // If there is no node at all, the lookup becomes empty.
      lookup.replaceLookups(new Lookup[0]);
    }

    updateDisplayName();
  }

  private synchronized void showSequence(final RichSequence seq) {
    // Cleared first, so a null sequence leaves an empty view.
    FASTATextArea.setText(null);
    if (seq == null) {
      return;
    }
    
    StringBuilder s = new StringBuilder();
    s.append('>');
    s.append(seq.getName());
    // The separating space is written even when the description is null, giving a header such as
    // ">abc ".
    s.append(" ");
    String desc = seq.getDescription();
    if (desc != null) {
      s.append(seq.getDescription());
    }
    s.append('\n');

    int pos = 1;
    int cnt = SequenceSettings.getDefault().getLineWidth();

    // Writes the body in lines of the line-width setting using 1-based inclusive subStr bounds; with
    // 80, a length of 170 gives lines 1-80, 81-160 and 161-170, and an empty sequence gives only the
    // header.
    while (pos <= seq.length()) {
      int start = pos;
      int end = pos + cnt - 1;
      if (end > seq.length()) {
        end = seq.length();
      }
      s.append(seq.subStr(start, end));
      s.append('\n');
      // Needs a line width of at least 1; otherwise pos never moves past the sequence length.
      pos += cnt;
    }
    FASTATextArea.append(s.toString());
    // Moves the caret to the start so the view scrolls to the header and not to the end of the
    // appended text.
    FASTATextArea.setCaretPosition(0);
  }
  

  /**
   * Runs refreshTitles at once on the event thread; from any other thread it is queued with
   * invokeLater, because Swing title updates belong on that thread.
   */
  final void updateDisplayName() {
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
  
  
  /**
   * Returns "" for an invalid data object. For a SeqProvider it appends " - id": always with
   * several sequences, and with one sequence when the id differs from the name or the object is a
   * SequenceDataObject. For example, file "seqs" holding three sequences with id "X1" gives "seqs
   * - X1". Other data objects keep their plain name.
   */
  protected final String messageName() {
    if (!dataObject.isValid()) {
      return "";
    }
    String name = dataObject.getName();
    
    if (sequence != null) {
      RichIdentifier id = RichIdentifier.create(sequence);
      String id_str = id.getDisplayName();
      if (id_str != null && id_str.length() > 0) {
        if (dataObject instanceof SeqProvider) {
          Sequence[] seqs = ((SeqProvider) dataObject).getSequences();
          if (seqs.length > 1) {  
            // more than one seq -> append the sequence id to the dataobject name
            name = name + " - " + id_str;
          } else if (id_str.equals(name)) {
            // sequence id is the same as dataobject name
            if (dataObject instanceof SequenceDataObject) {
              name = name + " - " + id_str;
            }
          } else {
            // sequence id differs from the dataobject name, append it
            name = name + " - " + id_str;  
          }
        }
      }
    }

    // annotateName adds the editor's markers for modified and read-only (unwritable primary file)
    // to the name.
    name = DataEditorSupport.annotateName(name, false, dataObject.isModified(), !dataObject.getPrimaryFile().canWrite());
    
    return name;
  }
  
  private void refreshTitles() {
    String name = messageName();
    String htmlName = "<html>" + name + "</html>";
    setDisplayName(name);
    setHtmlDisplayName(htmlName);
    // Inside a multiview window the visible tab belongs to the callback's top component, so the
    // same names are set there too.
    if (multiViewCallback != null) {
      TopComponent tc = multiViewCallback.getTopComponent();
      tc.setDisplayName(name);
      tc.setHtmlDisplayName(htmlName);
    }

  }


  @Override
  public final int getPersistenceType() {
    // The window system never persists this component between sessions.
    return PERSISTENCE_NEVER;
  }

  @Override
  public final void componentOpened() {
    super.componentOpened();
  }

  @Override
  public final void componentClosed() {
    super.componentClosed();
    // Drops the sequence reference and the text directly, without going through setSequence, so
    // the lookup stays as it is.
    sequence = null;
    FASTATextArea.setText(null);
  }

  @Override
  public final void componentDeactivated() {
    super.componentDeactivated();
  }


  @Override
  public final void componentActivated() {
    super.componentActivated();
    // the name may have changed
    updateDisplayName();
  }

  @Override
  public final void componentShowing() {
    super.componentShowing();
    // the name may have changed
    updateDisplayName();
  }

  @Override
  public final void componentHidden() {
    super.componentHidden();
  }

  @Override
  public final void requestVisible() {
    // When embedded in a multiview, visibility and activation requests go to the enclosing window
    // rather than to this element.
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
    // Created lazily as an empty panel and reused on later calls.
    if (toolbarPanel == null) {
      toolbarPanel = new JPanel();
    }
    return toolbarPanel;
  }
  
  @Override
  public final void setMultiViewCallback(final MultiViewElementCallback callback) {
    multiViewCallback = callback;
  }
  
  @Override
  public final CloseOperationState canCloseElement() {
    // Needs the multiview callback to have been set. It counts the open clones of the enclosing
    // window.
    CloneableTopComponent tc = (CloneableTopComponent) multiViewCallback.getTopComponent();
    //hack, accessing ref directly?should it not be taken into account?
    int countWin = Collections.list(tc.getReference().getComponents()).size();
    // Closing one of several clones is allowed right away; closing the last one returns an
    // unsafe-close state that runs ClosingViewAction for the data object.
    if (countWin > 1) {
      return CloseOperationState.STATE_OK;
    }
    return MultiViewFactory.createUnsafeCloseState("", new ClosingViewAction(dataObject), null);
  }

  @Override
  public final void propertyChange(PropertyChangeEvent evt) {
    String prop = evt.getPropertyName();
    if ("selected".equals(prop)) {
      // The new value must be a RichSeqElement; a null selection is ignored, so the last sequence
      // stays on screen.
      RichSeqElement se = (RichSeqElement) evt.getNewValue();
      if (se != null) {
        setSequence(se.getSequence());
      }
    }
  }


  /**
   * Left empty, so no description or symbol change is ever vetoed.
   */
  @Override
  public final void preChange(ChangeEvent ce) throws ChangeVetoException {
  }
  
  @Override
  public final void postChange(ChangeEvent ce) {
    if (sequence != null) {
      // Redraws on the event thread through Mutex.EVENT, reading the field at run time, so it
      // shows whatever sequence is current by then.
      Mutex.EVENT.writeAccess(new Runnable() {
        @Override
        public final void run() {
          showSequence(sequence);
        }
      });
    }
  }
}
