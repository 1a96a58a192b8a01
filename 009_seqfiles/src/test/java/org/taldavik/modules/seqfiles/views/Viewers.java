package org.taldavik.modules.seqfiles.views;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Frame;
import java.awt.Image;
import java.awt.PrintJob;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.dnd.DropTarget;
import java.awt.event.ActionEvent;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.awt.font.TextAttribute;
import java.awt.im.InputMethodHighlight;
import java.awt.image.ColorModel;
import java.awt.image.ImageObserver;
import java.awt.image.ImageProducer;
import java.lang.reflect.Field;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.function.Function;
import java.util.function.Predicate;

import javax.swing.Action;
import javax.swing.JEditorPane;
import javax.swing.text.EditorKit;
import javax.swing.text.StyledDocument;

import org.netbeans.api.editor.mimelookup.MimeLookup;
import org.netbeans.core.multiview.ContextAwareDescription;
import org.netbeans.editor.BaseKit;
import org.netbeans.core.startup.MainLookup;
import org.openide.DialogDescriptor;
import org.openide.DialogDisplayer;
import org.openide.NotifyDescriptor;
import org.openide.awt.HtmlBrowser;
import org.openide.cookies.EditorCookie;
import org.openide.filesystems.FileUtil;
import org.openide.text.CloneableEditor;
import org.openide.util.ContextAwareAction;
import org.openide.util.Lookup;
import org.openide.util.actions.SystemAction;
import org.openide.util.lookup.Lookups;
import org.taldavik.ibe.seqcore.sequences.RestrictionEnzymeProvider;
import org.taldavik.ibe.seqviewer.ViewerCookie;
import org.taldavik.modules.seqfiles.Records;
import org.taldavik.modules.seqfiles.SequenceDataObject;
import org.taldavik.modules.seqformat.source.RichSeqElement;
import org.taldavik.modules.seqviewer.LineUtilities;
import org.taldavik.modules.seqviewer.SequenceViewerComponent;
import org.taldavik.modules.seqviewer.SequenceViewerSupport;
import org.taldavik.modules.seqviewer.ViewerCaret;
import org.taldavik.modules.seqviewer.ViewerDocument;

/**
 * The viewer tab of a GenBank file as the multiview gets it from the layer, shown and activated
 * (its lookup is the global action context), and the stand-ins a headless run needs: the tab's
 * pane (a real one needs a display for its drop target), the dialogs (answered by the test) and
 * the web browser (both registered in META-INF/services).
 */
public final class Viewers {

    /** 100 bp, circular, a CDS on each strand and a labelled feature. */
    static final String GB = "LOCUS       TEST1                    100 bp    DNA     circular SYN 01-JAN-2000\n"
            + "DEFINITION  test.\nACCESSION   TEST1\nVERSION     TEST1.1\n"
            + "FEATURES             Location/Qualifiers\n"
            + "     CDS             1..12\n                     /note=\"orf\"\n"
            + "     misc_feature    21..30\n                     /label=\"box\"\n"
            + "     CDS             complement(61..72)\n                     /note=\"back\"\n"
            + "ORIGIN\n"
            + "        1 atggaattca aacccgggtt taaacccggg tttaaacgcg tgtttaaacc cgggtttaaa\n"
            + "       61 ggatccaagc ttgcatgctc tagagtcgac ctgcaggcat\n"
            + "//\n";

    static {
        // the default lookup holds the layer's Services folder (006's enzymes), as the platform
        // puts it there at startup
        MainLookup.moduleLookupReady(Lookups.forPath("Services"));
    }

    private Viewers() {
    }

    /** The data object of a new GenBank file with the given text, parsed; no dialog shown yet. */
    static SequenceDataObject open(String text) throws Exception {
        // The dialog answer and both record lists are static, so every test starts with cancelled
        // dialogs and empty records.
        answer(null);
        Browser.shown.clear();
        // the enzymes selected by default (006's manager in the Services folder) are loaded and
        // their prototypes assigned on the event thread; a first Restrict on the event thread
        // before that would find no prototypes
        Lookup.getDefault().lookup(RestrictionEnzymeProvider.class).getAllRestrictionEnzymes();
        // The empty task returns only after the event thread has run everything queued before it,
        // the prototype assignment included.
        onEventThread(new Runnable() {
            public void run() {
            }
        });
        SequenceDataObject dobj = (SequenceDataObject) Records.open("viewer.gb", text);
        Records.parse(dobj);
        return dobj;
    }

