package org.taldavik.modules.seqfiles;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;

import org.junit.Test;
import org.mellavio.modules.biocore.sequences.SequenceCookie;
import org.mellavio.modules.seqformat.source.Element;
import org.openide.cookies.EditorCookie;
import org.openide.cookies.OpenCookie;
import org.openide.cookies.ViewCookie;
import org.openide.loaders.DataObject;
import org.openide.nodes.FilterNode;
import org.openide.nodes.Node;
import org.taldavik.ibe.seqcore.sequences.AtomicModifiable;
import org.taldavik.ibe.taldavik.cookies.SeeCookie;
import org.taldavik.modules.seqformat.source.RichSeqElement;

/**
 * View and Open on a record node shown as Favorites shows it (a filter node answering from the
 * record node's lookup) are the record's, not the file's editor, whatever the lookup was asked
 * before; the record's sequence still finds the file's editor to show a feature in.
 */
public class RecordNodeTest {

    @Test
    public void viewAndOpenOnARecordAreTheRecords() throws Exception {
        SequenceDataObject dobj = (SequenceDataObject) Records.open("two.gb",
                Records.genbank("TST0001", "atgaaaaccgcg") + Records.genbank("TST0002", "ccgtaaggctta"));
        Element[] records = Records.parse(dobj);
        // The second child node is the TST0002 record. The filter node answers from its lookup, as
        // Favorites shows it.
        Node record = new FilterNode(dobj.getNodeDelegate().getChildren().getNodes(true)[1]);
        // the platform's actions and the sequence actions ask the selected node first
        record.getLookup().lookup(EditorCookie.class);
        record.getLookup().lookup(SequenceCookie.class);
        // The lookups above are asked first on purpose: View and Open must still be the record's
        // after the lookup has answered other questions.
        assertSame(dobj, record.getLookup().lookup(DataObject.class));
        Object editor = dobj.getLookup().lookup(ViewCookie.class);
        assertNotNull(record.getCookie(ViewCookie.class));
        assertNotSame(editor, record.getCookie(ViewCookie.class));
        assertNotNull(record.getCookie(OpenCookie.class));
        assertNotSame(editor, record.getCookie(OpenCookie.class));
        AtomicModifiable seq = (AtomicModifiable) ((RichSeqElement) records[1]).getSequence();
        // The record's sequence still reaches the file's own editor to show a feature, unlike the
        // node's View.
        assertSame(editor, seq.getCookie(SeeCookie.class));
    }
}
