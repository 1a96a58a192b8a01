package org.taldavik.modules.seqviewer;

import java.awt.EventQueue;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Frame;
import java.awt.Image;
import java.awt.PrintJob;
import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.font.TextAttribute;
import java.awt.im.InputMethodHighlight;
import java.awt.image.ColorModel;
import java.awt.image.ImageObserver;
import java.awt.image.ImageProducer;
import java.util.Map;
import java.util.Properties;
import java.awt.event.ActionEvent;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.lang.reflect.Field;
import java.net.URL;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.swing.Action;
import org.biojava.bio.molbio.RestrictionEnzyme;
import org.biojava.bio.seq.DNATools;
import org.netbeans.editor.BaseKit;
import org.openide.DialogDescriptor;
import org.openide.DialogDisplayer;
import org.openide.NotifyDescriptor;
import org.openide.awt.HtmlBrowser;
import org.openide.text.CloneableEditor;
import org.openide.util.ContextAwareAction;
import org.openide.util.ContextGlobalProvider;
import org.openide.util.actions.SystemAction;
import org.openide.util.lookup.ProxyLookup;
import org.taldavik.ibe.seqcore.sequences.RestrictionEnzymeProvider;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.util.Collection;
import java.util.Enumeration;

import javax.swing.JEditorPane;
import javax.swing.text.BadLocationException;
import javax.swing.text.EditorKit;

import org.biojava.bio.seq.io.ParseException;
import org.biojavax.bio.seq.RichSequence;
import org.biojavax.bio.seq.RichSequenceIterator;
import org.mellavio.modules.biocore.sequences.Identifier;
import org.mellavio.modules.seqformat.SeqDataObject;
import org.mellavio.modules.seqformat.model.DefaultSeqModel;
import org.mellavio.modules.seqformat.model.SeqElementImpl;
import org.mellavio.modules.seqformat.model.SeqModel;
import org.mellavio.modules.seqformat.model.SrcElementImpl;
import org.mellavio.modules.seqformat.parser.BuilderFactory;
import org.mellavio.modules.seqformat.parser.DocModelBuilder;
import org.mellavio.modules.seqformat.parser.ElementFactory;
import org.mellavio.modules.seqformat.parser.ParserEngine;
import org.mellavio.modules.seqformat.parser.ParserMessage;
import org.mellavio.modules.seqformat.parser.Parsing;
import org.mellavio.modules.seqformat.parser.SrcImplProxy;
import org.mellavio.modules.seqformat.source.ElementPrinter;
import org.mellavio.modules.seqformat.source.ElementPrinterInterruptException;
import org.mellavio.modules.seqformat.source.SeqElement;
import org.mellavio.modules.seqformat.source.SrcElement;
import org.mellavio.modules.seqformat.srcgen.TextBinding;
import org.mellavio.modules.seqformat.ParserEnv;
import org.netbeans.api.editor.mimelookup.MimeLookup;
import org.netbeans.junit.MockServices;
import org.openide.awt.UndoRedo;
import org.openide.filesystems.FileLock;
import org.openide.filesystems.FileObject;
import org.openide.filesystems.FileUtil;
import org.openide.loaders.DataLoader;
import org.openide.loaders.DataLoaderPool;
import org.openide.loaders.DataObject;
import org.openide.loaders.DataObjectExistsException;
import org.openide.loaders.ExtensionList;
import org.openide.loaders.MultiDataObject;
import org.openide.loaders.MultiFileLoader;
import org.openide.loaders.UniFileLoader;
import org.openide.nodes.Node;
import org.openide.text.CloneableEditorSupport;
import org.openide.text.DataEditorSupport;
import org.openide.util.Enumerations;
import org.openide.util.Lookup;
import org.openide.windows.TopComponent;
import org.taldavik.ibe.seqviewer.UndoRedoCookie;
import org.taldavik.ibe.seqviewer.ViewerCenter;
import org.taldavik.ibe.seqviewer.ViewerCookie;
import org.taldavik.modules.seqformat.RichParserEnv;
import org.taldavik.modules.seqformat.model.RichSeqElementImpl;
import org.taldavik.modules.seqformat.model.RichSrcElementImpl;
import org.taldavik.modules.seqformat.parser.RichElementFactory;
import org.taldavik.modules.seqformat.parser.RichSeqInfo;
import org.taldavik.modules.seqformat.source.RichSeqElement;
import org.taldavik.modules.seqformat.source.RichSrcElement;

