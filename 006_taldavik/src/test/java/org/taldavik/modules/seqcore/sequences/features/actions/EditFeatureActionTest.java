package org.taldavik.modules.seqcore.sequences.features.actions;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.EventQueue;

import javax.swing.JTextArea;
import javax.swing.JTextField;

import org.biojavax.bio.seq.RichFeature;
import org.biojavax.bio.seq.RichSequence;
import org.junit.After;
import org.junit.Test;
import org.mellavio.modules.biocore.sequences.FeatureUtil;
import org.netbeans.junit.MockServices;
import org.openide.DialogDescriptor;
import org.taldavik.ibe.seqcore.sequences.SeqNodes;
import org.taldavik.ibe.seqcore.sequences.UserDialogs;
import org.taldavik.modules.seqcore.sequences.features.FeatureTestSupport;
import org.taldavik.modules.seqcore.sequences.features.RichFeatureNode;

/**
 * Edit Feature from a feature node's menu, on a feature of the sequence model: the form is
 * shown in a dialog and, on OK, the edited feature replaces the old one.
 */
public class EditFeatureActionTest {

    @After
    public void noUser() {
        // UserDialogs.user is static, so it is cleared to keep this test's answer out of other
        // tests.
        UserDialogs.user = null;
    }

    /** Types the new location over the old one and the new note into the form's note area. */
    private static void edit(Container form, String location, String newLocation, String note) {
        // Walks the whole component tree. Every JTextArea gets the note, and only the field
        // showing the old location gets the new one.
        for (Component c : form.getComponents()) {
            if (c instanceof JTextArea) {
                ((JTextArea) c).setText(note);
            } else if (c instanceof JTextField && location.equals(((JTextField) c).getText())) {
                ((JTextField) c).setText(newLocation);
            } else if (c instanceof Container) {
                edit((Container) c, location, newLocation, note);
            }
        }
    }

    @Test
    public void editedLocationAndNoteReplaceTheFeatureOnOK() throws Exception {
        MockServices.setServices(UserDialogs.class);
        RichSequence seq = FeatureTestSupport.model(false);
        RichFeature gene = (RichFeature) seq.createFeature(FeatureTestSupport.template("gene", 4, 9, "old", null));
        // The hook acts for the user: it fills in the form shown in the dialog and returns OK.
        UserDialogs.user = descriptor -> {
            edit((Container) ((DialogDescriptor) descriptor).getMessage(), "4..9", "12..30", "edited");
            return DialogDescriptor.OK_OPTION;
        };
        assertTrue(SeqNodes.perform(EditFeatureAction.class, new RichFeatureNode(gene)));
        // Waits for the posted edit to run before the feature set is checked.
        EventQueue.invokeAndWait(() -> { }); // the edit is posted to the event thread

        // A single feature shows that the edited one replaced the old one and was not added beside
        // it.
        assertEquals(1, seq.getFeatureSet().size());
        RichFeature edited = (RichFeature) seq.getFeatureSet().iterator().next();
        assertEquals("gene", edited.getType());
        assertEquals(12, edited.getLocation().getMin());
        assertEquals(30, edited.getLocation().getMax());
        assertEquals("edited", FeatureUtil.getNote(edited, "note").getValue());
    }
}
