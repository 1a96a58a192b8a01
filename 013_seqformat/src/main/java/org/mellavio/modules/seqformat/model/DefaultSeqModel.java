package org.mellavio.modules.seqformat.model;

import java.util.ArrayList;
import java.util.List;

import org.mellavio.modules.seqformat.source.SeqElement;
import org.mellavio.modules.seqformat.source.SrcEditSupport;
import org.mellavio.modules.seqformat.source.SrcElement;
import org.mellavio.modules.seqformat.source.SrcException;
import org.openide.util.Exceptions;
import org.openide.util.NbBundle;

/**
 * The element model of one source and its lock.
 *
 * <p>The lock is reentrant per thread and built on the monitor {@link #getLock()}, so a
 * thread waiting for it gives that monitor up. While a thread holds the lock, the events it
 * fires are queued; {@link #commit()} makes the queued events deliverable, and the outermost
 * release delivers them and drops the ones queued after the last commit.
 */
public abstract class DefaultSeqModel implements SeqModel.Updater, ElementCreator {

    private final SeqModel.Env env;

    private final Object lock = new Object();
    /**
     * Null while the lock is free; depth counts the owner's nested takes.
     */
    private Thread owner;
    private int depth;
    private final List<Runnable> queued = new ArrayList<Runnable>();
    /**
     * How many queued entries, from the front, the outermost release delivers. With 5 queued and a
     * commit at 3, the first 3 run and the last 2 are dropped.
     */
    private int committed;

    private SrcElementImpl source;

    public DefaultSeqModel(SeqModel.Env env) {
        this.env = env;
    }

    /** Read from the environment on each call: it is set after the model is made. */
    public final WrapperFactory getWrapperFactory() {
        return env.getWrapperFactory();
    }

    /** Creates the implementation of a sequence element and wraps it. */
    protected abstract SeqElementImpl createSeqElementFormat(SrcElement parent);

    protected abstract SrcElementImpl createSourceFormat();

    @Override
    public ElementImpl createSeqElement(SrcElement parent) {
        SeqElementImpl impl = createSeqElementFormat(parent);
        impl.setBinding(env.bindSeq((SeqElement) impl.getElement()));
        return impl;
    }

    @Override
    public SrcElementImpl getSourceImpl(SrcElement src) {
        // Created once; later calls ignore src and return the first implementation.
        if (source == null) {
            SrcElementImpl impl = createSourceFormat();
            impl.attachedToElement(src);
            impl.setBinding(env.bindSource(src));
            source = impl;
        }
        return source;
    }

    @Override
    public void runUpdate(SrcEditSupport.ExceptionalRunnable update) throws SrcException {
        Object token = takeLock();
        try {
            update.run();
        } finally {
            // The commit runs in finally, so events fired before a failing update are delivered as
            // well.
            commit();
            releaseLock(token);
        }
    }

    SeqModel.Env getEnv() {
        return env;
    }

    Object getLock() {
        return lock;
    }

    /** Waits until no other thread holds the lock, then takes it. */
    Object takeLock() {
        Thread t = Thread.currentThread();
        synchronized (lock) {
            boolean interrupted = false;
            // wait gives up the monitor so that the owner can release. The loop also covers
            // spurious wakeups, and the owner re-entering passes straight through.
            while (owner != null && owner != t) {
                try {
                    lock.wait();
                } catch (InterruptedException e) {
                    // The interrupt is remembered and restored once the lock is held, so waiting
                    // goes on.
                    interrupted = true;
                }
            }
            owner = t;
            depth++;
            if (interrupted) {
                t.interrupt();
            }
            return lock;
        }
    }

    /** Takes the lock, or fails at once if another thread holds it. */
    Object tryTakeLock() throws SrcException {
        synchronized (lock) {
            // The check and the take share one monitor, so no other thread can take the lock in
            // between.
            if (owner != null && owner != Thread.currentThread()) {
                throw new SrcException(NbBundle.getMessage(DefaultSeqModel.class, "ERR_locked", owner.getName()));
            }
            return takeLock();
        }
    }

    /** Releases the lock; the outermost release delivers the committed events. A null token was never taken. */
    void releaseLock(Object token) {
        if (token == null) {
            return;
        }
        List<Runnable> deliver;
        synchronized (lock) {
            if (owner != Thread.currentThread()) {
                throw new IllegalStateException("The sequence model lock is not held");
            }
            // Inner releases only count down; events wait for the outermost release.
            if (--depth > 0) {
                return;
            }
            owner = null;
            // The events are copied out before the clear so that they run outside the monitor,
            // where listeners may take the lock themselves.
            deliver = new ArrayList<Runnable>(queued.subList(0, committed));
            queued.clear();
            committed = 0;
            lock.notifyAll();
        }
        for (Runnable r : deliver) {
            try {
                r.run();
            } catch (RuntimeException e) {
                Exceptions.printStackTrace(e);
            }
        }
    }

    /** Makes the events queued so far by the lock holder deliverable. */
    void commit() {
        synchronized (lock) {
            // A commit from a thread that does not hold the lock has no effect.
            if (owner == Thread.currentThread()) {
                committed = queued.size();
            }
        }
    }

    /** Queues the delivery while the current thread holds the lock, else runs it. */
    void fire(Runnable delivery) {
        synchronized (lock) {
            if (owner == Thread.currentThread()) {
                queued.add(delivery);
                return;
            }
        }
        // Delivered at once on the calling thread, even while another thread holds the lock.
        delivery.run();
    }
}
