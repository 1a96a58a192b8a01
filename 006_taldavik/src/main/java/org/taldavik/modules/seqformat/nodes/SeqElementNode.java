package org.taldavik.modules.seqformat.nodes;

import java.awt.Toolkit;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.util.List;

import org.mellavio.modules.biocore.sequences.RichIdentifier;
import org.mellavio.modules.biocore.sequences.SeqProvider;
import org.mellavio.modules.biocore.sequences.SeqType;
import org.mellavio.modules.seqformat.source.Element;
import org.mellavio.modules.seqformat.source.ElementProperties;
import org.mellavio.modules.seqformat.source.SeqElement;
import org.mellavio.modules.seqformat.source.SrcEditSupport;
import org.mellavio.modules.seqformat.source.SrcElement;
import org.mellavio.modules.seqformat.source.SrcException;
import org.biojava.bio.seq.Sequence;
import org.biojava.bio.symbol.Alphabet;
import org.biojava.bio.symbol.FiniteAlphabet;
import org.biojava.utils.ChangeVetoException;
import org.biojavax.bio.seq.RichSequence;
import org.taldavik.ibe.seqcore.datatransfer.SeqPasteType;
import org.taldavik.ibe.seqcore.datatransfer.SequenceTransfer;
import org.taldavik.ibe.seqcore.sequences.SequenceProperties;
import org.taldavik.modules.seqcore.sequences.SeqUtilities;
import org.taldavik.modules.seqcore.sequences.physicalproperties.MeltingTemperature;
import org.taldavik.modules.seqformat.datatransfer.SeqElementTransfer;
import org.taldavik.modules.seqformat.source.RichSeqElement;
import org.openide.awt.StatusDisplayer;
import org.openide.cookies.OpenCookie;
import org.openide.cookies.ViewCookie;
import org.openide.nodes.AbstractNode;
import org.openide.nodes.Children;
import org.openide.nodes.Node;
import org.openide.nodes.PropertySupport;
import org.openide.nodes.Sheet;
import org.openide.util.Lookup;
import org.openide.util.Mutex;
import org.openide.util.NbBundle;
import org.openide.util.WeakListeners;
import org.openide.util.datatransfer.ExTransferable;
import org.openide.util.datatransfer.PasteType;

/** This is abstract node for sequence. Many sequence specific methods are defined here, so that
 * can be used by subclasses.
 */