/**
 * A GenBank file as the viewer tab of 009 gets it: a data object over the 006 rich sequence model
 * (records read with BioJava) that offers the viewer support as its ViewerCookie, an UndoRedo of
 * its text as UndoRedoCookie and fires "selected" for the element shown.
 */
public final class ViewerFiles {

    /** 100 bp, circular, a CDS on each strand and a labelled feature. */
    static final String GB = "LOCUS       TEST1                    100 bp    DNA     circular SYN 01-JAN-2000\n"
            + "DEFINITION  test.\n"
            + "ACCESSION   TEST1\n"
            + "VERSION     TEST1.1\n"
            + "KEYWORDS    .\n"
            + "SOURCE      synthetic\n"
            + "  ORGANISM  synthetic\n"
            + "            .\n"
            + "FEATURES             Location/Qualifiers\n"
            + "     CDS             1..12\n"
            + "                     /note=\"orf\"\n"
            + "     misc_feature    21..30\n"
            + "                     /label=\"box\"\n"
            + "     CDS             complement(61..72)\n"
            + "                     /note=\"back\"\n"
            + "ORIGIN\n"
            + "        1 atggaattca aacccgggtt taaacccggg tttaaacgcg tgtttaaacc cgggtttaaa\n"
            + "       61 ggatccaagc ttgcatgctc tagagtcgac ctgcaggcat\n"
            + "//\n";

    private ViewerFiles() {
    }

    /** The data object of a new GenBank file with the given text, parsed. */
    static Viewed open(String text) throws Exception {
        MockServices.setServices(Pool.class, Globals.class, Dialogs.class, Browser.class, Enzymes.class);
        Dialogs.shown.clear();
        Dialogs.answer = NotifyDescriptor.CANCEL_OPTION;
        Dialogs.input = null;
        Browser.shown.clear();
        FileObject fo = FileUtil.createMemoryFileSystem().getRoot().createData("test", "tgb");
        try (OutputStream os = fo.getOutputStream()) {
            os.write(text.getBytes(StandardCharsets.US_ASCII));
        }
        Viewed dobj = (Viewed) DataObject.find(fo);
        dobj.env().getParser().parse(1, true, true).waitFinished();
        return dobj;
    }

    /**
     * Creates the viewer tab as the multiview does, with an editor pane of the viewer's kit inside
     * (the tab's own pane needs a display: its drop target is headful), selects the record and
     * waits until the viewer shows it. The tab's lookup is the global action context.
     */
    static SequenceViewerComponent show(final Viewed dobj, final int record) throws Exception {
        final SequenceViewerComponent[] tab = new SequenceViewerComponent[1];
        EventQueue.invokeAndWait(new Runnable() {
            public void run() {
                try {
                    tab[0] = (SequenceViewerComponent) ViewerCenter.createViewerElement(dobj);
                    JEditorPane pane = new HeadlessPane();
                    tab[0].add(pane);
                    Field field = CloneableEditor.class.getDeclaredField("pane");
                    field.setAccessible(true);
                    field.set(tab[0], pane);
                    pane.setEditorKit(MimeLookup.getLookup(SequenceViewerSupport.SeqViewerMimetype).lookup(EditorKit.class));
                    pane.setDocument(dobj.viewer().openDocument());
                    pane.setSize(1000, 800);
                    for (FocusListener l : pane.getFocusListeners()) {
                        l.focusGained(new FocusEvent(pane, FocusEvent.FOCUS_GAINED));
                    }
                } catch (Exception ex) {
                    throw new IllegalStateException(ex);
                }
            }
        });
        Globals.context.setLookups(tab[0].getLookup());
        dobj.fireElementSelectionChange(dobj.getSource().getAllSeqElements()[record]);
        settle(dobj);
        return tab[0];
    }

    static SequenceViewerComponent show(Viewed dobj) throws Exception {
        return show(dobj, 0);
    }

