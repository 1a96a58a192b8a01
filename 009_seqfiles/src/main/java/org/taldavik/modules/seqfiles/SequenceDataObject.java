/*
 * Lets the IDE open and work with a sequence file through lazily created services. A cookie
 * factory builds an editor support, an optional viewer, a parser with its environment and parser
 * helpers on first lookup. The parsed source's property events drive a single "selected" element,
 * which is announced as a property change to viewers and other listeners. Changes to the primary
 * file and to the autoparsing preference trigger a reparse, but only once a parser exists. An
 * integer format code picks the icon, parser engine, viewer availability and BioJava reader.
 */
package org.taldavik.modules.seqfiles;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.beans.PropertyVetoException;
import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.prefs.PreferenceChangeEvent;
import java.util.prefs.PreferenceChangeListener;

import org.mellavio.modules.biocore.sequences.RichIdentifier;
import org.mellavio.modules.biocore.sequences.SeqProvider;
import org.mellavio.modules.biocore.sequences.SequenceCookie;
import org.mellavio.modules.seqformat.SeqDataObject;
import org.mellavio.modules.seqformat.parser.BuilderFactory;
import org.mellavio.modules.seqformat.parser.ParserEngine;
import org.mellavio.modules.seqformat.parser.ParserMessage;
import org.mellavio.modules.seqformat.parser.Parsing;
import org.mellavio.modules.seqformat.parser.SeqParser;
import org.mellavio.modules.seqformat.parser.SrcImplProxy;
import org.mellavio.modules.seqformat.source.Element;
import org.mellavio.modules.seqformat.source.ElementPrinter;
import org.mellavio.modules.seqformat.source.ElementPrinterInterruptException;
import org.mellavio.modules.seqformat.source.SeqElement;
import org.mellavio.modules.seqformat.source.SrcCookie;
import org.mellavio.modules.seqformat.source.SrcElement;
import org.biojava.bio.BioException;
import org.biojava.bio.seq.Sequence;
import org.biojava.bio.seq.SequenceIterator;
import org.biojavax.bio.seq.RichSequence;
import org.taldavik.ibe.taldavik.util.Debug;
import org.taldavik.ibe.seqviewer.ViewerCenter;
import org.taldavik.ibe.seqviewer.ViewerCookie;
import org.taldavik.modules.seqcore.editor.settings.SequenceSettings;
import org.taldavik.modules.seqfiles.editor.SequenceEditorSupport;
import org.taldavik.modules.seqfiles.model.ElementFormat;
import org.taldavik.modules.seqfiles.parser.SequenceBuilderFactory;
import org.taldavik.modules.seqfiles.parser.SequenceParserEngine;
import org.taldavik.modules.seqfiles.parser.SequenceSrcImplProxy;
import org.taldavik.modules.seqformat.source.RichSeqElement;
import org.openide.cookies.SaveCookie;
import org.openide.filesystems.FileChangeAdapter;
import org.openide.filesystems.FileChangeListener;
import org.openide.filesystems.FileEvent;
import org.openide.filesystems.FileObject;
import org.openide.filesystems.FileUtil;
import org.openide.loaders.DataObjectExistsException;
import org.openide.loaders.MultiDataObject;
import org.openide.loaders.MultiFileLoader;
import org.openide.loaders.SaveAsCapable;
import org.openide.nodes.CookieSet;
import org.openide.nodes.Node;
import org.openide.text.CloneableEditorSupport;
import org.openide.text.DataEditorSupport;
import org.openide.util.Lookup;
import org.openide.util.Mutex;
import org.openide.util.WeakListeners;

/**
 * Subclasses supply the element and sequence format codes; the element code selects the parser
 * engine, the node icon, whether a viewer exists and which BioJava reader getSequenceIterator
 * uses.
 */
public abstract class SequenceDataObject extends MultiDataObject implements SequenceCookie, SeqDataObject, ElementFormat.Provider, CookieSet.Factory {
  ////////////////////////////////////////////////////////////////////
  // logging

  private static final Logger logger = Logger.getLogger(SequenceDataObject.class.getName());

  ////////////////////////////////////////////////////////////////////
  // icon string constants
  
