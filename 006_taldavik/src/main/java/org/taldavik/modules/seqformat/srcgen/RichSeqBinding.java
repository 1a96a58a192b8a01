/*
 * Binds a RichSeqElement to its place in the source text. Sequence changes and renames both
 * regenerate the element's whole text, and generated text is written through a RichSeqFormatter.
 */
package org.taldavik.modules.seqformat.srcgen;

import java.io.Writer;

import javax.swing.text.Document;

import org.mellavio.modules.seqformat.source.Element;
import org.mellavio.modules.seqformat.source.SrcException;
import org.mellavio.modules.seqformat.srcgen.SeqBinding;
import org.mellavio.modules.seqformat.srcgen.SrcText;
import org.taldavik.modules.seqformat.model.RichBinding;
import org.taldavik.modules.seqformat.source.RichSeqElement;

public class RichSeqBinding extends SeqBinding
        implements RichBinding.Seq
{
    public RichSeqBinding(RichSeqElement element, SrcText source) {
        super(element, source);
    }

    protected Element cloneElement() {
        return (Element) ((RichSeqElement) getElement()).clone();
    }


    // RichBinding.Seq

    public void changeSequence() throws SrcException {
        // While the generator is disabled, sequence changes leave the text untouched.
        if (source.isGeneratorEnabled() == false) return;
        RichSeqElement element = (RichSeqElement)getElement();
        regenerateWhole(element, true);
    }

    protected Writer findFormatWriter(Document document, int offset, Writer target) {
        // The document and offset are ignored; each call wraps the target in a new formatter.
        return new RichSeqFormatter(target);
    }

    protected void regenerateName(Element element) throws SrcException {
        // A rename rewrites the whole element, not just its name.
        regenerateWhole(element, true);
    }

} // RichSeqBinding
