package org.mellavio.modules.seqformat;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.IOException;
import java.io.Reader;
import java.io.StringReader;

import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.text.BadLocationException;
import javax.swing.text.StyledDocument;

import org.mellavio.modules.seqformat.model.Binding;
import org.mellavio.modules.seqformat.model.DefaultSeqModel;
import org.mellavio.modules.seqformat.model.ElementImpl;
import org.mellavio.modules.seqformat.model.SeqModel;
import org.mellavio.modules.seqformat.model.WrapperFactory;
import org.mellavio.modules.seqformat.parser.Parsing;
import org.mellavio.modules.seqformat.parser.ParsingSupport;
import org.mellavio.modules.seqformat.parser.SeqParser;
import org.mellavio.modules.seqformat.source.Element;
import org.mellavio.modules.seqformat.source.SeqElement;
import org.mellavio.modules.seqformat.source.SrcCookie;
import org.mellavio.modules.seqformat.source.SrcElement;
import org.mellavio.modules.seqformat.srcgen.ElementBinding;
import org.mellavio.modules.seqformat.srcgen.SrcText;
import org.mellavio.modules.seqformat.srcgen.TextBinding;
import org.openide.cookies.EditorCookie;
import org.openide.loaders.DataObject;
import org.openide.nodes.Node;
import org.openide.text.CloneableEditorSupport;
import org.openide.text.PositionBounds;
import org.openide.text.PositionRef;
import org.openide.util.WeakListeners;

/**
 * The parsing environment of one sequence data object: its model, text and parser, and the
 * listeners that keep them in step with the document.
 */
public abstract class ParserEnv implements SrcCookie.Env, SeqModel.Env {

    protected SeqDataObject sdo;
    protected WrapperFactory wrapper;
    protected SeqParser seqparser;

    private SrcText srcText;
    private CloneableEditorSupport editorSupport;
    private StyledDocument document;
    /**
     * Nesting count of suspendDocumentChanges calls, guarded by this object's monitor.
     */
    private int suspended;
    /**
     * Volatile because the document listener sets this outside the monitor while parsing reads and
     * clears it.
     */
    private volatile boolean textChanged;

    private final DocumentListener documentListener = new DocumentListener() {
        @Override
        public void insertUpdate(DocumentEvent e) {
            documentChanged();
        }

        @Override
        public void removeUpdate(DocumentEvent e) {
            documentChanged();
        }

        // Attribute changes leave the text as it is, so they do not count as typing.
        @Override
        public void changedUpdate(DocumentEvent e) {
        }
    };

    private final PropertyChangeListener editorListener = new PropertyChangeListener() {
        @Override
        public void propertyChange(PropertyChangeEvent evt) {
            if (EditorCookie.Observable.PROP_DOCUMENT.equals(evt.getPropertyName())) {
                documentLoaded((StyledDocument) evt.getNewValue());
            }
        }
    };

    private final PropertyChangeListener dataObjectListener = new PropertyChangeListener() {
        @Override
        public void propertyChange(PropertyChangeEvent evt) {
            dataObjectPropertyChange(evt.getPropertyName(), evt);
        }
    };

    private final PropertyChangeListener srcListener = new PropertyChangeListener() {
        @Override
        public void propertyChange(PropertyChangeEvent evt) {
            srcPropertyChange(evt.getPropertyName(), evt);
        }
    };

    /** Stores the data object only; the subclass then calls {@link #Initialize}. */
    protected ParserEnv(SeqDataObject sdo) {
        this.sdo = sdo;
    }

    /** Creates the text and the parser and listens to the data object and the source. */
    protected void Initialize(DefaultSeqModel model) {
        srcText = new SrcText(this);
        seqparser = new ParsingSupport(this, model);
        DataObject dobj = (DataObject) sdo;
        // The weak listener lets the data object hold this registration without keeping the
        // environment reachable.
        dobj.addPropertyChangeListener(WeakListeners.propertyChange(dataObjectListener, dobj));
        SrcElement src = seqparser.getSource();
        src.addPropertyChangeListener(WeakListeners.propertyChange(srcListener, src));
    }

    public SeqParser getParser() {
        return seqparser;
    }

    public SeqDataObject getDataObject() {
        return sdo;
    }

    public SrcText getSrcText() {
        return srcText;
    }

    /** Follows the documents of the editor support. */
    public void cloneableSupportCreated(CloneableEditorSupport ces) {
        editorSupport = ces;
        ces.addPropertyChangeListener(WeakListeners.propertyChange(editorListener, ces));
        StyledDocument doc = ces.getDocument();
        // A document that is already open is followed at once rather than waiting for the next
        // document property change.
        if (doc != null) {
            documentLoaded(doc);
        }
    }

    private void documentLoaded(StyledDocument doc) {
        // Only one document is listened to at a time. The parse further down runs outside the
        // monitor and only when the document went away (null).
        synchronized (this) {
            if (document != null) {
                // The old document is detached so that its edits no longer mark the text as
                // changed.
                document.removeDocumentListener(documentListener);
            }
            document = doc;
            if (doc != null) {
                doc.addDocumentListener(documentListener);
                return;
            }
        }
        // unsaved edits were dropped with the document
        seqparser.parse(1, true, true);
    }

    private void documentChanged() {
        synchronized (this) {
            // Edits made while suspended neither set textChanged nor restart the timer.
            if (suspended > 0) {
                return;
            }
        }
        textChanged = true;
        restartTimer();
    }

    /** While suspended, document changes are the model's own and not taken for typing. */
    public synchronized void suspendDocumentChanges() {
        suspended++;
    }