    /** Selects the sequence positions from..to in the tab's pane, as a drag over the DNA does. */
    static void select(final SequenceViewerComponent tab, final int from, final int to) throws Exception {
        EventQueue.invokeAndWait(new Runnable() {
            public void run() {
                ViewerDocument doc = (ViewerDocument) tab.getPane().getDocument();
                tab.getPane().getCaret().setDot(LineUtilities.getNucleotideOffset(doc, from));
                tab.getPane().getCaret().moveDot(LineUtilities.getNucleotideOffset(doc, to + 1));
            }
        });
        settle(tab);
    }

    /** Puts the caret at the document offset and clicks there (count clicks, AWT modifiers). */
    static void click(final SequenceViewerComponent tab, final int offset, final int count, final int modifiers)
            throws Exception {
        EventQueue.invokeAndWait(new Runnable() {
            public void run() {
                ViewerCaret caret = (ViewerCaret) tab.getPane().getCaret();
                caret.setDot(offset);
                caret.mouseClicked(new MouseEvent(tab.getPane(), MouseEvent.MOUSE_CLICKED, 0,
                        modifiers | InputEvent.BUTTON1_DOWN_MASK, 0, 0, count, false, MouseEvent.BUTTON1));
            }
        });
        settle(tab);
    }

    /** The document offset of the first occurrence of the text. */
    static int offsetOf(Viewed dobj, String text) throws Exception {
        ViewerDocument doc = document(dobj);
        return doc.getText(0, doc.getLength()).indexOf(text);
    }

    /** Runs the editor action of the viewer's kit with the given name on the tab's pane. */
    static void perform(final SequenceViewerComponent tab, final String name) throws Exception {
        EventQueue.invokeAndWait(new Runnable() {
            public void run() {
                Action a = ((BaseKit) tab.getPane().getEditorKit()).getActionByName(name);
                a.actionPerformed(new ActionEvent(tab.getPane(), ActionEvent.ACTION_PERFORMED, name));
            }
        });
        settle(tab);
    }

    /** Runs an action on the tab's activated node (the global context), as its popup menu does. */
    static boolean perform(final SequenceViewerComponent tab, Class<? extends SystemAction> type) throws Exception {
        SystemAction action = SystemAction.get(type);
        final Action a = action instanceof ContextAwareAction
                ? ((ContextAwareAction) action).createContextAwareInstance(tab.getLookup()) : action;
        final boolean[] enabled = new boolean[1];
        EventQueue.invokeAndWait(new Runnable() {
            public void run() {
                enabled[0] = a.isEnabled();
                if (enabled[0]) {
                    a.actionPerformed(new ActionEvent(tab, ActionEvent.ACTION_PERFORMED, ""));
                }
            }
        });
        settle(tab);
        return enabled[0];
    }

    static void settle(SequenceViewerComponent tab) throws Exception {
        settle((Viewed) tab.support.getEnv().getDataObject());
    }

    /** Waits for the loads, renders and edits queued by the viewer, then for the AWT queue. */
    static void settle(Viewed dobj) throws Exception {
        SequenceViewerSupport support = dobj.viewer();
        for (int i = 0; i < 4; i++) {
            Thread.sleep(60);
            ViewerDocument doc = (ViewerDocument) support.openDocument();
            doc.postrenderViewer(new Runnable() {
                public void run() {
                }
            }).waitFinished();
            EventQueue.invokeAndWait(new Runnable() {
                public void run() {
                }
            });
        }
    }

    static ViewerDocument document(Viewed dobj) throws IOException {
        return (ViewerDocument) dobj.viewer().openDocument();
    }

    /** The document's text lines. */
    static String[] lines(Viewed dobj) throws IOException, BadLocationException {
        ViewerDocument doc = document(dobj);
        return doc.getText(0, doc.getLength()).split("\n", -1);
    }

    /** The data object of the tests. */
    public static final class Viewed extends MultiDataObject implements SeqDataObject {

        private final SrcImplProxy proxy = new Proxy();
        private final UndoRedo.Manager undo = new UndoRedo.Manager();
        private DataEditorSupport editor;
        private Env env;
        private SequenceViewerSupport viewer;