  public static final String UNKNOWN_ICON_BASE = "org/taldavik/modules/seqfiles/resources/unknownseq.gif";
  public static final String GENBANK_ICON_BASE = "org/taldavik/modules/seqfiles/genbank/resources/genbank.gif";
  public static final String GENPEPT_ICON_BASE = "org/taldavik/modules/seqfiles/genpept/resources/genpept.gif";
  public static final String EMBL_ICON_BASE = "org/taldavik/modules/seqfiles/embl/resources/embl.gif";
  public static final String UNIPROT_ICON_BASE = "org/taldavik/modules/seqfiles/uniprot/resources/uniprot.gif";
  public static final String INSD_ICON_BASE = "org/taldavik/modules/seqfiles/insd/resources/insd.gif";

  /**
   * Maps a format code to its icon resource path: 1 GenBank, 2 EMBL, 3 GenPept, 4 UniProt, 5 INSD;
   * any other value, including 0 or a negative code, falls back to the unknown-sequence icon, so
   * getIconString(3) returns GENPEPT_ICON_BASE.
   */
  public static String getIconString(int format){
    switch(format){
        case 1:
            return GENBANK_ICON_BASE;
        case 2:
            return EMBL_ICON_BASE;
        case 3:
            return GENPEPT_ICON_BASE;
        case 4:
            return UNIPROT_ICON_BASE;
        case 5:
            return INSD_ICON_BASE;
        default:
            return UNKNOWN_ICON_BASE;
    }
  }

////////////////////////////////////////////////////////////////////
  
  static final long serialVersionUID = 200703091147000l;
  
  /**
   * Created on first getEditor call; while it is non-null, primaryFileChanged skips reparsing
   * after changes on disk.
   */
  private transient SequenceEditorSupport editorSupport;
  /**
   * Stays null for formats without viewer support; getViewerSupport creates it at most once under
   * this object's monitor.
   */
  private transient CloneableEditorSupport viewerSupport;

  /**
   * Created on the first parser request; while it is null, getParsingStatus reports -1 and both
   * reparse triggers return without parsing.
   */
  private transient SequenceParserEnv parserEnv;  
  private final transient Object lock = new Object();

  /**
   * Guarded by synchronizing on the list itself; fireEvent notifies a cloned snapshot so listeners
   * can add or remove themselves during notification.
   */
  private transient ArrayList<Parsing.Listener> parsingListeners;

  //////////////////////////////////////////////////////////////////
  // listeners
  private transient FileChangeListener weakFileListener;
  /**
   * Held in a field so the listener stays reachable for as long as this object does.
   */
  private transient PreferenceChangeListener preferenceListener;

  /**
   * Strong reference to the target of weakFileListener; FileUtil.weakFileChangeListener holds it
   * only weakly, so without this field file events could stop once it is collected.
   */
  private transient FileChangeListener fileListener;
  
  /**
   * Set at the start of init so a second init call does nothing; PrimaryFileListener drops events
   * while it is false.
   */
  private transient boolean initialized;
  
  /**
   * True only while a real element, not the sentinel, is selected; getElementSelected answers from
   * elRef only in that state.
   */
  private transient boolean selectionActive;
  /**
   * Makes attachSourceSelectionListener run its body once; only removeSourceSelectionListener
   * resets it.
   */
  private transient boolean sourceListenerAttached;

  /**
   * Shared sentinel meaning "nothing selected", so elRef can always point at an object; it prints
   * nothing and is turned back into null before the "selected" event is fired.
   */
  private static RichSeqElement nullElement = new RichSeqElement(null) {
        
    @Override
    public final void print(ElementPrinter printer) throws ElementPrinterInterruptException{  
    }
  };

  //////////////////////////////////////////////////////////////////
  // Contructors
  
  public SequenceDataObject(FileObject design, MultiFileLoader loader) throws DataObjectExistsException {
    super(design, loader);
    init();
  }
  
  @Override
  public abstract int getElementFormat();
  