    public synchronized void resumeDocumentChanges() {
        // An unmatched resume is ignored, so the count never goes below zero.
        if (suspended > 0) {
            suspended--;
        }
    }

    /** True if the text was typed into since the last parse began. */
    public boolean isTextChanged() {
        return textChanged;
    }

    /** Called when a parse begins to read the text. */
    public void clearTextChanged() {
        textChanged = false;
    }

    /** The source element over the given implementation. */
    public abstract SrcElement getLocalSrcElement(SrcElement.Impl impl);

    protected abstract Binding.Source createSrcBindingFormat(SrcElement src, SrcText text);

    protected abstract Binding.Seq createSeqBindingFormat(SeqElement el, SrcText text);

    @Override
    public Binding.Source bindSource(SrcElement src) {
        return createSrcBindingFormat(src, srcText);
    }

    @Override
    public Binding.Seq bindSeq(SeqElement el) {
        return createSeqBindingFormat(el, srcText);
    }

    @Override
    public WrapperFactory getWrapperFactory() {
        return wrapper;
    }

    /**
     * This environment, the parser, or a cookie of the data object. A record gets the file's
     * editor straight, not through the data object's cookie set: a record node's lookup keeps the
     * set's entries that its queries reach, and the file's Open and View would stand for the
     * record's there.
     */
    @Override
    public <T extends Node.Cookie> T findCookie(Element el, Class<T> type) {
        // Every element that is not a source counts as a record and may get the editor support
        // directly.
        return lookupCookie(!(el instanceof SrcElement), type);
    }

    public <T extends Node.Cookie> T findCookie(SrcElement el, Class<T> type) {
        return lookupCookie(false, type);
    }

    private <T extends Node.Cookie> T lookupCookie(boolean record, Class<T> type) {
        // Lookup order is this environment, then the parser, then the editor support (records
        // only), then the data object.
        if (type.isInstance(this)) {
            return type.cast(this);
        }
        if (type.isInstance(seqparser)) {
            return type.cast(seqparser);
        }
        CloneableEditorSupport es;
        // isInstance(null) is false, so with no editor support the lookup falls through to the
        // data object.
        if (record && type.isInstance(es = findEditorSupport())) {
            return type.cast(es);
        }
        return sdo.getCookie(type);
    }

    /** The last sequence element whose range holds the offset, else the source; null before the first parse. */
    @Override
    public Element findElement(int offset) {
        SrcElement.Impl impl = seqparser.getSourceImpl();
        // Anything else here, null included, means there is nothing parsed to search yet.
        if (!(impl instanceof ElementImpl)) {
            return null;
        }
        // The source binding must be an ElementBinding, otherwise this cast throws.
        ElementBinding found = ((ElementBinding) ((ElementImpl) impl).getBinding()).findBindingAt(offset);
        return found == null ? seqparser.getSource() : found.getElement();
    }

    public TextBinding getBinding(Element el) {
        // The element must have an ElementImpl cookie whose binding is a TextBinding.
        return (TextBinding) ((ElementImpl) el.getCookie(ElementImpl.class)).getBinding();
    }

    /** Where new elements go in an empty container. */
    public PositionRef findFreePosition(PositionBounds bounds) {
        // The begin of the bounds, so new elements go before anything else inside them.
        return bounds.getBegin();
    }

    /** The document text if it is loaded, else the file text with {@code '\n'} line ends. */
    public Reader getSourceText() throws IOException {
        CloneableEditorSupport es = findEditorSupport();
        final StyledDocument doc = es == null ? null : es.getDocument();
        if (doc == null) {
            String text = sdo.getPrimaryFile().asText();
            // "\r\n" is replaced first so that a CRLF pair becomes one '\n'; replacing '\r' first
            // would turn "a\r\nb" into "a\n\nb".
            return new StringReader(text.replace("\r\n", "\n").replace('\r', '\n'));
        }
        // A one-slot array, because the anonymous Runnable can only write through a final
        // reference.
        final String[] text = {""};
        // render runs the reader under the document's read lock, so the text and length it reads
        // belong together.
        doc.render(new Runnable() {
            @Override
            public void run() {
                try {
                    text[0] = doc.getText(0, doc.getLength());
                } catch (BadLocationException e) {
                    // Runnable cannot throw checked exceptions, so the error is rethrown
                    // unchecked.
                    throw new IllegalStateException(e);
                }
            }
        });
        return new StringReader(text[0]);
    }

    public CloneableEditorSupport findEditorSupport() {
        // The support given to cloneableSupportCreated takes precedence over the data object's.
        return editorSupport != null ? editorSupport : sdo.getEditor();
    }

    /** Parses again if the text was typed into while the first parse ran. */
    protected void rescanSource(SrcElement src) {
        // Nothing to do unless an edit arrived after clearTextChanged.
        if (!textChanged) {
            return;
        }
        CloneableEditorSupport es = findEditorSupport();
        // The parse goes through the editor support when it can parse, else straight to the
        // parser.
        if (es instanceof Parsing.Parsable) {
            ((Parsing.Parsable) es).parseDocument(2, false);
        } else {
            seqparser.parse(2, false, true);
        }
    }

    /** Called when the document is typed into. */
    protected void restartTimer() {
    }

    protected void srcPropertyChange(String prop, PropertyChangeEvent evt) {
    }

    protected void dataObjectPropertyChange(String prop, PropertyChangeEvent evt) {
    }

    /** The sequence format hint for the engines. */
    public int getSequenceFormat() {
        return 0;
    }
}