        Viewed(FileObject fo, MultiFileLoader loader) throws DataObjectExistsException {
            super(fo, loader);
            getCookieSet().assign(UndoRedoCookie.class, new UndoRedoCookie() {
                public UndoRedo UndoRedo() {
                    return undo;
                }
            });
        }

        synchronized Env env() {
            if (env == null) {
                env = new Env(this);
                env.cloneableSupportCreated(getEditor());
                try {
                    getEditor().openDocument().addUndoableEditListener(undo);
                } catch (IOException ex) {
                    throw new IllegalStateException(ex);
                }
            }
            return env;
        }

        synchronized SequenceViewerSupport viewer() {
            if (viewer == null) {
                viewer = (SequenceViewerSupport) ViewerCenter.createSequenceViewer(this);
                getCookieSet().assign(ViewerCookie.class, viewer);
            }
            return viewer;
        }

        /** The text of the file's document. */
        String text() throws Exception {
            javax.swing.text.StyledDocument doc = getEditor().openDocument();
            return doc.getText(0, doc.getLength());
        }

        @Override
        public SrcElement getSource() {
            return env().getParser().getSource();
        }

        @Override
        public Lookup getLookup() {
            viewer();
            return getCookieSet().getLookup();
        }

        @Override
        public synchronized CloneableEditorSupport getEditor() {
            if (editor == null) {
                editor = new DataEditorSupport(this, new EditorEnv(this));
            }
            return editor;
        }

        @Override
        public <T extends Node.Cookie> T getCookie(Class<T> type) {
            if (type == SrcImplProxy.class) {
                return type.cast(proxy);
            }
            if (type == ParserEngine.class) {
                return type.cast((ParserEngine) ViewerFiles::parse);
            }
            if (type == BuilderFactory.class) {
                return type.cast((BuilderFactory) () -> new Builder(getEditor()));
            }
            if (type == ViewerCookie.class) {
                return type.cast(viewer());
            }
            return super.getCookie(type);
        }

        @Override
        public void addParsingListener(Parsing.Listener l) {
        }

        @Override
        public void removeParsingListener(Parsing.Listener l) {
        }

        @Override
        public void fireEvent(SeqDataObject obj, Object request, Collection<ParserMessage> messages) {
        }

        @Override
        public void fireElementSelectionChange(SeqElement el) {
            viewer();
            firePropertyChange("selected", null, el);
        }

        @Override
        public SeqElement getElementSelected() {
            return null;
        }
    }

    /** The engine: one record per LOCUS ... // block, read with BioJava's GenBank reader. */
    static void parse(ParserEnv env, char[] chars, ElementFactory factory) {
        String text = new String(chars);
        for (int begin = text.indexOf("LOCUS"); begin >= 0; begin = text.indexOf("LOCUS", begin + 1)) {
            int end = text.indexOf("\n//", begin);
            end = end < 0 ? text.length() : end + 3;
            try {
                RichSequenceIterator it = RichSequence.IOTools.readGenbankDNA(
                        new BufferedReader(new StringReader(text.substring(begin, end) + "\n")), null);
                RichSeqInfo info = ((RichElementFactory) factory).createSeq(it.nextRichSequence());
                info.setRange(TextBinding.ELEMENT, begin, end);
                factory.addSeq(info);
            } catch (Exception ex) {
                factory.addMessage(new ParserMessage(ParserMessage.ERROR, begin, String.valueOf(ex)));
            }
        }
    }

    static final class Builder extends DocModelBuilder implements RichElementFactory {

        Builder(CloneableEditorSupport ces) {
            super(ces);
        }

        public RichSeqInfo createSeq(RichSequence s) {
            return new RichSeqInfo(s);
        }
    }

    static final class Proxy extends SrcImplProxy implements RichSrcElement.Impl {

        private static final long serialVersionUID = 1L;

        public RichSeqElement getSeqElement(Identifier id) {
            RichSrcElement.Impl d = (RichSrcElement.Impl) safeFindModelDelegate();
            return d == null ? null : d.getSeqElement(id);
        }