  protected void init() {
    
    if (!initialized) {
      initialized = true;        

      parsingListeners = new ArrayList<Parsing.Listener>();
      
      CookieSet cs = getCookieSet();
      
      // Registers this object as the lazy factory for each listed cookie class; the cookie set
      // calls createCookie when one of them is first requested.
      cs.add(new Class[]{
        SequenceEditorSupport.class, 
        ViewerCookie.class,
        ParserEngine.class,
        BuilderFactory.class,
        SrcImplProxy.class,
        SeqParser.class,
        SrcCookie.Env.class,
        SequenceCookie.class
      }, this);

      // register save as operation
      cs.assign(SaveAsCapable.class, new SaveAsCapable[]{ new SaveAsCapable() {
        
        // Delegates to the editor support, which getEditor creates if it does not exist yet.
        public final void saveAs(FileObject folder, String fileName) throws IOException {
          ((DataEditorSupport)getEditor()).saveAs(folder, fileName);
        }
      }});
      
      // listen on the primary file
      fileListener = new PrimaryFileListener();  
      
      // listen to primary file changes
      this.addPropertyChangeListener((PropertyChangeListener)fileListener);
      // Wraps the strong listener weakly for the primary file; addFileChangeListener(null) then
      // attaches it with no previous file to detach from.
      weakFileListener = FileUtil.weakFileChangeListener(fileListener, getPrimaryEntry().getFile());    
      addFileChangeListener(null);

      // listen to preferences changes
      preferenceListener = new PreferenceChangeListener() {
        
        @Override
        public final void preferenceChange(PreferenceChangeEvent pce) {
          // Only the autoparsingLimit key triggers a reparse; changes to any other preference key
          // are ignored.
          if("autoparsingLimit".equals(pce.getKey())) {
            seqsettingsChanged();
          }
        }
      };
      SequenceSettings.attachListernerWeakly(preferenceListener);      
    
      attachSourceSelectionListener();
    }
  }

  @Override
  public void setValid(boolean value) throws PropertyVetoException {
    
    // On invalidation the parser environment stops tracking document changes; the block uses this
    // object's monitor, the same one getEditor uses when handing the editor to the environment.
    super.setValid(value);
    if (! value) {
      // free resources
      synchronized (this) {
        if (parserEnv != null) {
          parserEnv.suspendDocumentChanges();
        }
      }
    }
  }
  
  //////////////////////////////////////////////////////////////////////
  // model part
  
  /**
   * Get the source element model
   */
  @Override
  public SrcElement getSource() {
    // SrcCookie lookups go through createCookie to getOrCreateParser, so asking for the source
    // builds the parser environment on first use.
    final SeqParser p = (SeqParser) getLookup().lookup(SrcCookie.class);
    return p.getSource();
  }
  
  /**
   * Get status of parsing
   */
  public int getParsingStatus() {
    // -1 stands for "no parser yet"; both reparse triggers test for it and skip parsing.
    return parserEnv == null ?
      -1 :
      parserEnv.getParser().getStatus();
  }
  
  //////////////////////////////////////////////////////////////////
  // editor & parsing env part
  
  private SeqParser getOrCreateParser() {
    if (parserEnv != null) {
      return parserEnv.getParser();
    }
    
    synchronized (lock) {
      if (parserEnv != null) {
        return parserEnv.getParser();
      }
    }
    // If the editor support already exists, the new environment is told about it here; if it is
    // created later, getEditor passes it on instead, so both orders reach the environment.
    parserEnv = new SequenceParserEnv(this);
    if (editorSupport != null) {
      parserEnv.cloneableSupportCreated(editorSupport);
    }
    return parserEnv.getParser();
  }

  /**
   * Returns data editor support for this data object.
   * It can be overriden to create any support which extends CloneableEditorSupport.
   */
  public CloneableEditorSupport getEditor() {     
    // The null check is repeated inside the lock, so only one editor support is created; the lock
    // also orders the assignment with the parser env notification.
    if(editorSupport == null){
      synchronized(this){
        if(editorSupport == null){
          editorSupport = createSequenceEditor();
          if (parserEnv != null) {
            parserEnv.cloneableSupportCreated(editorSupport);
          }
        }
      }
    }
    return editorSupport;
  }

  /**
   * It can be overriden to create any support which extends CloneableEditorSupport.
   */
  protected SequenceEditorSupport createSequenceEditor() {
    return new SequenceEditorSupport(this);
  }
  
  /**
   * Decides is viewer supported for this object
   */
  public boolean isViewerSupported() {
    int elementFormat = this.getElementFormat();
    // Only formats 1 and 2 get a viewer; for format 3, say, this is false and the ViewerCookie
    // lookup yields null.
    return (elementFormat == 1) || (elementFormat == 2);
  }

  /**
   * Returns viewer support for this data object, or null if no viewer is supported.
   */
  private CloneableEditorSupport getViewerSupport() {
    if(!isViewerSupported())
        return null;

    if(viewerSupport == null){
      synchronized(this){        
        if(viewerSupport == null){
          viewerSupport = createSequenceViewer();
        }
      }
    }
    return viewerSupport;
  }
    
