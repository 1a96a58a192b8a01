package org.mellavio.modules.seqformat.model;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Collection;
import java.util.Enumeration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.swing.text.Position;

import org.mellavio.modules.biocore.sequences.Identifier;
import org.mellavio.modules.seqformat.ParserEnv;
import org.mellavio.modules.seqformat.SeqDataObject;
import org.mellavio.modules.seqformat.parser.BuilderFactory;
import org.mellavio.modules.seqformat.parser.DocModelBuilder;
import org.mellavio.modules.seqformat.parser.ElementFactory;
import org.mellavio.modules.seqformat.parser.ParserEngine;
import org.mellavio.modules.seqformat.parser.ParserMessage;
import org.mellavio.modules.seqformat.parser.Parsing;
import org.mellavio.modules.seqformat.parser.SeqInfo;
import org.mellavio.modules.seqformat.parser.SrcImplProxy;
import org.mellavio.modules.seqformat.source.Element;
import org.mellavio.modules.seqformat.source.ElementPrinter;
import org.mellavio.modules.seqformat.source.ElementPrinterInterruptException;
import org.mellavio.modules.seqformat.source.SeqElement;
import org.mellavio.modules.seqformat.source.SrcElement;
import org.mellavio.modules.seqformat.source.SrcException;
import org.mellavio.modules.seqformat.srcgen.ContainerSupport;
import org.mellavio.modules.seqformat.srcgen.ElementBinding;
import org.mellavio.modules.seqformat.srcgen.SeqBinding;
import org.mellavio.modules.seqformat.srcgen.SrcBinding;
import org.mellavio.modules.seqformat.srcgen.SrcText;
import org.mellavio.modules.seqformat.srcgen.TextBinding;
import org.netbeans.junit.MockServices;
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
import org.openide.text.PositionBounds;
import org.openide.util.Enumerations;
import org.openide.util.Lookup;

/**
 * A small record format over the framework: a line {@code >name} begins a record, its body is
 * the following lines, a line {@code !text} is an error.
 */
public final class Fixture {

    private Fixture() {
    }

    static TestObject create(String text) throws IOException {
        MockServices.setServices(Pool.class);
        FileObject fo = FileUtil.createMemoryFileSystem().getRoot().createData("test", "tseq");
        try (OutputStream os = fo.getOutputStream()) {
            os.write(text.getBytes(StandardCharsets.UTF_8));
        }
        return (TestObject) DataObject.find(fo);
    }

    /** The engine. */
    static void parse(ParserEnv env, char[] chars, ElementFactory factory) {
        String text = new String(chars);
        Info rec = null;
        for (int pos = 0; pos < text.length();) {
            int eol = text.indexOf('\n', pos);
            int next = eol < 0 ? text.length() : eol + 1;
            char c = text.charAt(pos);
            if (c == '>' || c == '!') {
                close(rec, text, pos, factory);
                rec = null;
                String rest = text.substring(pos + 1, next).trim();
                if (c == '>') {
                    rec = new Info(Identifier.create(rest), pos, next);
                } else {
                    factory.addMessage(new ParserMessage(ParserMessage.ERROR, pos, rest));
                }
            }
            pos = next;
        }
        close(rec, text, text.length(), factory);
    }

    private static void close(Info rec, String text, int end, ElementFactory factory) {
        if (rec != null) {
            rec.setRange(TextBinding.ELEMENT, rec.begin, end);
            rec.setRange(TextBinding.BODY, rec.bodyBegin, end);
            rec.body = text.substring(rec.bodyBegin, end);
            factory.addSeq(rec);
        }
    }

    static final class Info extends SeqInfo {

        final int begin;
        final int bodyBegin;
        String body;

        Info(Identifier id, int begin, int bodyBegin) {
            super(id);
            this.begin = begin;
            this.bodyBegin = bodyBegin;
        }

        @Override
        public void updateElement(SeqModel.Updater u, Element el) throws SrcException {
            super.updateElement(u, el);
            el.getCookie(RecImpl.class).body = body;
        }
    }

    /** A record: a name line and a body. */
    public static final class Rec extends SeqElement {

        private final String body;

        Rec(Impl impl, SrcElement src, String body) {
            super(impl, src);
            this.body = body;
        }

        static Rec memory(String name, String body) {
            return new Rec(new SeqElement.Memory(Identifier.create(name)), null, body);
        }

        String body() {
            return body != null ? body : ((RecImpl) getSeqImpl()).body;
        }

        @Override
        public void print(ElementPrinter p) throws ElementPrinterInterruptException {
            p.mark(this, ElementPrinter.ELEMENT_BEGIN);
            p.mark(this, ElementPrinter.HEADER_BEGIN);
            p.println(">" + getIdentifier().getName());
            p.mark(this, ElementPrinter.HEADER_END);
            p.mark(this, ElementPrinter.BODY_BEGIN);
            p.print(body());
            p.mark(this, ElementPrinter.BODY_END);
            p.mark(this, ElementPrinter.ELEMENT_END);
        }
    }

    static final class RecImpl extends SeqElementImpl {

        String body;

        RecImpl(DefaultSeqModel model) {
            super(model);
        }

        @Override
        protected void createFromModel(Element template) throws SrcException {
            super.createFromModel(template);
            body = ((Rec) template).body();
        }

        @Override
        protected Element cloneSelf() {
            return new Rec(new SeqElement.Memory(getIdentifier()), null, body);
        }
    }

