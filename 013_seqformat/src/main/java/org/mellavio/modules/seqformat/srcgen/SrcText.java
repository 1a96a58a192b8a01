package org.mellavio.modules.seqformat.srcgen;

import java.io.IOException;

import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.Position;
import javax.swing.text.StyledDocument;

import org.mellavio.modules.seqformat.ParserEnv;
import org.mellavio.modules.seqformat.source.SrcException;
import org.openide.text.CloneableEditorSupport;
import org.openide.text.NbDocument;
import org.openide.text.PositionBounds;
import org.openide.text.PositionRef;

/**
 * The document of one source, as the bindings write it.
 */
public class SrcText {

    private final ParserEnv env;
    /**
     * volatile, so a change made on one thread is seen by the bindings on any other thread without
     * a lock.
     */
    private volatile boolean generatorEnabled = true;

    public SrcText(ParserEnv env) {
        this.env = env;
    }

    /** False while the parser updates the model: the bindings then write nothing. */
    public boolean isGeneratorEnabled() {
        return generatorEnabled;
    }

    public void setGeneratorEnabled(boolean enabled) {
        generatorEnabled = enabled;
    }

    public CloneableEditorSupport getEditorSupport() {
        return env.findEditorSupport();
    }

    /** False if the file is read-only or a character in the bounds is guarded; null bounds = the whole text. */
    public boolean canWriteInside(PositionBounds b) {
        // A read-only file refuses before the document is looked at.
        if (!env.getDataObject().getPrimaryFile().canWrite()) {
            return false;
        }
        StyledDocument doc = getEditorSupport().getDocument();
        // With the document not open, or with null bounds, no guard attributes are checked. Only
        // the file's write permission counts.
        if (doc == null || b == null) {
            return true;
        }
        int end = b.getEnd().getOffset();
        for (int i = b.getBegin().getOffset(); i < end;) {
            // Only one attribute set per character run is read, not one per character.
            javax.swing.text.Element run = doc.getCharacterElement(i);
            AttributeSet attrs = run.getAttributes();
            if (Boolean.TRUE.equals(attrs.getAttribute(NbDocument.GUARDED))) {
                return false;
            }
            // Jumps to the end of the run. The max makes the loop advance even if a run ends at or
            // before i.
            i = Math.max(run.getEndOffset(), i + 1);
        }
        return true;
    }

    /** Opens the document. */
    StyledDocument getDocument() throws SrcException {
        try {
            return getEditorSupport().openDocument();
        } catch (IOException e) {
            // getReason on this exception gives the original IOException.
            throw new SrcException.IO(e);
        }
    }

    /**
     * Runs the task as one undoable user edit. Edits the task makes to the document itself count
     * as typing (the text is parsed again); the bindings' own edits do not.
     */
    public void runAtomicAsUser(Runnable r) throws SrcException {
        StyledDocument doc = getDocument();
        try {
            // A BadLocationException from the atomic run comes back as a SrcException.
            NbDocument.runAtomicAsUser(doc, r);
        } catch (BadLocationException e) {
            throw new SrcException(e);
        }
    }

    /** Replaces the text between the offsets as one user edit. */
    void replace(final int begin, final int end, final String text) throws SrcException {
        final StyledDocument doc = getDocument();
        // The runnable cannot throw BadLocationException, so it is held here and rethrown after
        // changes resume.
        final BadLocationException[] failure = new BadLocationException[1];
        // Change events are suspended so that these edits do not count as typing and cause a
        // parse. The finally block resumes them even on failure.
        env.suspendDocumentChanges();
        try {
            runAtomicAsUser(new Runnable() {
                @Override
                public void run() {
                    try {
                        // inserted before the old text is removed, so that a position at its end (the
                        // next element's begin) moves past the new text even when begin is 0
                        if (text.length() > 0) {
                            doc.insertString(end, text, null);
                        }
                        if (end > begin) {
                            doc.remove(begin, end - begin);
                        }
                    } catch (BadLocationException e) {
                        failure[0] = e;
                    }
                }
            });
        } finally {
            env.resumeDocumentChanges();
        }
        if (failure[0] != null) {
            throw new SrcException(failure[0]);
        }
    }

    PositionRef createPos(int offset, Position.Bias bias) {
        return getEditorSupport().createPositionRef(offset, bias);
    }

    PositionRef findFreePosition(PositionBounds bounds) {
        return env.findFreePosition(bounds);
    }
}
