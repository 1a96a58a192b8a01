/*
 * Turns parser messages into editor line annotations. processAnnotations detaches every annotation
 * it attached before, then attaches one per message up to the limit, each on the line that holds
 * the message offset. The list of attached annotations is the shared state, and every public
 * method locks the instance around it.
 */
package org.mellavio.modules.seqformat.parser;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.swing.text.StyledDocument;

import org.openide.text.Annotation;
import org.openide.text.CloneableEditorSupport;
import org.openide.text.NbDocument;

/**
 * Shows parser messages as error annotations on the lines of the editor.
 */
public class AnnotationSupport {

    /**
     * The annotation type every ErrorAnnotation reports.
     */
    static final String TYPE = "org-mellavio-modules-seqformat-parser-error";

    private final CloneableEditorSupport editorSupport;
    private int maxErrors;
    private final List<Annotation> attached = new ArrayList<Annotation>();

    public AnnotationSupport(CloneableEditorSupport ces, int maxErrors) {
        editorSupport = ces;
        this.maxErrors = maxErrors;
    }

    /** Replaces the annotations with at most the maximum of messages; false if no document is open. */
    public synchronized boolean processAnnotations(Collection<ParserMessage> msgs) {
        StyledDocument doc = editorSupport.getDocument();
        if (doc == null) {
            // With no open document the earlier annotations stay attached.
            return false;
        }
        clearSupport();
        for (ParserMessage msg : msgs) {
            // With five messages and a limit of three, only the first three in iteration order are
            // annotated; a limit of zero or less annotates none.
            if (attached.size() >= maxErrors) {
                break;
            }
            Annotation a = new ErrorAnnotation(msg.getText());
            a.attach(editorSupport.getLineSet().getCurrent(NbDocument.findLineNumber(doc, msg.getOffset())));
            attached.add(a);
        }
        return true;
    }

    public synchronized int getSize() {
        return attached.size();
    }

    public synchronized void setMaxErrors(int maxErrors) {
        // Takes effect at the next processAnnotations.
        this.maxErrors = maxErrors;
    }

    public synchronized void clearSupport() {
        for (Annotation a : attached) {
            a.detach();
        }
        attached.clear();
    }

    private static final class ErrorAnnotation extends Annotation {

        private final String text;

        ErrorAnnotation(String text) {
            this.text = text;
        }

        @Override
        public String getAnnotationType() {
            return TYPE;
        }

        @Override
        public String getShortDescription() {
            return text;
        }
    }
}
