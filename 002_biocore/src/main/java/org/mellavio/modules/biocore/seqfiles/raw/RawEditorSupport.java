/*
 * Editor support for raw sequence files: it opens the primary file synchronously in a RawEditor
 * and keeps the data object's modified flag and SaveCookie in step with the document.
 * notifyModified adds the save cookie and marks the object modified; saving clears the flag, and
 * notifyUnmodified withdraws the cookie. File access and locking go through the data object's
 * primary entry.
 */
package org.mellavio.modules.biocore.seqfiles.raw;

import java.io.IOException;

import javax.swing.JEditorPane;

import org.openide.cookies.EditCookie;
import org.openide.cookies.EditorCookie;
import org.openide.cookies.OpenCookie;
import org.openide.cookies.PrintCookie;
import org.openide.cookies.SaveCookie;
import org.openide.filesystems.FileLock;
import org.openide.filesystems.FileObject;
import org.openide.nodes.Node;
import org.openide.text.CloneableEditor;
import org.openide.text.DataEditorSupport;
import org.openide.util.UserCancelException;
import org.openide.windows.CloneableOpenSupport;

public final class RawEditorSupport extends DataEditorSupport implements OpenCookie, EditCookie, EditorCookie.Observable, PrintCookie {

    /**
     * A cancelled save is swallowed, so the save action ends quietly.
     */
    private final SaveCookie saveCookie = new SaveCookie() {

        @Override
        public void save() throws IOException {
            try {
                saveDocument();
            } catch (UserCancelException e) {
            }
        }
    };

    RawEditorSupport(RawDataObject obj) {
        super(obj, new Environment(obj));
        setMIMEType("text/biology-seq-raw");
    }

    @Override
    protected boolean asynchronousOpen() {
        // Opening runs synchronously rather than in the background.
        return false;
    }

    @Override
    public void saveDocument() throws IOException {
        super.saveDocument();
        // Clears the data object's modified flag only after the document is written; a failing
        // save throws first and leaves the flag set.
        getDataObject().setModified(false);
    }

    @Override
    protected boolean notifyModified() {
        // If the superclass vetoes the change, no save cookie is added and the veto is passed on.
        if (!super.notifyModified()) {
            return false;
        }
        addSaveCookie();
        return true;
    }

    @Override
    protected void notifyUnmodified() {
        super.notifyUnmodified();
        removeSaveCookie();
    }

    private void addSaveCookie() {
        RawDataObject obj = (RawDataObject) getDataObject();
        // The lookup check keeps repeated modifications from adding the cookie twice.
        if (obj.getCookie(SaveCookie.class) == null) {
            obj.getCookieSet0().add(saveCookie);
            obj.setModified(true);
        }
    }

    private void removeSaveCookie() {
        RawDataObject obj = (RawDataObject) getDataObject();
        Node.Cookie cookie = obj.getCookie(SaveCookie.class);
        // Only this support's own save cookie is removed, never one placed there by other code.
        if (cookie != null && cookie.equals(saveCookie)) {
            obj.getCookieSet0().remove(saveCookie);
            obj.setModified(false);
        }
    }

    private static class Environment extends DataEditorSupport.Env {

        private static final long serialVersionUID = 1L;

        public Environment(RawDataObject obj) {
            super(obj);
        }

        @Override
        protected FileObject getFile() {
            return getDataObject().getPrimaryFile();
        }

        @Override
        protected FileLock takeLock() throws IOException {
            // The lock comes from the primary entry, matching the file returned by getFile.
            return ((RawDataObject) getDataObject()).getPrimaryEntry().takeLock();
        }

        @Override
        public CloneableOpenSupport findCloneableOpenSupport() {
            // Resolved through the data object's cookies, which createCookie answers with the
            // shared editor support.
            return getDataObject().getCookie(RawEditorSupport.class);
        }
    }

    @Override
    protected CloneableEditor createCloneableEditor() {
        return new RawEditor(this);
    }

    public static class RawEditor extends CloneableEditor {

        public RawEditor() {
        }

        public RawEditor(RawEditorSupport support) {
            super(support);
        }

        @Override
        public void requestActive() {
            // After activation, keyboard focus moves into the editor pane if the pane exists yet.
            super.requestActive();
            JEditorPane p = getEditorPane();
            if(p!=null) {
                p.requestFocus();
            }
        }

        @Override
        protected void componentActivated() {
            // Does the same on window activation, using requestFocusInWindow so that focus stays
            // within the window.
            super.componentActivated(); 
            JEditorPane p = getEditorPane();
            if(p!=null) {
                p.requestFocusInWindow();
            }
        }
    }
}