    /**
     * Creates the viewer tab from the layer's GenBank multiview description, gives it a pane of the
     * viewer's kit, shows and activates it (its lookup becomes the global action context), selects
     * the first record as the text view does and waits until the viewer shows it.
     */
    static SequenceViewerComponent show(final SequenceDataObject dobj) throws Exception {
        // The same layer entry the multiview uses, so the tab is built as a user would get it.
        final ContextAwareDescription description = FileUtil.getConfigObject(
                "Editors/text/biology-seq-genbank/MultiView/genbank-viewer.instance", ContextAwareDescription.class);
        // The tab is written on the event thread and read after onEventThread returns; waiting on
        // the FutureTask orders the two.
        final SequenceViewerComponent[] tab = new SequenceViewerComponent[1];
        onEventThread(new Runnable() {
            public void run() {
                tab[0] = (SequenceViewerComponent) description.createContextAwareDescription(dobj.getLookup(), false).createElement();
                JEditorPane pane = new HeadlessPane();
                // the tab's real pane gets its kit and document after showing has excluded the
                // text layers from it (CloneableEditor initializes it then); this one is ready
                // first, so it gets the same exclusion first
                pane.putClientProperty("HighlightsLayerExcludes", "^org\\.netbeans\\.modules\\.editor\\.lib2\\.highlighting\\.Text.*$");
                // The private fields make the tab take this pane as its component, already
                // created.
                tab[0].add(pane);
                try {
                    set(tab[0], "pane", pane);
                    set(tab[0], "componentCreated", true);
                    pane.setEditorKit(MimeLookup.getLookup(SequenceViewerSupport.SeqViewerMimetype).lookup(EditorKit.class));
                    pane.setDocument(support(dobj).openDocument());
                } catch (Exception ex) {
                    // run() cannot throw checked exceptions; onEventThread unwraps this and
                    // rethrows it as an Exception.
                    throw new IllegalStateException(ex);
                }
                // No window ever sizes the pane, so it gets an explicit nonzero size.
                pane.setSize(1000, 800);
                tab[0].open();
                tab[0].componentShowing();
                tab[0].requestActive();
                // A headless run delivers no focus events, so the pane's listeners get
                // FOCUS_GAINED directly, as activation would give them.
                for (FocusListener l : pane.getFocusListeners()) {
                    l.focusGained(new FocusEvent(pane, FocusEvent.FOCUS_GAINED));
                }
            }
        });
        select(dobj, 0);
        return tab[0];
    }

    private static void set(CloneableEditor editor, String name, Object value) throws Exception {
        Field field = CloneableEditor.class.getDeclaredField(name);
        // The fields are private to CloneableEditor.
        field.setAccessible(true);
        field.set(editor, value);
    }

    /** Selects the record as moving the caret in the text view does, and waits for the viewer. */
    static void select(final SequenceDataObject dobj, final int record) throws Exception {
        onEventThread(new Runnable() {
            public void run() {
                // A record index outside the file's elements throws here and fails the test
                // through onEventThread.
                dobj.fireElementSelectionChange((RichSeqElement) dobj.getSource().getAllElements()[record]);
            }
        });
        settle(dobj);
    }

    /** Selects the sequence positions from..to in the tab's pane, as a drag over the DNA does. */
    static void select(final SequenceViewerComponent tab, final int from, final int to) throws Exception {
        onEventThread(new Runnable() {
            public void run() {
                ViewerDocument doc = (ViewerDocument) tab.getEditorPane().getDocument();
                // Sequence positions map to document offsets, since rows hold other lines between
                // the bases.
                tab.getEditorPane().getCaret().setDot(LineUtilities.getNucleotideOffset(doc, from));
                // The end offset is exclusive, so to + 1 makes from..to inclusive; select(tab, 61,
                // 61) selects one base.
                tab.getEditorPane().getCaret().moveDot(LineUtilities.getNucleotideOffset(doc, to + 1));
            }
        });
        settle(tab);
    }

