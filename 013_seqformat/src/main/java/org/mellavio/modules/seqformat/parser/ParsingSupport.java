/*
 * Coordinates parse requests for one data object. parse either joins a queued task, returns the
 * last task when nothing changed, or schedules a new one. pending, pendingNotify and last are
 * shared under lock between callers and the queued task. The task runs parseNow, which turns read,
 * engine and model failures into messages instead of throwing, so a parse of a valid object always
 * ends with a status update and the optional notification. The PARSING set marks threads inside a
 * parse, so nested requests run inline.
 */
package org.mellavio.modules.seqformat.parser;

import java.io.IOException;
import java.io.Reader;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.mellavio.modules.seqformat.ParserEnv;
import org.mellavio.modules.seqformat.SeqDataObject;
import org.mellavio.modules.seqformat.model.SeqModel;
import org.mellavio.modules.seqformat.model.SrcElementImpl;
import org.mellavio.modules.seqformat.source.SrcEditSupport;
import org.mellavio.modules.seqformat.source.SrcElement;
import org.mellavio.modules.seqformat.source.SrcException;
import org.mellavio.modules.seqformat.srcgen.SrcText;
import org.openide.loaders.DataObject;
import org.openide.util.NbBundle;
import org.openide.util.RequestProcessor;
import org.openide.util.Task;

/**
 * The parser of one data object. Parses run on one shared thread: the text is read, the engine
 * reports the records to a builder, and the builder updates the model under the model lock with
 * the generator off. Then {@code "status"} is fired and, on request, the parsing listeners.
 */
public final class ParsingSupport implements SeqParser {

    private static final Logger LOG = Logger.getLogger(ParsingSupport.class.getName());
    /**
     * One thread serves all instances, so parses of different data objects never overlap.
     */
    private static final RequestProcessor PARSER = new RequestProcessor("Sequence parser", 1);
    /**
     * Threads currently inside run; a concurrent set because isSeqProcessorThread reads it from
     * any thread.
     */
    private static final Set<Thread> PARSING = ConcurrentHashMap.newKeySet();

    private final ParserEnv env;
    private final SeqModel.Updater model;
    private final SrcImplProxy proxy;
    private final SrcElement source;

    private final Object lock = new Object();
    /**
     * STATUS_NOT means no parse has finished yet, which makes the next unforced request parse.
     */
    private volatile int status = SrcElement.STATUS_NOT;
    private volatile SrcElementImpl srcImpl;
    /**
     * pending, pendingNotify and last are guarded by lock.
     */
    private RequestProcessor.Task pending;
    private boolean pendingNotify;
    private Task last = Task.EMPTY;

    public ParsingSupport(ParserEnv env, SeqModel.Updater model) {
        this.env = env;
        this.model = model;
        proxy = env.getDataObject().getCookie(SrcImplProxy.class);
        proxy.attachParser(this);
        source = env.getLocalSrcElement(proxy);
    }

    @Override
    public SrcElement getSource() {
        return source;
    }

    @Override
    public SrcElement.Impl getSourceImpl() {
        return srcImpl;
    }

    @Override
    public int getStatus() {
        return status;
    }

    @Override
    public boolean isValid() {
        return ((DataObject) env.getDataObject()).isValid();
    }

    ParserEnv getEnv() {
        return env;
    }

    /** True if the thread is running a parse. */
    public static boolean isSeqProcessorThread(Thread t) {
        return PARSING.contains(t);
    }

    /** A queued request is reused; on the parser thread the parse runs at once. */
    @Override
    public Task parse(int priority, boolean force, boolean notify) {
        if (isSeqProcessorThread(Thread.currentThread())) {
            // A request from a thread already inside a parse runs synchronously with no request
            // object, because a task queued on the single parser thread could not start before the
            // current parse ends.
            run(null, notify);
            return Task.EMPTY;
        }
        synchronized (lock) {
            if (pending != null) {
                // A request made while a task waits joins it, and a notify from any joined request
                // makes the whole parse notify.
                pendingNotify |= notify;
                return pending;
            }
            // Unforced requests are skipped once a parse has run and the text is unchanged; the
            // caller gets the last task, which may already be finished.
            if (!force && status != SrcElement.STATUS_NOT && !env.isTextChanged()) {
                return last;
            }
            pendingNotify = notify;
            pending = PARSER.create(new Runnable() {
                @Override
                public void run() {
                    Task request;
                    boolean n;
                    synchronized (lock) {
                        // pending is cleared under the lock as the task starts, so a request
                        // arriving during the parse schedules a fresh task instead of joining one
                        // already past reading.
                        request = pending;
                        n = pendingNotify;
                        pending = null;
                    }
                    ParsingSupport.this.run(request, n);
                }
            });
            // The priority applies only to a newly created task, not to a request that joins one.
            pending.setPriority(priority);
            last = pending;
            pending.schedule(0);
            return last;
        }
    }

