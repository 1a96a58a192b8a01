package org.taldavik.modules.fasta;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.beans.PropertyVetoException;
import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.prefs.PreferenceChangeEvent;
import java.util.prefs.PreferenceChangeListener;

import org.mellavio.modules.biocore.sequences.SeqProvider;
import org.mellavio.modules.biocore.sequences.SeqType;
import org.mellavio.modules.biocore.sequences.SequenceCookie;
import org.mellavio.modules.seqformat.SeqDataObject;
import org.mellavio.modules.seqformat.parser.BuilderFactory;
import org.mellavio.modules.seqformat.parser.ParserEngine;
import org.mellavio.modules.seqformat.parser.ParserMessage;
import org.mellavio.modules.seqformat.parser.Parsing;
import org.mellavio.modules.seqformat.parser.ParsingSupport;
import org.mellavio.modules.seqformat.parser.SeqParser;
import org.mellavio.modules.seqformat.parser.SrcImplProxy;
import org.mellavio.modules.seqformat.source.SeqElement;
import org.mellavio.modules.seqformat.source.SrcCookie;
import org.mellavio.modules.seqformat.source.SrcElement;
import org.biojava.bio.BioException;
import org.biojava.bio.seq.Sequence;
import org.biojava.bio.seq.SequenceIterator;
import org.biojavax.bio.seq.RichSequence;
import org.taldavik.modules.fasta.editor.FastaEditorSupport;
import org.taldavik.modules.fasta.parser.FastaBuilderFactory;
import org.taldavik.modules.fasta.parser.FastaParserEngine;
import org.taldavik.modules.fasta.parser.FastaSrcImplProxy;
import org.taldavik.modules.seqcore.editor.settings.SequenceSettings;
import org.openide.cookies.SaveCookie;
import org.openide.filesystems.FileChangeAdapter;
import org.openide.filesystems.FileChangeListener;
import org.openide.filesystems.FileEvent;
import org.openide.filesystems.FileObject;
import org.openide.filesystems.FileUtil;
import org.openide.loaders.DataObject;
import org.openide.loaders.DataObjectExistsException;
import org.openide.loaders.MultiDataObject;
import org.openide.loaders.SaveAsCapable;
import org.openide.nodes.CookieSet;
import org.openide.nodes.Node;
import org.openide.text.CloneableEditorSupport;
import org.openide.util.HelpCtx;
import org.openide.util.Lookup;
import org.openide.util.RequestProcessor;
import org.openide.util.Task;

/**
 * Data object for one FASTA file: it owns the editor, the lazily created parser environment and
 * the sequence type stored as a file attribute.
 */