  /**
   * It can be overriden to create any support which extends CloneableEditorSupport.
   */
  protected CloneableEditorSupport createSequenceViewer() { 
    // The ViewerListener makes the opening of viewer panes push a current selection into the open
    // viewer.
    CloneableEditorSupport ces = ViewerCenter.createSequenceViewer(this);    
    PropertyChangeListener listener = new ViewerListener();
    ces.addPropertyChangeListener(listener);
    return ces;
  }

  //////////////////////////////////////////////////////////////////////////////
  // object selection events
  
  //a selected objects in viewers
  transient WeakReference<RichSeqElement> elRef = null;

  /**
   * Display name of the last real selection, or "" after clearing; the "seqelement" handler uses
   * it to pick the same entry again among several new elements.
   */
  transient String lastViewedName = "";

  /**
   * Selecting A when nothing is selected: old is the sentinel and becomes null, elRef now points
   * to A, lastViewedName takes A's display name, selectionActive turns true and "selected" fires
   * with (null, A). Selecting A again sets old to the sentinel, so the event repeats as (null, A)
   * and the selection is announced again. A null argument means "clear".
   */
  public synchronized void fireElementSelectionChange(SeqElement e) {
    // attach source selection listener
    if(elRef == null){
        // The first call seeds elRef with the sentinel and attaches the source listener, so later
        // parse events can update the selection.
        elRef = new WeakReference<RichSeqElement>(nullElement);
        attachSourceSelectionListener();
    }
    // nullify a selection
    if(e == null)
        e = nullElement;

    // remember an old element
    RichSeqElement old = elRef.get();
    // try to get a new element
    RichSeqElement nw = (RichSeqElement)e;

    if(old == nw){
        // the same element
        old = nullElement;
    } else {
        // remember a new element
        elRef = new WeakReference<RichSeqElement>(nw);
        if(nw != nullElement){
            // remember a new element name
            RichIdentifier ik = (RichIdentifier) nw.getIdentifier();
            lastViewedName = ik.getDisplayName();
        } else
            lastViewedName = "";
    }
    if(nw == nullElement)
        nw = null;
    if(old == nullElement)
        old = null;
    
    // Follows nw after the sentinel has been turned into null, so clearing makes
    // getElementSelected fall back to parsing.
    selectionActive = (nw != null);

    firePropertyChange("selected", old, nw);
  }

  /**
   * Returns the currently selected element if there is one.
   * Otherwise starts parsing of the source and returns null.
   */
  @Override
  public synchronized RichSeqElement getElementSelected() {
    // selection already active, retrieve it
    if(selectionActive) {
      assert Debug.catchAssert(elRef != null) ;
      // Returns whatever the weak reference still holds, which may be null if the element has been
      // collected.
      return elRef == null ? null : elRef.get();
    }
    
    // no active selection, start parsing
    final SeqParser p = (SeqParser) getLookup().lookup(SeqParser.class);
    if (p == null) {
      return null;
    }
    
    attachSourceSelectionListener();
    
    // Starts a parse instead of returning a value; the selection is made later by SourceListener
    // when the source reports status or element changes, so the caller gets null now.
    p.parse(1, true, true);
    
    return null;      
  }
  