    /** Puts the caret at the document offset and clicks there (count clicks, AWT modifiers). */
    static void click(final SequenceViewerComponent tab, final int offset, final int count, final int modifiers)
            throws Exception {
        onEventThread(new Runnable() {
            public void run() {
                ViewerCaret caret = (ViewerCaret) tab.getEditorPane().getCaret();
                caret.setDot(offset);
                // The caret was already placed by setDot; the event's point is 0, 0.
                caret.mouseClicked(new MouseEvent(tab.getEditorPane(), MouseEvent.MOUSE_CLICKED, 0,
                        modifiers | InputEvent.BUTTON1_DOWN_MASK, 0, 0, count, false, MouseEvent.BUTTON1));
            }
        });
        settle(tab);
    }

    /** Runs the editor action of the viewer's kit with the given name on the tab's pane. */
    static void perform(final SequenceViewerComponent tab, final String name) throws Exception {
        onEventThread(new Runnable() {
            public void run() {
                // A name the kit does not know gives null, and the call then fails.
                Action a = ((BaseKit) tab.getEditorPane().getEditorKit()).getActionByName(name);
                a.actionPerformed(new ActionEvent(tab.getEditorPane(), ActionEvent.ACTION_PERFORMED, name));
            }
        });
        settle(tab);
    }

    /** Runs an action on the tab's lookup, as its popup menu does; false if it is disabled there. */
    static boolean perform(final SequenceViewerComponent tab, Class<? extends SystemAction> type) throws Exception {
        SystemAction action = SystemAction.get(type);
        // A context-aware action is bound to the tab's lookup, so its enablement reflects the tab
        // as its popup menu would; any other action is used as is.
        final Action a = action instanceof ContextAwareAction
                ? ((ContextAwareAction) action).createContextAwareInstance(tab.getLookup()) : action;
        final boolean[] enabled = new boolean[1];
        onEventThread(new Runnable() {
            public void run() {
                // Enablement is read on the event thread, where the action's context is updated.
                enabled[0] = a.isEnabled();
                if (enabled[0]) {
                    a.actionPerformed(new ActionEvent(tab, ActionEvent.ACTION_PERFORMED, ""));
                }
            }
        });
        settle(tab);
        return enabled[0];
    }

    /**
     * Runs the task on the event thread and waits for it; an event thread that stays blocked
     * (a deadlock) fails the test instead of hanging the build.
     */
    static void onEventThread(Runnable task) throws Exception {
        FutureTask<Void> done = new FutureTask<Void>(task, null);
        EventQueue.invokeLater(done);
        try {
            // On timeout the task is not cancelled and stays queued.
            done.get(30, TimeUnit.SECONDS);
        } catch (TimeoutException blocked) {
            throw new AssertionError("the event thread is blocked for 30 s (deadlock)");
        } catch (ExecutionException failed) {
            if (failed.getCause() instanceof Error) {
                // Errors, assertion failures among them, pass through unchanged so they read as
                // test failures.
                throw (Error) failed.getCause();
            }
            // run() can only throw unchecked exceptions, so any other cause is an Exception.
            throw (Exception) failed.getCause();
        }
    }

    static void settle(final SequenceViewerComponent tab) throws Exception {
        final ViewerDocument[] doc = new ViewerDocument[1];
        onEventThread(new Runnable() {
            public void run() {
                // The pane's document is read on the event thread.
                doc[0] = (ViewerDocument) tab.getEditorPane().getDocument();
            }
        });
        settle(doc[0]);
    }

    static void settle(SequenceDataObject dobj) throws Exception {
        settle(document(dobj));
    }