    private void run(Object request, boolean notify) {
        Thread t = Thread.currentThread();
        // add returns false for a thread already registered, so only the outermost run removes it.
        boolean outer = PARSING.add(t);
        try {
            parseNow(request, notify);
        } finally {
            if (outer) {
                PARSING.remove(t);
            }
        }
    }

    private void parseNow(Object request, boolean notify) {
        if (!isValid()) {
            return;
        }
        SeqDataObject sdo = env.getDataObject();
        // Cleared before reading, so a change flagged while the parse runs still makes the next
        // unforced request parse.
        env.clearTextChanged();
        final DocModelBuilder builder = sdo.getCookie(BuilderFactory.class).createBuilder();
        try {
            char[] text = read(env.getSourceText());
            sdo.getCookie(ParserEngine.class).parse(env, text, builder);
        } catch (IOException e) {
            builder.addMessage(new ParserMessage(ParserMessage.ERROR, 0,
                    NbBundle.getMessage(ParsingSupport.class, "MSG_readFailed", e.getLocalizedMessage())));
        } catch (RuntimeException e) {
            LOG.log(Level.INFO, "Parser engine failed", e);
            builder.addMessage(new ParserMessage(ParserMessage.ERROR, 0, String.valueOf(e)));
        }
        try {
            model.runUpdate(new SrcEditSupport.ExceptionalRunnable() {
                @Override
                public void run() throws SrcException {
                    SrcElementImpl impl = model.getSourceImpl(source);
                    proxy.setDelegate(impl);
                    SrcText text = env.getSrcText();
                    // With the generator off, the builder's model changes are not written back
                    // into the text; it is switched on again in finally even if the update fails.
                    text.setGeneratorEnabled(false);
                    try {
                        builder.updateModel(model, source);
                    } finally {
                        text.setGeneratorEnabled(true);
                        // Published in finally, so getSourceImpl and newStatus see the
                        // implementation even when the update failed.
                        srcImpl = impl;
                    }
                }
            });
        } catch (SrcException e) {
            LOG.log(Level.INFO, "Model update failed", e);
            builder.addMessage(new ParserMessage(ParserMessage.ERROR, 0, String.valueOf(e.getMessage())));
        }
        int old = status;
        // The status counts all messages, including those added for read, engine and model
        // failures, and is fired as old and new values.
        status = newStatus(builder);
        proxy.fireStatus(old, status);
        if (notify) {
            sdo.fireEvent(sdo, request, builder.getMessages());
        }
    }

    /** OK without errors; with errors PARTIAL if records were found, else ERROR. */
    private int newStatus(DocModelBuilder builder) {
        for (ParserMessage m : builder.getMessages()) {
            if (m.getType() == ParserMessage.ERROR) {
                SrcElementImpl impl = srcImpl;
                // One ERROR with three members in the source gives PARTIAL; the same error with no
                // members gives ERROR; warnings alone give OK.
                return impl != null && impl.getElements().length > 0
                        ? SrcElement.STATUS_PARTIAL : SrcElement.STATUS_ERROR;
            }
        }
        return SrcElement.STATUS_OK;
    }

    private static char[] read(Reader r) throws IOException {
        StringBuilder sb = new StringBuilder();
        char[] buf = new char[8192];
        // Reads in chunks of 8192 chars until read returns -1, then copies into an array of
        // exactly the text length.
        for (int n; (n = r.read(buf)) >= 0;) {
            sb.append(buf, 0, n);
        }
        r.close();
        char[] text = new char[sb.length()];
        sb.getChars(0, text.length, text, 0);
        return text;
    }
}