  //////
//
// viewer listener
//   
//    
/**
 * Listens to viewer changes.
 */
final class ViewerListener implements PropertyChangeListener{

/**
 * When viewer panes are opened, forwards the current selection
 * (or the first element of the source) as a selection change.
 */
public final void propertyChange(final PropertyChangeEvent pce) {

    // Runs the handling on the event dispatch thread, so the selection change and its property
    // event happen there, whatever thread the viewer reported from.
    Mutex.EVENT.writeAccess(new Runnable(){

        // The instance initializer copies the event into this field for use in run.
        private PropertyChangeEvent evt;

        {   this.evt = pce;
        }
        
        public final void run(){
        
            if(logger.isLoggable(Level.FINE))
                logger.log(Level.FINE, "{0}: {1}", new Object[]{evt.getSource().toString(), evt.getPropertyName()});
            
            final Object source = evt.getSource();
            
            if (source instanceof ViewerCookie) {
                final String property = evt.getPropertyName();                
                // if this object is a ViewerCookie and the event was delivered
                if(property.equals("openedPanes")){
                    RichSeqElement selected = null;
                    
                    if(elRef != null)
                        selected = elRef.get();
                    
                    // the selection is empty
                    if(selected == nullElement){
                        final Element[] collection = getSource().getAllElements();
                        
                        if((collection != null) && (collection.length > 0))
                            selected = (RichSeqElement) collection[0];
                    }
                    
                    fireElementSelectionChange(selected);
                }
            }
        }
    });
}};

/**
 * Strong reference to the target of the WeakListeners wrapper, kept so the listener lives as long
 * as this object.
 */
private SourceListener srclistener;

private PropertyChangeListener wListener;

final class SourceListener implements PropertyChangeListener{        
                
public final void propertyChange(PropertyChangeEvent evt) {
  if(logger.isLoggable(Level.FINE)){
    logger.log(Level.FINE, "source listener: {0}", evt.getPropertyName());
  }

  // change in the source parsing status
  if("status".equals(evt.getPropertyName())){
    // Status values come boxed as Integer; a change into status 1 while a real element is selected
    // clears the selection and returns, so a 2 to 1 change with A selected fires "selected" as (A,
    // null).
    int oldst = ((Integer)evt.getOldValue()).intValue();
    int nwst = ((Integer)evt.getNewValue()).intValue();
    // if parsing begins, reset selections
    if((oldst != nwst) && (nwst == 1) && (elRef != null) && (nullElement != elRef.get())){
        fireElementSelectionChange(nullElement);
        return;
    }

    // create a reference to null element
    if(elRef == null)
        elRef = new WeakReference<RichSeqElement>(nullElement);

     // otherwide it should be at least one entry in a collection
    
    RichSeqElement current = elRef.get();
    // if currently nothing is selected, make an initial selection
    if(current == nullElement){
            final Element[] collection = getSource().getAllElements();

            if((collection != null) && (collection.length > 0)){
                RichSeqElement c1 =  (RichSeqElement) collection[0];
                fireElementSelectionChange(c1);
            }
    }
    // done
    return;
  }
  
  // an element has been put to front
  if("seqelement".equals(evt.getPropertyName())){
    // The new value of a "seqelement" event is the array of elements now in front.
    final Element[] collection = (Element[]) evt.getNewValue();
    boolean contains = false;
                    
    // if there is no element, create a reference to null
    if(elRef == null)
        elRef = new WeakReference<RichSeqElement>(nullElement);     
    
    // obtain a currently selected object if there is a one
    Element old = elRef.get();
    
    // if the collection changes and the old element as element of changed
    // collection
    for(int q = 0; q < collection.length; q++)
        if (old == collection[q])
            contains = true;

    // otherwise clear the references if there are still present old elements

    if((old != nullElement) && !contains){
        if((collection != null) && (collection.length == 1))
            fireElementSelectionChange((RichSeqElement) collection[0]);
        else
            fireElementSelectionChange(null);
    }
            
        // if the old element was 'nullElement'
    if((old == nullElement) && (collection != null) && (collection.length > 0)){
            Element c1 = null;
            
            if(collection.length == 1)
                c1 = collection[0];
            else {
                // With several elements, the one last viewed is chosen again, else the first.
                for(int q = 0; (q < collection.length) && (c1 == null); q++) {
                    // Elements with a null or empty display name never match, even when
                    // lastViewedName is "".
                    String identifier = ((RichIdentifier) ((RichSeqElement)collection[q]).getIdentifier()).getDisplayName();

                    if((identifier != null) && (identifier.length() != 0))
                        if(identifier.equals(lastViewedName)){
                            c1 = collection[q];
                        }
                }
            }
    
            if(c1 != null){
               fireElementSelectionChange((RichSeqElement) c1);
       } else
               fireElementSelectionChange((RichSeqElement) collection[0]);
    }
            // done
    }
}};

/**
 * The flag is set before the source check, so if the source is still null the listener is not
 * attached and later calls do nothing until removeSourceSelectionListener resets the flag.
 */
public synchronized void attachSourceSelectionListener() {
  if(sourceListenerAttached)
    return;
  sourceListenerAttached = true;

  SrcElement source = getSource();
  if(source == null)
    return;

  // Any earlier registration of the wrapper is removed first so it is never added twice; the
  // wrapper and its target are created once and reused.
  if(this.wListener != null)
    source.removePropertyChangeListener(this.wListener);

  if(this.wListener == null) {
    srclistener = new SourceListener();
    this.wListener = WeakListeners.propertyChange(srclistener, source);
  }
  source.addPropertyChangeListener(this.wListener);
}

/**
 * Clears the selection state as well, so the next fireElementSelectionChange seeds elRef again and
 * reattaches the listener.
 */
public synchronized void removeSourceSelectionListener() {

  sourceListenerAttached = false;
  elRef = null;
  selectionActive = false;

  SrcElement source = getSource();
  if(source == null)
    return;

  if(this.wListener != null)
    source.removePropertyChangeListener(this.wListener);
}
  