public class FastaDataObject extends MultiDataObject implements
        SequenceCookie, SeqDataObject, CookieSet.Factory {

  private static final Logger LOG =
          Logger.getLogger(FastaDataObject.class.getName());
  static final long serialVersionUID = 200311160920000L; //NOI8N
  private transient ArrayList<Parsing.Listener> parsingListeners =
          new ArrayList<Parsing.Listener>();
  private transient FastaEditorSupport editorSupport;
  private transient FastaParserEnv parserEnv;
  /** Used to manage sync for creating parser Env */
  private final transient Object parserLock = new Object();
  /** Current sequence type for fasta: stores the last value returned by
   * getSequenceType method. It prevents recalculation except by calls of
   * this method and setter method;to reparse the file
   * you have to use setSequenceType method (see attr definitions too).
   */
  private int seqType = 0;
  /** Is true after quering the getSequenceType method from the first time */
  private boolean retrievedSeqType = false;
  /** Attribute storing the current sequence type for fasta */
  static final String ATTR_SEQTYPE = "org.taldavik.modules.fasta.seqtype";//NOI8N
  private transient FileChangeListener weakFileListener;
  private transient FileChangeListener fileListener;
  private transient PreferenceChangeListener preferenceListener;
  private transient boolean initialized;

  public FastaDataObject(FileObject pf, FastaDataLoader loader) throws
          DataObjectExistsException {
    super(pf, loader);
    // Any listener registered below may fire before this flag is set. Until then, the listeners
    // ignore events raised during construction.
    final FastaDataObject self = this; // used by the anonymous classes below

    final CookieSet cookieSet = self.getCookieSet();
    // These cookies are built lazily by createCookie when first looked up, so nothing is parsed
    // while the object is being constructed.
    cookieSet.add(new Class[]{
              FastaEditorSupport.class,
              SrcCookie.Env.class,
              ParserEngine.class,
              BuilderFactory.class,
              SrcImplProxy.class,
              SeqParser.class,
              SrcElement.class,
              SequenceCookie.class}, self);
    cookieSet.assign(SaveAsCapable.class, new SaveAsCapable() {

      public final void saveAs(FileObject folder, String fileName) throws IOException {
        self.getFastaEditor().saveAs(folder, fileName);
      }
    });

    // PrimaryFileListener & The file changed listener
    final PrimaryFileListener primaryListener = self.new PrimaryFileListener();
    self.addPropertyChangeListener(primaryListener);
    self.fileListener = primaryListener;
    // The file keeps only a weak listener, so the file does not keep this object alive. The strong
    // reference is held in fileListener.
    self.weakFileListener =
            (FileChangeListener) FileUtil.weakFileChangeListener(self.fileListener,
            self.getPrimaryEntry().getFile());
    // null: there is no previous file to detach the listener from
    self.addFileChangeListener(null);

    // sequence settings change listener:
    // recompute sequence display data if
    // the parsingLimit changed by user:
    self.preferenceListener = new PreferenceChangeListener() {

      public final void preferenceChange(final PreferenceChangeEvent event) {
        if ("autoparsingLimit".equals(event.getKey())) {
          self.seqsettingsChanged();
        }
      }
    };
    // Settings hold this listener weakly, so the field must keep a strong reference or the
    // listener would be collected.
    SequenceSettings.attachListernerWeakly(self.preferenceListener);

    self.initialized = true;
  }

  /** Adds the file change listener to file */
  void addFileChangeListener(final FileObject oldFile) {
    // A rename or move calls this with the old file, so the listener is never registered twice.
    if (oldFile != null) {
      oldFile.removeFileChangeListener((FileChangeListener) weakFileListener);
    }
    this.getPrimaryEntry().getFile().addFileChangeListener(
            (FileChangeListener) weakFileListener);
  }

  /** Adds a parsing progress listener.
   * @param l the listener
   */
  public void addParsingListener(final Parsing.Listener l) {
    synchronized (this.parsingListeners) {
      this.parsingListeners.add(l);
    }
  }

  /** Removes a parsing progress listener.
   * @param l the listener
   */
  public void removeParsingListener(final Parsing.Listener l) {
    synchronized (this.parsingListeners) {
      this.parsingListeners.remove(l);
    }
  }

  /**
   * Called when parsing event has been fired.
   * @param obj the object that has been parsed
   * @param request parsing request object; see
   *  {@link org.mellavio.modules.seqformat.parser.SeqParser} documentation,
   *  on parse method
   * @param messages any messages generated during parsing
   */
  public void fireEvent(final SeqDataObject obj, final Object request,
          final Collection<ParserMessage> messages) {
    //first checking that object is really this.
    if (obj != this) {
      return;
    }
    final Parsing.Event evt = new Parsing.Event(obj, request, messages);
    List<Parsing.Listener> clone2;
    synchronized (this.parsingListeners) {
      // Listeners are notified on a copy of the list, so they may add or remove themselves without
      // a ConcurrentModificationException.
      clone2 = (List<Parsing.Listener>) this.parsingListeners.clone();
    }
    Iterator iter = clone2.iterator();
    while (iter.hasNext()) {
      ((Parsing.Listener) iter.next()).objectParsed(evt);
    }
  }

  @Override
  public void setValid(final boolean valid) throws PropertyVetoException {
    super.setValid(valid);

    // Once the object becomes invalid, the parser stops reacting to document edits.
    if (!Boolean.valueOf(valid).booleanValue()) {
      synchronized (this) {
        if (this.parserEnv != null) {
          this.parserEnv.suspendDocumentChanges();
        }
      }
    }
  }

  /** Returns parsing status of the parser, or -1 if parser is not inited yet.
   */
  public int getParsingStatus() {
    if (parserEnv == null) {
      return -1;
    }
    // Until the parser exists the status is -1, and primaryFileChanged and seqsettingsChanged use
    // -1 to skip reparsing.
    return parserEnv.getParser().getStatus();
  }

  /** Returns SrcCookie (parser) of this data object. If parser is not instantiated,  then instantiate it.
   * @return parser for data file
   */
  private final SeqParser obtainParser() {
    // Double-checked creation: the unsynchronised read is a fast path, and the check under
    // parserLock ensures only one FastaParserEnv is created.
    if (this.parserEnv != null) {
      return this.parserEnv.getParser();
    }
    synchronized (this.parserLock) {
      if (this.parserEnv != null) {
        return this.parserEnv.getParser();
      }
      this.parserEnv = new FastaParserEnv(this);
      // If the editor was opened first, the new parser is tied to it here, since getEditor could
      // not do so earlier.
      if (this.editorSupport != null) {
        //editor have been opened before parser has been udpated:
        this.parserEnv.cloneableSupportCreated(this.editorSupport);
      }
      return this.parserEnv.getParser();
    }
  }

  public CloneableEditorSupport getEditor() {
    // The editor check here is unsynchronised, and creation happens under the object monitor.
    if (this.editorSupport == null) {
      synchronized (this) {
        if (this.editorSupport != null) {
          return this.editorSupport;
        }
        this.editorSupport = createFastaEditor();
        // If the parser exists already, it is tied to the new editor. Otherwise obtainParser does
        // this later.
        if (this.parserEnv != null) {
          this.parserEnv.cloneableSupportCreated(this.editorSupport);
        }
      }
    }
    return this.editorSupport;
  }

  public FastaEditorSupport getFastaEditor() {
    return (FastaEditorSupport) getEditor();
  }

  protected FastaEditorSupport createFastaEditor() {
    return new FastaEditorSupport(this);
  }

  public SrcElement getSource() {
    return ((SeqParser) getCookie(SrcCookie.class)).getSource();
  }

  public HelpCtx getHelpCtx() {
    return HelpCtx.DEFAULT_HELP;
  }

  @Override
  protected Node createNodeDelegate() {
    return new FastaNode(this);
  }

  public final void addSaveCookie(final SaveCookie save) {
    getCookieSet().add(save);
  }

  public final void removeSaveCookie(final SaveCookie save) {
    getCookieSet().remove(save);
  }

  /*
   * Sequence cookie implementation
   *
   */

  Object slock = new Object();

  final Object getLock() {
    return slock;
  }
  /** RequestProcessor for detecting the sequence type in the background */
  private static RequestProcessor backgroundProcessor;

  public int getSequenceFormat() {
    return SeqType.convertTypetoFormat(this.getSequenceType());
  }

  public boolean canSetFormat() {
    return true;
  }

  /**
   * Resolves the sequence type once and caches it. The order is: the stored file attribute, then
   * skip empty files and files at or over the parsing limit, then trial parses as DNA and then
   * protein.
   */
  public int getSequenceType() {
    synchronized (getLock()) {
      // The cache is cleared only by setSequenceType. Later calls always return the cached value,
      // even 0.
      if (this.retrievedSeqType) {
        return this.seqType;
      }
      this.retrievedSeqType = true;
      String attrValue;
      Object valObj;
      boolean attrFound = false;
      if ((valObj = this.getPrimaryEntry().getFile().getAttribute(
              ATTR_SEQTYPE)) instanceof String) {
        attrValue = (String) valObj;
        for (int i = 0; i < SeqType.getSize(); i++) {
          if (SeqType.getStringType(i).equals(attrValue)) {
            // The event is not suppressed here, but setSequenceType returns early when the value
            // is unchanged.
            setSequenceType(i, false);
            attrFound = true;
          }
        }
      }

      if (attrFound == true) {
        return this.seqType;
      }
      //checking file size:
      long sizeLong;
      if ((sizeLong = this.getPrimaryFile().getSize()) == 0) {
        //file is empty
        return this.seqType;
      }
      // With a limit of 1000, a 1000-byte file is not auto-parsed and keeps type 0.
      if (sizeLong >= SequenceSettings.getDefault().getParsingLimit()) {
        //file is too big. Skip automated parsing
        return this.seqType;
      }
      // file is not empty, and it's no over the limit
      if (attrFound == false) {
        if (this.seqType == SeqType.TYPE_UNKNOWN
                && this.getSource().getStatus() == SrcElement.STATUS_NOT) {
          Task parseTask;
          Task parseTask2;
          try {
            SeqParser srcCk;
            if ((srcCk = (SeqParser) this.getCookie(SrcCookie.class)) == null) {
              return this.seqType;
            }
            // try parsing as DNA first, then as protein
            this.setSequenceType(SeqType.TYPE_DNA, true);
            parseTask = srcCk.parse(1,
                    false, false);
            parseTask.waitFinished();
            if (this.getSource().getStatus() == SrcElement.STATUS_OK) {
              firePropertyChange("seqtype", SeqType.TYPE_UNKNOWN, new Integer(this.seqType));
              return this.seqType;
            }
            this.setSequenceType(SeqType.TYPE_PROTEIN, true);
            parseTask2 = srcCk.parse(1,
                    true, false);
            parseTask2.waitFinished();
            if (this.getSource().getStatus() == SrcElement.STATUS_OK) {
              firePropertyChange("seqtype", SeqType.TYPE_UNKNOWN, new Integer(this.seqType));
              return this.seqType;
            }
            // Neither trial succeeded, so the type falls back to 0, the stored attribute included.
            this.setSequenceType(SeqType.TYPE_UNKNOWN, true);
            return this.seqType;
          } catch (Exception e) {
            LOG.log(Level.FINE, "exception during background parsing", e);
          }
          // This is reached only when a trial parse threw. The stored type is reset to 0 without
          // an event.
          this.setSequenceType(SeqType.TYPE_UNKNOWN, true);
        }
      }
      return (this.seqType);
    }
  }

  public int getCurrentSequenceType() {
    // This never blocks: if the type is not known yet, the current value is returned and detection
    // is queued in the background.
    if (this.retrievedSeqType == true) {
      return this.seqType;
    }
    // On the sequence processor thread no detection is queued, since the detection itself parses.
    if (ParsingSupport.isSeqProcessorThread(Thread.currentThread())) {
      return this.seqType;
    }
    Runnable parseTask = new Runnable() {

      public final void run() {
        getSequenceType();
      }
    };
    // The processor is created lazily without synchronisation, so racing callers may each create
    // one.
    if (FastaDataObject.backgroundProcessor == null) {
      FastaDataObject.backgroundProcessor =
              new RequestProcessor("fasta background parsing");
    }
    FastaDataObject.backgroundProcessor.post(parseTask);
    return this.seqType;
  }

  public void setSequenceType(final int newSeqType, final boolean suppressEvent) throws
          IllegalArgumentException {
    synchronized (getLock()) {
      int oldSeqType = this.seqType;
      // Setting the same value returns at once. That also skips the validity check and the event.
      if (this.seqType == newSeqType) {
        return;
      }
      // check argument validity
      if (!SeqType.checkTypeValue(newSeqType)) {
        throw new IllegalArgumentException(
                "Trying to set the sequence type with illegal type value");
      }
      this.seqType = newSeqType;
      try {
        // The type is saved as a file attribute so that it survives restarts. If saving fails, the
        // new type is kept in memory only.
        this.getPrimaryEntry().getFile().setAttribute(ATTR_SEQTYPE, SeqType.getStringType(
                this.seqType));
        this.retrievedSeqType = true;
      } catch (IOException e) {
        LOG.log(Level.FINE, "Can't access file attributes", e);
      }
      if (suppressEvent == false) {
        // The old value is boxed automatically and the new value explicitly. Listeners receive
        // Integer values.
        firePropertyChange("seqtype",
                oldSeqType, new Integer(seqType));
      }
    }
  }

  public void setSequenceFormat(final int newSeqFormat, final boolean suppressEvent) {
    this.setSequenceType(SeqType.convertFormattoType(newSeqFormat), suppressEvent);
  }

  public int getSeqPosition() {
    return 0;
  }

  public Sequence[] getSequences() {
    SrcElement root;
    SeqProvider seqProvider;
    if ((seqProvider =
            (SeqProvider) (root = this.getSource()).getCookie(
            SeqProvider.class)) != null) {
      return seqProvider.getSequences();
    }
    return new Sequence[0];
  }

  public SequenceIterator getSequenceIterator() throws IOException,
          BioException {
    int seqFormat;
    // Format 0 means the type is still unknown. This may run detection through getSequenceType.
    if ((seqFormat = this.getSequenceFormat()) == 0) {
      throw new BioException(
              "Cannot parse fasta file; sequence format is unknown ");

    }
    int seqType;
    FileObject fasta = this.getPrimaryEntry().getFile();
    BufferedReader reader;
    try {
      reader =
              new BufferedReader(new InputStreamReader(fasta.getInputStream()));
    } catch (FileNotFoundException e) {
      throw new IOException("Fasta file not found: " + e, e);
    }

    // Type 1 is read as DNA, 2 as RNA and 3 as protein. Any other type returns null, and the
    // opened reader is left open.
    switch (seqType = SeqType.convertFormattoType(seqFormat)) {
      case 1:
        return RichSequence.IOTools.readFastaDNA(reader, null);
      case 2:
        return RichSequence.IOTools.readFastaRNA(reader, null);
      case 3:
        return RichSequence.IOTools.readFastaProtein(reader, null);
    }
    return null;
  }

  public Lookup getLookup() {
    return getCookieSet().getLookup();
  }

  // support for updated inner cookies

  public <T extends Node.Cookie> T createCookie(final Class<T> klass) {
    // This direction is reversed: it matches any class FastaEditorSupport can be assigned to, such
    // as its supertypes.
    if (klass.isAssignableFrom(FastaEditorSupport.class)) {
      return klass.cast(this.getFastaEditor());
    } else if (SrcCookie.class.isAssignableFrom(klass)) {
      return klass.cast(this.obtainParser());
    } else if (SrcCookie.Env.class.isAssignableFrom(klass)) {
      // The environment is returned only after obtainParser has made sure it exists.
      if (this.obtainParser() == null) {
        return null;
      }
      return klass.cast(this.parserEnv);
    } else if (ParserEngine.class.isAssignableFrom(klass)) {
      return klass.cast(FastaParserEngine.getEngine());
    } else if (BuilderFactory.class.isAssignableFrom(klass)) {
      return klass.cast(new FastaBuilderFactory(this.getFastaEditor()));
    } else if (SrcImplProxy.class.isAssignableFrom(klass)) {
      return klass.cast(new FastaSrcImplProxy());
    } else if (SrcElement.class.isAssignableFrom(klass)) {
      return klass.cast(this.getSource());
    } else if (SequenceCookie.class.isAssignableFrom(klass)) {
      return klass.cast(this);
    } else {
      return null;
    }
  }

  /** Called when <em>primary file</em> is moved. Moves the file change
   * listener from the old file to the current primary file.
   **/
  protected void primaryFileMoved(final FileObject oldFile,
          final FileObject newFile) {
    //change file change listener so the parse() method will work OK in case
    // the new filename is wrong (no appropriate extension):
    addFileChangeListener(oldFile);
  }

  /** Called when <em>primary file</em> content is changed. Re-parses file content.
   **/
  protected void primaryFileChanged() {
    int parsingStatus;

    if ((parsingStatus = getParsingStatus()) == -1) {
      return; // parser was not inited yet
    }
    // While an editor is open, disk changes are not reparsed here.
    if (this.editorSupport != null) {
      return; // do nothing if editor support is opened
    }
    SeqParser srcCk;
    if ((srcCk = (SeqParser) getCookie(SeqParser.class)) == null) {
      return;
    }
    // The arguments are the same as for a settings change: a full reparse of the file content.
    srcCk.parse(1, true, true);
    return; // done
  }

  /** Called when autoparsing limit has changed.
   **/
  protected void seqsettingsChanged() {
    final int parsingStatus;

    if ((parsingStatus = getParsingStatus()) == -1) {
      return; // parser was not inited yet
    }
    SeqParser srcCk;
    if ((srcCk = (SeqParser) getCookie(SeqParser.class)) == null) {
      return;
    }
    srcCk.parse(1, true, true);
    return; // done
  }

  /**
   * Handles renames and moves of the primary file, and content changes, which both come through
   * the file listener.
   */
  private final class PrimaryFileListener extends FileChangeAdapter implements
          PropertyChangeListener {

    private FastaDataObject dataObject = FastaDataObject.this;

    public final void propertyChange(final PropertyChangeEvent ev) {
      if(!this.dataObject.initialized)
        return;

      final String propName = ev.getPropertyName();

      if (DataObject.PROP_PRIMARY_FILE.equals(propName)) {
        this.dataObject.primaryFileMoved((FileObject) ev.getOldValue(),
                (FileObject) ev.getNewValue());
      } else if (DataObject.PROP_NAME.equals(propName)) {
        // On a rename the old and new file are the same, so the listener is removed and added
        // again on the same file.
        this.dataObject.primaryFileMoved(this.dataObject.getPrimaryFile(),
                this.dataObject.getPrimaryFile());
      }
    }

    public final void fileChanged(final FileEvent ev) {
      if(!this.dataObject.initialized)
        return;

      this.dataObject.primaryFileChanged();
    }
  }

  /** Element selection is not tracked; does nothing. */
  public void fireElementSelectionChange(SeqElement selectedCookie) {}
  /** Element selection is not tracked; always returns null. */
  public SeqElement getElementSelected() { return null; }
}
