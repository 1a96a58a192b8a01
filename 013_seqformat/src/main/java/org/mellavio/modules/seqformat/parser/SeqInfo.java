package org.mellavio.modules.seqformat.parser;

import java.util.Arrays;

import org.mellavio.modules.biocore.sequences.Identifier;
import org.mellavio.modules.seqformat.model.ElementImpl;
import org.mellavio.modules.seqformat.model.SeqElementImpl;
import org.mellavio.modules.seqformat.model.SeqModel;
import org.mellavio.modules.seqformat.source.Element;
import org.mellavio.modules.seqformat.source.SrcException;

/**
 * One parsed record: its identifier and text ranges.
 */
public class SeqInfo {

    private final Identifier identifier;
    private final int[] ranges = new int[6];

    public SeqInfo(Identifier id) {
        identifier = id;
        Arrays.fill(ranges, -1);
    }

    public final Identifier getIdentifier() {
        return identifier;
    }

    /** Sets a range ({@code TextBinding.ELEMENT}, {@code HEADER} or {@code BODY}) of the record. */
    public void setRange(int part, int begin, int end) {
        ranges[2 * part] = begin;
        ranges[2 * part + 1] = end;
    }

    /** The begin of the range, or -1 if not set. */
    public int getBegin(int part) {
        return ranges[2 * part];
    }

    public int getEnd(int part) {
        return ranges[2 * part + 1];
    }

    /** Copies the record into the element. */
    public void updateElement(SeqModel.Updater u, Element el) throws SrcException {
        ((SeqElementImpl) el.getCookie(ElementImpl.class)).setIdentifier(getIdentifier());
    }
}
