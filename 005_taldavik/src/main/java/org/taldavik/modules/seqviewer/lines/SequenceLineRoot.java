/*
 * Root of a document's line tree: it has no parent, spans the whole document from offset 0 to one
 * past its length, and stays valid until invalidate is called.
 */
package org.taldavik.modules.seqviewer.lines;

import javax.swing.text.Document;

import org.taldavik.modules.seqviewer.ViewerDocument;

public class SequenceLineRoot extends  BasicViewLine {
    private ViewerDocument document=null;
    private boolean valid;



    public SequenceLineRoot(ViewerDocument doc) {
        super("root", null, null, false);
        this.document=doc;
        valid=true;
        expandChildCapacity(50);
    }

    @Override
    public Document getDocument() {
        return document;
    }

    @Override
    public void invalidate() {
        valid=false;
    }

    @Override
    public boolean isValid() {
        return valid;
    }

    @Override
    public int getStartOffset() {
        return 0;
    }

    @Override
    public int getEndOffset() {
        // One past the document length, matching the end of a Swing root element, which covers the
        // implied final mark.
        return document.getLength()+1;
    }

}
