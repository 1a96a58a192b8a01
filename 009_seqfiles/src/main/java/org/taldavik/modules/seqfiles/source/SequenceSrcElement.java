/*
 * Declares the source element for sequence files and its Impl interface; construction passes the
 * Impl straight to RichSrcElement, and both types add only a serialization version.
 */
package org.taldavik.modules.seqfiles.source;

import org.taldavik.modules.seqformat.source.RichSrcElement;

/** RichSrcElement for sequence files. */
public class SequenceSrcElement extends RichSrcElement {

    private static final long serialVersionUID = 200506301029001L;
    
    public SequenceSrcElement(final Impl impl) {
        super(impl);
    }
    
    public interface Impl extends RichSrcElement.Impl {
        static final long serialVersionUID =
                200506301030001L;
    }
}