        public RichSeqElement[] getAllRichSeqElements() {
            RichSrcElement.Impl d = (RichSrcElement.Impl) safeFindModelDelegate();
            return d == null ? new RichSeqElement[0] : d.getAllRichSeqElements();
        }
    }

    /** A record: written back in GenBank format when its sequence changes. */
    static final class Rec extends RichSeqElement {

        Rec(Impl impl, SrcElement source) {
            super(impl, source);
        }

        @Override
        public Object clone() {
            return new Rec(new RichSeqElement.Memory(this), null);
        }

        @Override
        public void print(ElementPrinter p) throws ElementPrinterInterruptException {
            p.mark(this, ElementPrinter.ELEMENT_BEGIN);
            p.mark(this, ElementPrinter.BODY_BEGIN);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            try {
                RichSequence.IOTools.writeGenbank(out, getSequence(), null);
            } catch (IOException ex) {
                throw new IllegalStateException(ex);
            }
            String text = new String(out.toByteArray(), StandardCharsets.US_ASCII);
            p.print(text.endsWith("\n") ? text.substring(0, text.length() - 1) : text);
            p.mark(this, ElementPrinter.BODY_END);
            p.mark(this, ElementPrinter.ELEMENT_END);
        }
    }

    static final class Model extends DefaultSeqModel {

        Model(SeqModel.Env env) {
            super(env);
        }

        @Override
        protected SeqElementImpl createSeqElementFormat(SrcElement parent) {
            RichSeqElementImpl impl = new RichSeqElementImpl(this);
            new Rec(impl, parent);
            impl.setParent(parent);
            return impl;
        }

        @Override
        protected SrcElementImpl createSourceFormat() {
            return new RichSrcElementImpl(this);
        }
    }

    static final class Env extends RichParserEnv {

        Env(Viewed obj) {
            super(obj);
            Initialize(new Model(this));
        }

        @Override
        public SrcElement getLocalSrcElement(SrcElement.Impl impl) {
            return new RichSrcElement((RichSrcElement.Impl) impl);
        }
    }

    static final class EditorEnv extends DataEditorSupport.Env {

        private static final long serialVersionUID = 1L;

        EditorEnv(DataObject obj) {
            super(obj);
        }

        @Override
        protected FileObject getFile() {
            return getDataObject().getPrimaryFile();
        }

        @Override
        protected FileLock takeLock() throws IOException {
            return getFile().lock();
        }
    }

    /** Registered with {@code MockServices}: recognizes the {@code tgb} files. */
    public static final class Pool extends DataLoaderPool {

        @Override
        protected Enumeration<? extends DataLoader> loaders() {
            return Enumerations.singleton(DataLoader.getLoader(Loader.class));
        }
    }

    public static final class Loader extends UniFileLoader {

        private static final long serialVersionUID = 1L;

        public Loader() {
            super("org.openide.loaders.MultiDataObject");
            ExtensionList extensions = new ExtensionList();
            extensions.addExtension("tgb");
            setExtensions(extensions);
        }

        @Override
        protected MultiDataObject createMultiObject(FileObject fo) throws IOException {
            return new Viewed(fo, this);
        }
    }

    /** The global action context: the lookup of the tab under test. */
    public static final class Globals implements ContextGlobalProvider {

        static final ProxyLookupHolder context = new ProxyLookupHolder();

        public Lookup createGlobalContext() {
            return context;
        }
    }

    static final class ProxyLookupHolder extends ProxyLookup {

        void setLookups(Lookup l) {
            super.setLookups(l);
        }
    }

    /** Records the dialogs; a notified one is answered with {@link #answer}. */
    public static final class Dialogs extends DialogDisplayer {

        static final List<NotifyDescriptor> shown = new CopyOnWriteArrayList<NotifyDescriptor>();
        static Object answer = NotifyDescriptor.CANCEL_OPTION;
        static String input;

        public Object notify(NotifyDescriptor descriptor) {
            shown.add(descriptor);
            if (descriptor instanceof NotifyDescriptor.InputLine && input != null) {
                ((NotifyDescriptor.InputLine) descriptor).setInputText(input);
            }
            return answer;
        }

