package org.mellavio.modules.seqformat.source;

import java.io.IOException;

import org.openide.loaders.DataObject;

/**
 * Helpers for user edits of elements.
 */
public final class SrcEditSupport {

    private SrcEditSupport() {
    }

    /** A task that may fail with a {@link SrcException}. */
    public interface ExceptionalRunnable {

        void run() throws SrcException;
    }

    /** The source of the element: a source itself, the source of a sequence element, else null. */
    public static SrcElement findSource(Element el) {
        if (el instanceof SrcElement) {
            return (SrcElement) el;
        }
        if (el instanceof SeqElement) {
            return ((SeqElement) el).getSource();
        }
        return null;
    }

    /** True if the element lives in a parsed source whose file can be written. */
    public static boolean isWriteable(Element el) {
        SrcElement src = findSource(el);
        if (src == null) {
            return false;
        }
        int status = src.getStatus();
        // Only parsed or partly parsed sources accept edits. STATUS_NOT and STATUS_ERROR give
        // false.
        if (status != SrcElement.STATUS_OK && status != SrcElement.STATUS_PARTIAL) {
            return false;
        }
        // A source without a DataObject cookie counts as not writeable.
        DataObject dobj = src.getCookie(DataObject.class);
        return dobj != null && dobj.getPrimaryFile().canWrite();
    }

    /** Runs the task as one user edit of the element's source; failures become IOExceptions. */
    public static void invokeAtomicAsUser(Element el, ExceptionalRunnable r) throws IOException {
        try {
            runAsUser(el, r);
        } catch (SrcException e) {
            // The SrcException is kept as the cause, along with its message.
            throw new IOException(e.getMessage(), e);
        }
    }

    /** Runs the task as one user edit of the element's source, or directly without a source. */
    public static void runAsUser(Element el, final ExceptionalRunnable r) throws SrcException {
        SrcElement src = findSource(el);
        if (src == null) {
            // Without a source there is no document to edit atomically, so the task runs directly,
            // for example on a memory element.
            r.run();
            return;
        }
        // Runnable.run cannot throw a checked exception. The task's SrcException is therefore held
        // in this array and rethrown after the atomic edit ends.
        final SrcException[] failure = new SrcException[1];
        src.runAtomicAsUser(new Runnable() {
            @Override
            public void run() {
                try {
                    r.run();
                } catch (SrcException e) {
                    failure[0] = e;
                }
            }
        });
        if (failure[0] != null) {
            throw failure[0];
        }
    }
}