public abstract class SeqElementNode extends AbstractNode
        implements SeqPasteType.SeqPasting {
    
    /** Icons by sequence type. */
    protected static String SEQICONDNA  = "org/taldavik/modules/seqformat/resources/seqiconDNA.gif"; //NOI18N
    protected static String SEQICONRNA  = "org/taldavik/modules/seqformat/resources/seqiconRNA.gif"; //NOI18N
    protected static String SEQICONProtein  = "org/taldavik/modules/seqformat/resources/seqiconProtein.gif"; //NOI18N
    protected static String SEQICONUnknown  = "org/taldavik/modules/seqformat/resources/seqiconUnknown.gif"; //NOI18N
    /** Element that contains sequence. This is object of our interest in this node.
     */
    protected SeqElement element;
    
    // Listener on element properties.
    private transient PropertyChangeListener propertyListener;
    
    private Lookup extraLookup;
    
    /** Constructor of sequence node.
     * @param element Sequence element to show in node
     */
    public SeqElementNode(final Children children, final SeqElement element,
            final Lookup parentLookup, final Lookup extraLookup) {
        super(children, parentLookup);
        this.extraLookup = extraLookup;

        this.element = element;
        // The listener is kept in a field because the element only holds it weakly; without this
        // strong reference it could be collected and the node would stop receiving updates.
        this.propertyListener = new ElementPropertyListener();
        // Registering through WeakListeners lets the element outlive this node without keeping the
        // node reachable.
        this.element.addPropertyChangeListener(WeakListeners.propertyChange(
                propertyListener, element));

        // The icon and name are set last, once element and listener are in place, because both
        // read from the element.
        setIconBaseWithExtension(getIconPath());
        setNodeDisplayName();
    }

    /** Constructor of sequence node.
     * @param element Sequence element to show in node
     */
    public SeqElementNode(final SeqElement element,
            final Lookup parentLookup, final Lookup extraLookup) {
        this(Children.LEAF, element, parentLookup, extraLookup);
    }
    
    public SeqElementNode(SeqElement element) {
        this(element, null, null);
    }

    @Override
    public Object getValue(final String value) {
        // The "marked" key is answered from the element's current state on every call rather than
        // from stored node values.
        if (value.equals("marked")) {
            return element.isMarked();
        }
        return super.getValue(value);
    }

    /** Default sequence icon. Can be calles from subclasees.
     * The icon is chosen by the alphabet type of the sequence.
     * @return Actual sequence icon.
     */
    final String getIconPath() {
        Sequence seq;
        if ((seq = getSequence()) == null) {
            return SEQICONUnknown;
        }
        Alphabet a;
        if ((a = seq.getAlphabet()) == null) {
            return SEQICONUnknown;
        }
        // The format is read as a bit set; DNA is tested before RNA and protein, so a format with
        // several of these bits set gets the first matching icon.
        int format = SeqType.getFormatFromAlphabet(a);
        if ((format & 0x20000) != 0) {
            return SEQICONDNA;
        }
        if ((format & 0x40000) != 0) {
            return SEQICONRNA;
        }
        if ((format & 0x80000) != 0) {
            return SEQICONProtein;
        }
        return SEQICONUnknown;
    }

    @Override
    public <T extends Cookie> T getCookie(final Class<T> cookie) {
        // Cookies are looked up in order: the node itself, then the element, then the extra
        // lookup, which may be null.
        Cookie c = super.getCookie(cookie);
        if (c == null) {
            c = element.getCookie(cookie);
            // The file's editor, handed on by the element for another type, is not taken: this
            // node's lookup keeps every answer and could give it for Open or View, which would
            // then act on the whole file instead of this record.
            if ((c instanceof OpenCookie || c instanceof ViewCookie)
                    && cookie != OpenCookie.class && cookie != ViewCookie.class) {
                c = null;
            }
        }
        if (c == null && extraLookup != null) {
            Object o = extraLookup.lookup(cookie);
            // A result from the extra lookup is returned only if it is a Cookie, so other object
            // types stored there never leak out through this method.
            if (Cookie.class.isInstance(o)) {
                return cookie.cast(o);
            }
        }
        return (T) c;
    }


    /** Returns description for identifier.
     */
    public String getShortDescription() {
        return RichIdentifier.enrich(element.getIdentifier()).getDescription();
    }

    /** Sets name of node according to identifier that is chosen.
     */
    protected void setNodeDisplayName() {
        final String id = RichIdentifier.enrich(element.getIdentifier()).getDisplayName();
        final String name = super.getName();
        // The name is reset only when it differs from the identifier's display name, which avoids
        // firing a rename on every element change.
        if (name == null || !name.equals(id)) {
            super.setName(id);
        }
    }
    
    public boolean canCopy() {
        return true;
    }
    
    public boolean canCut() {
        return SrcEditSupport.isWriteable(element);
    }

    /** gets sequence stored in element.
     *
     * @return Sequence stored in element.
     */
    protected Sequence getSequence() {
        Sequence result;
        // A rich element carries its sequence directly; other elements are asked through
        // SeqProvider, and only the first sequence it returns is used.
        if(element instanceof RichSeqElement) {
            RichSeqElement richSeqElement = (RichSeqElement)element;
            result = richSeqElement.getSequence();
            return result;
        } else {
            SeqProvider seqcook = element.getCookie(SeqProvider.class);
            if (seqcook != null) {
                // This takes index 0 without checking the array length, so a provider must return
                // at least one sequence.
                return seqcook.getSequences()[0];
            }
        }
        return null;
    }
    
    private Transferable createTransferable(final ExTransferable ext, final int op) throws IOException {
        // When the sequence is used as a string
        ext.put(new ExTransferable.Single(DataFlavor.stringFlavor) {
            // The string is built only when the string flavor is requested, so the sequence is
            // read at paste time rather than at copy time.
            protected final Object getData () {
                return getSequence().seqString();
            }
        });
        ext.put(SequenceTransfer.createTransferable(getCookie(SeqProvider.class)));
        ext.put(SeqElementTransfer.createTransferable(element, op));
        return ext;
    }

    /** Clipboard copy is done as copy of sequence formated as string.
     */
    @Override
    public Transferable clipboardCopy() throws IOException {
        final ExTransferable ext = ExTransferable.create(super.clipboardCopy());
        // Operation code 1 marks this transferable as a copy; clipboardCut passes 2.
        return createTransferable(ext, 1);
    }
    
    /** Clipboard cut is done as copy of sequence formated as string and delete it
     * from the sequence file.
     */
    @Override
    public Transferable clipboardCut() throws IOException {
        // A read-only element cannot be removed, so a cut falls back to a plain copy.
        if (!SrcEditSupport.isWriteable(element)) {
            // cut and copy do the same - just copy the element
            return clipboardCopy();
        }
        final ExTransferable ext = ExTransferable.create(super.clipboardCut());
        return createTransferable(ext, 2);
    }
    
    // Overrides superclass. Creates paste types for clipboard.
    @Override
    protected void createPasteTypes(final Transferable paste, final List<PasteType> s) {
        // If sequence cannot be modified, no point in paste.
        if (SrcEditSupport.isWriteable(element)) {
            final PasteType t = SeqPasteType.createPasteType(this, paste);
            if (t != null) {
                s.add(t);
            }
        }
        super.createPasteTypes(paste, s);
    }
    
    /** Pastes the sequence as a new element next to this node's element.
     * @param sequence
     */
    @Override
    public boolean pasteSequence(final Sequence sequence) throws IOException {
        RichSequence seq = null;
        try {
            // A veto while enriching aborts the paste and returns false instead of propagating the
            // error.
            seq = RichSequence.Tools.enrich(sequence);
        } catch(ChangeVetoException cve) {
            return false;
        }
        
        if (sequence == null) {
            return false;
        }
        
        final RichSeqElement element = new RichSeqElement(seq);
        // Creates runnable for action. This runnable will be running atomicly
        // on element namespace
        final SrcException[] errors = new SrcException[] { null };
        final SrcElement srcElement = SrcEditSupport.findSource(this.element);
        // A rejected sequence is reported on the status line with a beep, and nothing is inserted.
        if (!srcElement.acceptSeqElement(element)) {
            StatusDisplayer.getDefault().setStatusText(
                    NbBundle.getMessage(SeqElementNode.class, "ERR_pasting"));
            Toolkit.getDefaultToolkit().beep();
            return false;
        }
        Runnable action = new Runnable() {
            public final void run() {
                try {
                    if (srcElement != null) {
                        // Markes existing current elements as false
                        final Element[] elems = srcElement.getAllElements();
                        for (int i = 0; i < elems.length; i++) {
                            elems[i].markCurrent(false);
                        }
                        //Markes actual element as current to know where to insert
                        //the new element.
                        SeqElementNode.this.element.markCurrent(true);
                        srcElement.addSeqElements(new SeqElement[] { element });
                    }
                } catch (SrcException e) {
                    errors[0] = e;
                } finally {
                    //Unmarkes current elements.
                    SeqElementNode.this.element.markCurrent(false);
                }
            }
        };
        // atomicly performs the action
        try {
            srcElement.runAtomicAsUser(action);
        } catch (SrcException e) {
            errors[0] = e;
        }
        // Report errors
        if (errors[0] != null) {
            // Errors from the action and from the atomic run are both rethrown as an IOException
            // with the cause attached.
            throw new IOException("", errors[0]);
        }
        return true;
    }
    
    protected Sheet createSheet() {
        Sheet sheet = Sheet.createDefault();
        Sheet.Set ss = sheet.get(Sheet.PROPERTIES);
        ss.put(createSeqNameProperty());
        ss.put(new PropertySupport.ReadOnly<String>("seqtype",
                String.class,
                NbBundle.getMessage(ElementProperties.class, "PROP_seqType"),
                NbBundle.getMessage(ElementProperties.class, "HINT_seqType")){
            public String getValue() throws IllegalAccessException, InvocationTargetException {
                return SeqType();
            }
        });
        ss.put(new PropertySupport.ReadOnly<Integer>("length",
                Integer.class,
                NbBundle.getMessage(SequenceProperties.class, "PROP_length"),
                NbBundle.getMessage(SequenceProperties.class, "HINT_length")){
            public Integer getValue() throws IllegalAccessException, InvocationTargetException {
                return SeqLength();
            }
        });
        // Non-protein sequences get GC content and melting temperature; proteins get molecular
        // weight and isoelectric point instead.
        if (!SeqType.isPROTEIN(getSequence())) {
            ss.put(new PropertySupport.ReadOnly<String>("seqgccontent",
                    String.class,
                    NbBundle.getMessage(SequenceProperties.class, "PROP_seqgccontent"),
                    NbBundle.getMessage(SequenceProperties.class, "HINT_seqgccontent")){
                public String getValue() throws IllegalAccessException, InvocationTargetException {
                    return SeqGCContent();
                }
            });
            ss.put(new PropertySupport.ReadOnly<String>("seqtm",
                    String.class,
                    NbBundle.getMessage(SequenceProperties.class, "PROP_seqTm"),
                    NbBundle.getMessage(SequenceProperties.class, "HINT_seqTm")){
                public String getValue() throws IllegalAccessException, InvocationTargetException {
                    return SeqTm();
                }
            });
        } else {
            ss.put(new PropertySupport.ReadOnly<String>("molecularweight",
                    String.class,
                    NbBundle.getMessage(SequenceProperties.class, "PROP_molecularweight"),
                    NbBundle.getMessage(SequenceProperties.class, "HINT_molecularweight")){
                public String getValue() throws IllegalAccessException, InvocationTargetException {
                    return ProteinMW();
                }
            });
            ss.put(new PropertySupport.ReadOnly<String>("isoelectricpoint",
                    String.class,
                    NbBundle.getMessage(SequenceProperties.class, "PROP_isoelectricpoint"),
                    NbBundle.getMessage(SequenceProperties.class, "HINT_isoelectricpoint")){
                public String getValue() throws IllegalAccessException, InvocationTargetException {
                    return ProteinPI();
                }
            });
        }
        return sheet;
    }

    protected abstract Node.Property createSeqNameProperty();

    /** Length of sequence.
     * @return length of sequence.
     */
    protected Integer SeqLength() {
        return getSequence().length();
    }

    /** Computes GC content of nucleic acid.
     * @return Value of GC content.
     */
    protected String SeqGCContent() {
        double value = 0;
        // The fraction is rounded to tenths of a percent, e.g. 0.4237 gives rint(423.7) = 424,
        // shown as "42.4%".
        value = Math.rint(1000 * SeqUtilities.GCContent(getSequence()));
        return String.valueOf(value/10)+"%";
    }
    
    /** Returns string with sequence type from seqType object.
     * @return Sequence type as string.
     */
    protected String SeqType() {
        // The cast assumes the sequence alphabet is finite.
        return SeqType.getAlphabetName((FiniteAlphabet)getSequence().getAlphabet());
    }
    
    protected String SeqTm() {
        Sequence seq = getSequence();
        // Melting temperature is computed only for lengths from 8 to 100 inclusive; outside that
        // range a bundle message is returned instead.
        if (seq.length() < 8 || seq.length() > 100) {
            return NbBundle.getMessage(SeqElementNode.class, "LB_notoligo");
        }
        return String.valueOf(MeltingTemperature.getPCRTm(seq)) + "\u00B0C [PCR]";
    }
    
    protected String ProteinMW() {
        return SeqUtilities.ProteinMW(getSequence());
    }
    
    protected String ProteinPI() {
        return SeqUtilities.ProteinPI(getSequence());
    }

    /**
     * Listener on the element's properties.
     */
    final class ElementPropertyListener implements PropertyChangeListener {
        
        @Override
        public final void propertyChange(final PropertyChangeEvent event) {
            // Runs the update in the event thread.
            Mutex.EVENT.writeAccess(new Runnable() {
                
                public final void run() {
                    final String prop = event.getPropertyName();
                    // Changes of the element itself are ignored.
                    if ("seqelement".equals(prop)) {
                        return;
                    } else if ("sequence".equals(prop)) {
                        // Sequence changed: update icon and computed properties.
                        setIconBaseWithExtension(getIconPath());
                        // Old values are passed as null, so listeners always see the derived
                        // properties as changed and re-read them.
                        firePropertyChange("seqtype", null, SeqType());
                        firePropertyChange("length", null, SeqLength());
                        Sequence seq = getSequence();
                        if (SeqType.isPROTEIN(seq)) {
                            firePropertyChange("isoelectricpoint", null, ProteinPI());
                            firePropertyChange("molecularweight", null, ProteinMW());
                        } else if (SeqType.isDNA(seq)) {
                            firePropertyChange("seqgccontent", null, SeqGCContent());
                            firePropertyChange("seqtm", null, SeqTm());
                        } else if (SeqType.isRNA(seq)) {
                            // nothing to update for RNA
                        }
                    } else if ("valid".equals(prop)) {
                        // element was invalidated, fire node destroyed.
                        fireNodeDestroyed();
                    } else {
                        // some other change - just go for show
                        setNodeDisplayName();
                        setIconBaseWithExtension(getIconPath());
                        // A cookie change is reported as a cookie change rather than as a property
                        // change; other properties are forwarded unchanged.
                        if (prop.equals("cookie")) {
                            fireCookieChange();
                        } else {
                            firePropertyChange(event.getPropertyName(),
                                    event.getOldValue(), event.getNewValue());
                        }
                    }
                }
            });
        }
    }
}