        public Dialog createDialog(DialogDescriptor descriptor) {
            shown.add(descriptor);
            throw new UnsupportedOperationException("headless");
        }
    }

    /** Records the pages handed to the browser. */
    public static final class Browser extends HtmlBrowser.URLDisplayer {

        static final List<URL> shown = new CopyOnWriteArrayList<URL>();

        public void showURL(URL url) {
            shown.add(url);
        }
    }

    /** The enzymes chosen in 006's enzyme window: EcoRI, BamHI and HindIII. */
    public static final class Enzymes implements RestrictionEnzymeProvider {

        private final Set<RestrictionEnzyme> chosen = new LinkedHashSet<RestrictionEnzyme>();

        public Enzymes() throws Exception {
            chosen.add(new RestrictionEnzyme("EcoRI", DNATools.createDNA("gaattc"), 1, 5));
            chosen.add(new RestrictionEnzyme("BamHI", DNATools.createDNA("ggatcc"), 1, 5));
            chosen.add(new RestrictionEnzyme("HindIII", DNATools.createDNA("aagctt"), 1, 5));
        }

        public RestrictionEnzyme getEnzyme(String name) {
            for (RestrictionEnzyme e : chosen) {
                if (e.getName().equals(name)) {
                    return e;
                }
            }
            return null;
        }

        public Set getAllRestrictionEnzymes() {
            return chosen;
        }

        public Set<RestrictionEnzyme> getSelectedRestrictionEnzymes() {
            return chosen;
        }
    }

    /**
     * The tab's pane in a headless run: a selection would copy itself to the system selection of
     * the toolkit, which a headless toolkit refuses; this toolkit has none.
     */
    static final class HeadlessPane extends JEditorPane {

        private static final Toolkit TOOLKIT = new NoSelection(Toolkit.getDefaultToolkit());

        @Override
        public Toolkit getToolkit() {
            return TOOLKIT;
        }
    }

    static final class NoSelection extends Toolkit {

        private final Toolkit tk;

        NoSelection(Toolkit tk) {
            this.tk = tk;
        }

        @Override public Clipboard getSystemSelection() { return null; }
        @Override public Dimension getScreenSize() { return tk.getScreenSize(); }
        @Override public int getScreenResolution() { return tk.getScreenResolution(); }
        @Override public ColorModel getColorModel() { return tk.getColorModel(); }
        @SuppressWarnings("deprecation")
        @Override public String[] getFontList() { return tk.getFontList(); }
        @SuppressWarnings("deprecation")
        @Override public FontMetrics getFontMetrics(Font font) { return tk.getFontMetrics(font); }
        @Override public void sync() { tk.sync(); }
        @Override public Image getImage(String filename) { return tk.getImage(filename); }
        @Override public Image getImage(URL url) { return tk.getImage(url); }
        @Override public Image createImage(String filename) { return tk.createImage(filename); }
        @Override public Image createImage(URL url) { return tk.createImage(url); }
        @Override public boolean prepareImage(Image i, int w, int h, ImageObserver o) { return tk.prepareImage(i, w, h, o); }
        @Override public int checkImage(Image i, int w, int h, ImageObserver o) { return tk.checkImage(i, w, h, o); }
        @Override public Image createImage(ImageProducer producer) { return tk.createImage(producer); }
        @Override public Image createImage(byte[] data, int offset, int length) { return tk.createImage(data, offset, length); }
        @Override public PrintJob getPrintJob(Frame f, String title, Properties props) { return tk.getPrintJob(f, title, props); }
        @Override public void beep() { }
        @Override public Clipboard getSystemClipboard() { return tk.getSystemClipboard(); }
        @Override protected EventQueue getSystemEventQueueImpl() { return tk.getSystemEventQueue(); }
        @Override public boolean isModalityTypeSupported(Dialog.ModalityType t) { return tk.isModalityTypeSupported(t); }
        @Override public boolean isModalExclusionTypeSupported(Dialog.ModalExclusionType t) { return tk.isModalExclusionTypeSupported(t); }
        @Override public Map<TextAttribute, ?> mapInputMethodHighlight(InputMethodHighlight h) { return tk.mapInputMethodHighlight(h); }
    }
}