  //////////////////////////////////////////////////////////////////////////////
  // parsing listener
  
  @Override
  public void addParsingListener(Parsing.Listener l) {
    synchronized (parsingListeners) {
      parsingListeners.add(l);
    }
  }
  
  @Override
  public void removeParsingListener(Parsing.Listener l) {
    synchronized (parsingListeners) {
      parsingListeners.remove(l);
    }
  }
  
  public void fireEvent(final SeqDataObject obj, Object associatedObject, Collection<ParserMessage> messages) {
    
    // Events for any other data object are ignored.
    if (obj != this) return;
    
    final Parsing.Event event = new Parsing.Event(obj, associatedObject, messages);
    
    final Iterator it;
    synchronized (parsingListeners) {
      // Snapshot taken under the lock; notification runs outside it so a listener can't block add
      // or remove calls.
      List l = (List) parsingListeners.clone();
      it = l.iterator();
    }
    while(it.hasNext()) {
      Parsing.Listener l = (Parsing.Listener) it.next();
      l.objectParsed(event);
    }
  }
  
  ///////////////////////////////////////////////////////////////////////
  // node model
  
  @Override
  protected Node createNodeDelegate() {
    // The node receives the element format code, which matches the codes used by getIconString.
    return new SequenceNode(this, getElementFormat());
  }
  
  ///////////////////////////////////////////////////////////////////////
  // sequence helpers

  public abstract int getSequenceFormat();

  /**
   * Returns false here, and setSequenceFormat does nothing; subclasses that support conversion
   * override both.
   */
  public boolean canSetFormat() {
    return false;
  }

  public void setSequenceFormat(int newFormat, boolean convert) {
  }

  public int getSeqPosition() {
    return 0;
  }

  @Override
  public Sequence[] getSequences() {
    SrcElement source = getSource();
    // Returns an empty array when the parsed source offers no SeqProvider cookie.
    SeqProvider rs = (SeqProvider) source.getCookie(SeqProvider.class);
    return (rs != null) ? rs.getSequences() : new Sequence[]{};
  }

  public SequenceIterator getSequenceIterator() throws IOException, BioException  {
      FileObject file = getPrimaryEntry().getFile();
      BufferedReader re = null;
      SequenceIterator sqi;
      
      try {
          // The reader uses the platform default charset because InputStreamReader is built
          // without one.
          re = new BufferedReader(new InputStreamReader(file.getInputStream()));
      } catch (FileNotFoundException ex) {
          // A missing file is logged at WARNING and rethrown wrapped in an IOException; other I/O
          // errors propagate unwrapped.
          IOException ex1 = new IOException(ex);
          logger.log(Level.WARNING, "Sequence file not found: "+ex, ex1);
          throw ex1;
      }
      // Picks the BioJava reader by element format: 1 GenBank DNA, 2 EMBL DNA, 3 GenBank protein,
      // 4 UniProt, 5 INSDseq DNA; any other code returns null.
      switch(getElementFormat()) {
          case 5:
            sqi = RichSequence.IOTools.readINSDseqDNA(re, null);  
            break;
          case 1:
            sqi = RichSequence.IOTools.readGenbankDNA(re, null);
              break;
         
          case 2:
              sqi = RichSequence.IOTools.readEMBLDNA(re, null);
              break;
              
          case 3:
              sqi = RichSequence.IOTools.readGenbankProtein(re, null);
              break;
              
           case 4:
              sqi = RichSequence.IOTools.readUniProt(re, null);
              break;

          default: sqi = null;
      }
      return sqi;
  }
  
  @Override
  public Lookup getLookup() {
    // All lookups go through the cookie set, so registered cookie types are created on demand by
    // createCookie.
    return getCookieSet().getLookup();
  }
  
  ///////////////////////////////////////////////////////////////////////
  // cookie model
  