    /** Waits for the loads, renders and edits queued by the viewer, then for the event thread. */
    private static void settle(ViewerDocument doc) throws Exception {
        // Four rounds of 60 ms each, so a settle lasts at least 240 ms. The rounds repeat because
        // work finished on one side can queue more on the other.
        for (int i = 0; i < 4; i++) {
            Thread.sleep(60);
            // An empty task posted to the viewer; waitFinished blocks until the viewer has run it.
            doc.postrenderViewer(new Runnable() {
                public void run() {
                }
            }).waitFinished();
            onEventThread(new Runnable() {
                public void run() {
                }
            });
        }
    }

    static SequenceViewerSupport support(SequenceDataObject dobj) {
        return (SequenceViewerSupport) dobj.getLookup().lookup(ViewerCookie.class);
    }

    static ViewerDocument document(SequenceDataObject dobj) throws Exception {
        return (ViewerDocument) support(dobj).openDocument();
    }

    /** The viewer document's lines. */
    static String[] lines(SequenceDataObject dobj) throws Exception {
        ViewerDocument doc = document(dobj);
        // With limit -1 trailing empty strings are kept, so indexes counted from the end include
        // any empty last line.
        return doc.getText(0, doc.getLength()).split("\n", -1);
    }

    /** The viewer document offset of the first occurrence of the text. */
    static int offsetOf(SequenceDataObject dobj, String text) throws Exception {
        ViewerDocument doc = document(dobj);
        // -1 when the text does not occur.
        return doc.getText(0, doc.getLength()).indexOf(text);
    }

    /** The file's text once it passes the check (the model's changes are written back later). */
    static String text(SequenceDataObject dobj, Predicate<String> written) throws Exception {
        StyledDocument doc = dobj.getLookup().lookup(EditorCookie.class).openDocument();
        String text = doc.getText(0, doc.getLength());
        // Up to 50 tries 100 ms apart, about 5 s. The last text is returned even if the check
        // never passes, so the caller must assert on it.
        for (int i = 0; i < 50 && !written.test(text); i++) {
            Thread.sleep(100);
            text = doc.getText(0, doc.getLength());
        }
        return text;
    }

    /**
     * Answers the dialogs shown from now on with the function (null: they are cancelled), which
     * may fill in their panels first; returns the list the dialogs are recorded in.
     */
    public static List<NotifyDescriptor> answer(Function<NotifyDescriptor, Object> answer) {
        // The list is cleared, not replaced, so a list returned earlier keeps recording.
        Dialogs.shown.clear();
        Dialogs.answer = answer;
        return Dialogs.shown;
    }

    /** The first component of the type, breadth first (the scroll bars hold buttons too). */
    public static <T extends Component> T find(Container c, Class<T> type) {
        // The container itself is never tested, only its descendants, level by level, so a
        // shallower match wins over one deeper inside the scroll bars. The result is null when
        // none matches.
        List<Component> level = Arrays.asList(c.getComponents());
        while (!level.isEmpty()) {
            List<Component> next = new ArrayList<Component>();
            for (Component k : level) {
                if (type.isInstance(k)) {
                    return type.cast(k);
                }
                if (k instanceof Container) {
                    next.addAll(Arrays.asList(((Container) k).getComponents()));
                }
            }
            level = next;
        }
        return null;
    }

    /** Records the dialogs and answers them (see {@link Viewers#answer}); a created one when it is shown. */
    public static final class Dialogs extends DialogDisplayer {

        /**
         * Dialogs are recorded on whatever thread shows them while the test reads the list.
         */
        static final List<NotifyDescriptor> shown = new CopyOnWriteArrayList<NotifyDescriptor>();
        /**
         * Set on the test thread and read on the event thread.
         */
        static volatile Function<NotifyDescriptor, Object> answer;

        public Object notify(NotifyDescriptor descriptor) {
            shown.add(descriptor);
            // Read once, so a concurrent answer() call cannot change the function between the null
            // check and the call.
            Function<NotifyDescriptor, Object> given = answer;
            descriptor.setValue(given == null ? NotifyDescriptor.CANCEL_OPTION : given.apply(descriptor));
            return descriptor.getValue();
        }

