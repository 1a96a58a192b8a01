package org.taldavik.ibe.seqviewer.lines;

import javax.swing.text.Document;

import org.netbeans.spi.editor.highlighting.HighlightsLayerFactory;

/**
 * Implementations of this interface create <code>LineLayer</code>s for given 
 * <code>Document</code>s.
 *
 */
public interface LineLayerFactory extends HighlightsLayerFactory {

    /**
     * Creates all  <code>LineLayer</code>s for the document 
     * identified by the context.
     * @param ctx context infos about the document a <code>LineLayer</code> 
     * is created for.
     * @return all <code>LineLayer</code>s for the document identified by 
     * <code>ctx</code>.
     */
    LineLayer[] createLines(Context ctx);

    /**
     * Provides informations to implementers of <code>LineLayerFactory</code>.
     *
     */
    public final static class Context {

        /**
         * May be null, since the constructor does not check doc.
         */
        private Document document;

        /**
         * Creates a new <code>Context</code> instance.
         */
        public Context(Document doc) {
            this.document = doc;
        }


        /**
         * Get the document a new <code>LineLayer</code> is requested for.
         *
         * @return the requested document.
         */
        public final Document getDocument() {
            return document;
        }

    }
}