    static final class SrcImpl extends SrcElementImpl {

        private Recs members;

        SrcImpl(DefaultSeqModel model) {
            super(model);
        }

        @Override
        public Element[] getElements() {
            return members == null ? new Rec[0] : members.getElements();
        }

        @Override
        public SeqElement[] getAllSeqElements() {
            return (SeqElement[]) getElements();
        }

        @Override
        public boolean acceptSeqElement(SeqElement el) {
            return el instanceof Rec;
        }

        @Override
        public void changeSeqElements(SeqElement[] els, int action) throws SrcException {
            Object token = takeLock();
            try {
                members().changeMembers(els, action);
                commit();
            } finally {
                releaseLock(token);
            }
        }

        @Override
        public void updateMembers(String prop, Element[] els, int[] indices, int[] map) {
            members().updateMembers(els, map);
        }

        @Override
        public void notifyCreate() {
            for (Element el : getElements()) {
                el.getCookie(ElementImpl.class).notifyCreate();
            }
            super.notifyCreate();
        }

        private Recs members() {
            if (members == null) {
                members = new Recs(((Binding.Source) getRawBinding()).getSeqElementContainer(), getModelImpl(), this);
            }
            return members;
        }
    }

    /** New records go after the marked one, else first. */
    static final class Recs extends ObjectCollection implements Positioner.Acceptor {

        Recs(Binding.Container container, ElementCreator creator, ElementEvents owner) {
            super(container, creator, owner, "seqelement");
        }

        @Override
        protected ElementImpl createElement(Element parent) {
            return creator.createSeqElement((SrcElement) parent);
        }

        @Override
        protected Element[] createEmpty(int n) {
            return new Rec[n];
        }

        @Override
        public Element[] findPositions(Element[] els) {
            Element at = Positioner.FIRST;
            for (Element el : getElements()) {
                if (el.isMarked()) {
                    at = el;
                }
            }
            Element[] positions = new Element[els.length];
            java.util.Arrays.fill(positions, at);
            return positions;
        }

        @Override
        public boolean canInsertAfter(Element e) {
            return true;
        }
    }

    static final class Model extends DefaultSeqModel {

        Model(SeqModel.Env env) {
            super(env);
        }

        @Override
        protected SeqElementImpl createSeqElementFormat(SrcElement parent) {
            RecImpl impl = new RecImpl(this);
            new Rec(impl, parent, null);
            impl.setParent(parent);
            return impl;
        }

        @Override
        protected SrcElementImpl createSourceFormat() {
            return new SrcImpl(this);
        }
    }

    static final class SrcBind extends SrcBinding implements TextBinding.Container {

        private ContainerSupport members;

        SrcBind(SrcElement src, SrcText text) {
            super(src, text);
        }

        @Override
        public Binding.Container getSeqElementContainer() {
            if (members == null) {
                members = new ContainerSupport(source, this);
            }
            return members;
        }

        @Override
        public ElementBinding findBindingAt(int offset) {
            ElementBinding b = members == null ? null : members.findBindingAt(offset);
            return b == null ? this : b;
        }

        @Override
        public PositionBounds findContainerBounds(TextBinding.Container child) {
            int length = source.getEditorSupport().getDocument().getLength();
            return new PositionBounds(createPos(0, Position.Bias.Forward), createPos(length, Position.Bias.Backward));
        }
    }

    static final class TestEnv extends ParserEnv {

        TestEnv(TestObject obj) {
            super(obj);
            Initialize(new Model(this));
        }

        @Override
        public SrcElement getLocalSrcElement(SrcElement.Impl impl) {
            return new SrcElement(impl);
        }

        @Override
        protected Binding.Source createSrcBindingFormat(SrcElement src, SrcText text) {
            return new SrcBind(src, text);
        }

        @Override
        protected Binding.Seq createSeqBindingFormat(SeqElement el, SrcText text) {
            return new SeqBinding(el, text) {
            };
        }
    }

    public static final class TestObject extends MultiDataObject implements SeqDataObject {

        final List<Parsing.Event> events = new CopyOnWriteArrayList<Parsing.Event>();
        private final SrcImplProxy proxy = new SrcImplProxy() {
        };
        private DataEditorSupport editor;
        private TestEnv env;

        TestObject(FileObject fo, MultiFileLoader loader) throws DataObjectExistsException {
            super(fo, loader);
        }

        synchronized TestEnv env() {
            if (env == null) {
                env = new TestEnv(this);
                env.cloneableSupportCreated(getEditor());
            }
            return env;
        }

        @Override
        public SrcElement getSource() {
            return env().getParser().getSource();
        }

        @Override
        public Lookup getLookup() {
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
                return type.cast((ParserEngine) Fixture::parse);
            }
            if (type == BuilderFactory.class) {
                return type.cast((BuilderFactory) () -> new DocModelBuilder(getEditor()));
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
            events.add(new Parsing.Event(obj, request, messages));
        }

        @Override
        public void fireElementSelectionChange(SeqElement el) {
        }

        @Override
        public SeqElement getElementSelected() {
            return null;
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

    /** Registered with {@code MockServices}: recognizes the {@code tseq} files. */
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
            extensions.addExtension("tseq");
            setExtensions(extensions);
        }

        @Override
        protected MultiDataObject createMultiObject(FileObject fo) throws IOException {
            return new TestObject(fo, this);
        }
    }
}