        public Dialog createDialog(DialogDescriptor descriptor) {
            // Dialog's constructors refuse a headless environment, so the instance is made without
            // one and all its fields start at their defaults.
            Shown dialog = allocate(Shown.class);
            dialog.descriptor = descriptor;
            return dialog;
        }
    }

    /** A modal dialog built without its constructor (a headless run has no window): showing it answers it. */
    static final class Shown extends Dialog {

        private static final long serialVersionUID = 1L;
        DialogDescriptor descriptor;

        Shown() {
            // Dialog has no no-argument constructor, so one must be declared; allocate never runs
            // it.
            super((Frame) null);
        }

        @Override
        public void setVisible(boolean visible) {
            if (visible) {
                // Showing returns at once; the registered displayer sets the descriptor's value
                // before setVisible returns. Hiding does nothing.
                DialogDisplayer.getDefault().notify(descriptor);
            }
        }

        /**
         * This and the following overrides do nothing, so the dialog's uninitialized AWT state is
         * never touched.
         */
        @Override
        public void setResizable(boolean resizable) {
        }

        @Override
        public void setBounds(Rectangle bounds) {
        }

        @Override
        public Rectangle getBounds() {
            return new Rectangle();
        }

        @Override
        public void dispose() {
        }
    }

    /** An instance made without running a constructor, for the AWT objects a headless run refuses. */
    static <T> T allocate(Class<T> type) {
        try {
            Field field = Class.forName("sun.misc.Unsafe").getDeclaredField("theUnsafe");
            field.setAccessible(true);
            Object unsafe = field.get(null);
            // Unsafe.allocateInstance creates the object without running any constructor; each
            // failure along the way becomes an IllegalStateException.
            return type.cast(unsafe.getClass().getMethod("allocateInstance", Class.class).invoke(unsafe, type));
        } catch (Exception ex) {
            throw new IllegalStateException(ex);
        }
    }

    /** Records the pages handed to the browser. */
    public static final class Browser extends HtmlBrowser.URLDisplayer {

        static final List<URL> shown = new CopyOnWriteArrayList<URL>();

        public void showURL(URL url) {
            shown.add(url);
        }
    }

    /**
     * The tab's pane in a headless run: it has a drop target for the tab to listen to, and a
     * toolkit without a system selection (a headless toolkit refuses to hand one out).
     */
    static final class HeadlessPane extends JEditorPane {

        /**
         * One wrapper is shared by every pane; all calls except the system selection and beep go
         * to the default toolkit.
         */
        private static final Toolkit TOOLKIT = new NoSelection(Toolkit.getDefaultToolkit());
        /**
         * DropTarget's constructor also refuses a headless environment; this one is never
         * initialized.
         */
        private final DropTarget target = allocate(DropTarget.class);

        @Override
        public Toolkit getToolkit() {
            return TOOLKIT;
        }

        @Override
        public synchronized DropTarget getDropTarget() {
            return target;
        }
    }

    static final class NoSelection extends Toolkit {

        private final Toolkit tk;

        NoSelection(Toolkit tk) {
            this.tk = tk;
        }

        /**
         * With null there is no system selection to copy a selection into.
         */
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
        /**
         * Beeps are dropped.
         */
        @Override public void beep() { }
        @Override public Clipboard getSystemClipboard() { return tk.getSystemClipboard(); }
        /**
         * Delegates to the wrapped toolkit's queue, so events go to the same event thread that
         * onEventThread waits on.
         */
        @Override protected EventQueue getSystemEventQueueImpl() { return tk.getSystemEventQueue(); }
        @Override public boolean isModalityTypeSupported(Dialog.ModalityType t) { return tk.isModalityTypeSupported(t); }
        @Override public boolean isModalExclusionTypeSupported(Dialog.ModalExclusionType t) { return tk.isModalExclusionTypeSupported(t); }
        @Override public Map<TextAttribute, ?> mapInputMethodHighlight(InputMethodHighlight h) { return tk.mapInputMethodHighlight(h); }
    }
}