  public <T extends Node.Cookie> T createCookie(Class<T> type) {
    // The first three checks match the requested type or any of its subtypes, and each builds a
    // new helper on every call.
    if (ParserEngine.class.isAssignableFrom(type)) {
      return type.cast(SequenceParserEngine.getEngine(getElementFormat()));
    }
    if (BuilderFactory.class.isAssignableFrom(type)) {
      return type.cast(new SequenceBuilderFactory((SequenceEditorSupport) getEditor()));
    }
    if (SrcImplProxy.class.isAssignableFrom(type)) {
      return type.cast(new SequenceSrcImplProxy());
    }    
    // This test runs the other way: it matches any type that SequenceEditorSupport extends or
    // implements, so a request for one of its supertypes gets the editor support unless an earlier
    // branch matched.
    if (type.isAssignableFrom(SequenceEditorSupport.class)) {
      return type.cast((SequenceEditorSupport) getEditor());
    }
    if (type.isAssignableFrom(ViewerCookie.class)) {
      // May return null: getViewerSupport yields null for formats other than 1 and 2.
      return type.cast(getViewerSupport());
    }    
    if (SrcCookie.class.isAssignableFrom(type)) {
      return type.cast(getOrCreateParser());
    }
    if (SrcCookie.Env.class.isAssignableFrom(type)){
      // Building the parser first sets parserEnv before it is returned.
      if (getOrCreateParser() == null) {
        return null;
      }
      return type.cast(parserEnv);
    }
    if (SequenceCookie.class.isAssignableFrom(type)) {
      return type.cast(this);
    }
    if (ElementFormat.Provider.class.isAssignableFrom(type)) {
      return type.cast(this);
    }
    return null;
  }
  
  // add or remove SaveCookie
  
  public final void addSaveCookie(SaveCookie s) {
      getCookieSet().add(s);
  }
  
  public final void removeSaveCookie(SaveCookie s) {
      getCookieSet().remove(s);
  }
  
  ///////////////////////////////////////////////////////////////////////
  // file handling / synchronization
  
  void addFileChangeListener(FileObject oldPrimary) {
    // Moves the weak listener from the previous primary file to the current one; init calls this
    // with null, so the first call only attaches.
    if (oldPrimary != null) {
        oldPrimary.removeFileChangeListener(weakFileListener);
    }
    FileObject primary = getPrimaryEntry().getFile();
    primary.addFileChangeListener(weakFileListener);
  }
  
  protected void primaryFileMoved(FileObject prev, FileObject primary) {
    // On a rename the previous and current files are the same object, so the listener is removed
    // and added again on that file.
    addFileChangeListener(prev);
  }
  
  protected void primaryFileChanged() {
    // Reparses only when a parser exists and no editor support has been created.
    int status = getParsingStatus();
    if (status == -1) {
      // don't try to parse source
      return;
    }
    if (editorSupport != null) {
      return;
    }

    final SeqParser p = (SeqParser) getLookup().lookup(SeqParser.class);
    if (p == null) {
      return;
    }
    
    p.parse(1, true, true);
  }
  
  /**
   * Unlike primaryFileChanged, this reparses even while an editor support exists.
   */
  protected void seqsettingsChanged() {
    int status = getParsingStatus();
    if (status == -1) {
      // don't try to parse source
      return;
    }

    final SeqParser p = (SeqParser) getLookup().lookup(SeqParser.class);
    if (p == null) {
      return;
    }    
    
    p.parse(1, true, true);
  }

  final class PrimaryFileListener extends FileChangeAdapter implements java.beans.PropertyChangeListener {
    
    public final void propertyChange(java.beans.PropertyChangeEvent pce) {
      // ignore events until initialized
      if (! initialized) {
        return;
      }
      
      String propName = pce.getPropertyName();
      // A primary-file change passes the old and new file; a name change passes the current file
      // twice, which reattaches the listener to it.
      if (MultiDataObject.PROP_PRIMARY_FILE.equals(propName)) {
        // if primary file has changed
        primaryFileMoved((FileObject)pce.getOldValue(), (FileObject)pce.getNewValue());
      } else if (MultiDataObject.PROP_NAME.equals(propName)) {
        // if name of the file changed
        primaryFileMoved(getPrimaryFile(), getPrimaryFile());        
      }
    }

    /**
     * Content changes of the primary file lead to primaryFileChanged.
     */
    public final void fileChanged(FileEvent ev) {
      if (! initialized) {
        return;
      }
      primaryFileChanged();
    }
    
  }
}
