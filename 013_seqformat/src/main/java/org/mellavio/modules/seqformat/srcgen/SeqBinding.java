package org.mellavio.modules.seqformat.srcgen;

import javax.swing.text.StyledDocument;

import org.mellavio.modules.biocore.sequences.Identifier;
import org.mellavio.modules.seqformat.model.Binding;
import org.mellavio.modules.seqformat.model.ElementImpl;
import org.mellavio.modules.seqformat.source.Element;
import org.mellavio.modules.seqformat.source.SeqElement;
import org.mellavio.modules.seqformat.source.SrcException;

/**
 * The text of one sequence element; edits regenerate it while the generator is on.
 */
public abstract class SeqBinding extends ElementBinding implements Binding.Seq {

    public SeqBinding(SeqElement element, SrcText source) {
        super(element, source);
    }

    @Override
    public void changeName(Identifier id) throws SrcException {
        if (source.isGeneratorEnabled()) {
            regenerateName(getElement());
        }
    }

    protected void regenerateName(Element el) throws SrcException {
        regenerateWhole(el, true);
    }

    /** A detached copy of the element to print. */
    protected Element cloneElement() {
        return ((ElementImpl) getElement().getCookie(ElementImpl.class)).copyElement();
    }

    /**
     * Replaces the element text with the printed element (a copy when it is the bound one).
     * A line end closing the old text is kept; the ranges follow the printed marks.
     */
    protected void regenerateWhole(Element el, boolean updateRanges) throws SrcException {
        // Nothing is written while the parser updates the model, or before the element has a
        // range.
        if (!source.isGeneratorEnabled() || wholeBounds == null) {
            return;
        }
        // The bound element is printed from a detached copy made by ElementImpl.copyElement. Any
        // other element is printed as given.
        Element printed = el == getElement() ? cloneElement() : el;
        StyledDocument doc = source.getDocument();
        int begin = wholeBounds.getBegin().getOffset();
        int end = wholeBounds.getEnd().getOffset();
        int[] marks = new int[6];
        String text = print(printed, doc, begin, marks);
        // A closing line end of the old range is kept. Example: old "ACGT\n" over 0..5 and new
        // text "ACGA" gives "ACGA\n".
        if (end > begin && charAt(doc, end - 1) == '\n' && !text.endsWith("\n")) {
            text += "\n";
        }
        source.replace(begin, end, text);
        // Marks count from begin. With updateRanges false, only the element range is reset.
        setPrinted(begin, text.length(), marks, updateRanges);
    }
}
