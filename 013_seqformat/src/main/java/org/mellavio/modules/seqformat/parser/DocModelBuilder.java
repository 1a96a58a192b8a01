/*
 * Gathers the records and messages an engine reports during one parse, then maps each record onto
 * a member of the source in updateModel. An unused old member with an equal identifier is reused;
 * otherwise a new one is created. The member's binding gets text ranges from the record, and then
 * the record fills in its data. The full member list replaces the source's members in one parser
 * update. A builder holds the state of one parse only.
 */
package org.mellavio.modules.seqformat.parser;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.swing.text.Position;
import javax.swing.text.StyledDocument;

import org.mellavio.modules.biocore.sequences.Identifier;
import org.mellavio.modules.seqformat.model.ElementImpl;
import org.mellavio.modules.seqformat.model.SeqModel;
import org.mellavio.modules.seqformat.model.SrcElementImpl;
import org.mellavio.modules.seqformat.source.Element;
import org.mellavio.modules.seqformat.source.ElementProperties;
import org.mellavio.modules.seqformat.source.SeqElement;
import org.mellavio.modules.seqformat.source.SrcElement;
import org.mellavio.modules.seqformat.source.SrcException;
import org.mellavio.modules.seqformat.srcgen.ElementBinding;
import org.mellavio.modules.seqformat.srcgen.TextBinding;
import org.openide.text.CloneableEditorSupport;
import org.openide.text.PositionBounds;
import org.openide.text.PositionRef;

/**
 * Collects the records and messages of one parse and puts them into the model.
 */
public class DocModelBuilder implements ElementFactory {

    private final CloneableEditorSupport editorSupport;
    private final List<SeqInfo> infos = new ArrayList<SeqInfo>();
    private final List<ParserMessage> messages = new ArrayList<ParserMessage>();

    public DocModelBuilder(CloneableEditorSupport ces) {
        editorSupport = ces;
    }

    @Override
    public void addSeq(SeqInfo info) {
        infos.add(info);
    }

    @Override
    public void addMessage(ParserMessage msg) {
        messages.add(msg);
    }

    public Collection<ParserMessage> getMessages() {
        return messages;
    }

    /**
     * Makes the records the members of the source: an old member with the same identifier is
     * kept and updated, others are created; their ranges are set from the records.
     */
    public void updateModel(SeqModel.Updater model, SrcElement source) throws SrcException {
        SrcElementImpl srcImpl = model.getSourceImpl(source);
        // Read before the members change; a source still in its created state leaves it after this
        // first update.
        boolean first = srcImpl.isCreated();
        Element[] old = srcImpl.getElements();
        boolean[] used = new boolean[old.length];
        Element[] els = new Element[infos.size()];
        int[] indices = new int[els.length];
        int[] map = new int[els.length];
        for (int k = 0; k < els.length; k++) {
            SeqInfo info = infos.get(k);
            // Old members with identifiers [a, b] and records [b, c, b] give map [1, -1, -1]; the
            // second b gets a new member because old b is already used.
            map[k] = match(old, used, info.getIdentifier());
            Element el = map[k] >= 0 ? old[map[k]] : model.createSeqElement(source).getElement();
            ElementImpl impl = (ElementImpl) el.getCookie(ElementImpl.class);
            // Reused and new members alike get ranges from this parse's offsets.
            setRanges((ElementBinding) impl.getBinding(), info);
            info.updateElement(model, el);
            els[k] = el;
            // Members are listed in record order, so indices is simply 0 to n-1.
            indices[k] = k;
        }
        srcImpl.updateMembers(ElementProperties.PROP_SEQELEMENT, els, indices, map);
        if (first) {
            srcImpl.notifyCreate();
        }
    }

    private static int match(Element[] old, boolean[] used, Identifier id) {
        for (int j = 0; j < old.length; j++) {
            Identifier oid = ((SeqElement) old[j]).getIdentifier();
            if (!used[j] && (oid == null ? id == null : oid.equals(id))) {
                used[j] = true;
                return j;
            }
        }
        return -1;
    }

    /** A missing body is the element; a missing header runs from the element begin to the body. */
    private void setRanges(ElementBinding binding, SeqInfo info) {
        int eb = info.getBegin(TextBinding.ELEMENT);
        int ee = info.getEnd(TextBinding.ELEMENT);
        // A part counts as missing when its begin is negative, and its end is then ignored.
        // Element 10..50 with body 20..50 and no header gives header 10..20. With neither part,
        // the body is 10..50 and the header 10..10.
        int bb = info.getBegin(TextBinding.BODY) >= 0 ? info.getBegin(TextBinding.BODY) : eb;
        int be = info.getBegin(TextBinding.BODY) >= 0 ? info.getEnd(TextBinding.BODY) : ee;
        int hb = info.getBegin(TextBinding.HEADER) >= 0 ? info.getBegin(TextBinding.HEADER) : eb;
        int he = info.getBegin(TextBinding.HEADER) >= 0 ? info.getEnd(TextBinding.HEADER) : bb;
        binding.setRanges(bounds(eb, ee), bounds(hb, he), bounds(bb, be));
    }

    private PositionBounds bounds(int begin, int end) {
        // Begin and end get opposite biases, Forward and Backward.
        return new PositionBounds(pos(begin, Position.Bias.Forward), pos(end, Position.Bias.Backward));
    }

    /** Offsets past the end of a document typed into meanwhile are cut to its length. */
    private PositionRef pos(int offset, Position.Bias bias) {
        StyledDocument doc = editorSupport.getDocument();
        // Without an open document the offset is used as is.
        return editorSupport.createPositionRef(doc == null ? offset : Math.min(offset, doc.getLength()), bias);
    }
}
