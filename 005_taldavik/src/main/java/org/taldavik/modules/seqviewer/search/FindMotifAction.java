package org.taldavik.modules.seqviewer.search;

import java.awt.event.ActionEvent;
import java.util.List;
import java.util.Map;

import javax.swing.JCheckBox;
import javax.swing.text.JTextComponent;

import org.netbeans.editor.BaseAction;
import org.openide.DialogDisplayer;
import org.openide.NotifyDescriptor;
import org.openide.util.NbBundle;

/**
 * The viewer's find action: asks for a motif on an input line (with the last one offered and a
 * reverse complement check box), puts it into the find properties, which highlights its matches,
 * and selects the next one.
 */
public class FindMotifAction extends BaseAction {

    @Override
    public void actionPerformed(ActionEvent e, JTextComponent target) {
        SequenceFindSupport support = SequenceFindSupport.getInstance();
        NotifyDescriptor.InputLine input = new NotifyDescriptor.InputLine(
                NbBundle.getMessage(FindMotifAction.class, "find-what"),
                NbBundle.getMessage(FindMotifAction.class, "find-title"));
        List<String> history = support.getHistory();
        if (!history.isEmpty()) {
            // The first history entry is offered as the last motif.
            input.setInputText(history.get(0));
        }
        JCheckBox revComp = new JCheckBox(NbBundle.getMessage(FindMotifAction.class, "find-revcomp"),
                Boolean.TRUE.equals(support.getFindProperty(SequenceFindSupport.FIND_REV_COMP)));
        input.setAdditionalOptions(new Object[]{revComp});
        // Any answer but OK, closing the dialog included, leaves the find properties unchanged.
        if (DialogDisplayer.getDefault().notify(input) != NotifyDescriptor.OK_OPTION) {
            return;
        }
        // Surrounding spaces are trimmed, so a motif of spaces only becomes empty.
        find(input.getInputText().trim(), revComp.isSelected());
    }

    /** Sets the motif (and whether its reverse complement is sought too) and finds it forward. */
    static boolean find(String motif, boolean revComp) {
        SequenceFindSupport support = SequenceFindSupport.getInstance();
        Map<String, Object> props = support.createDefaultFindProperties();
        // An empty motif is stored as null, so the properties are still replaced and no motif is
        // searched or highlighted.
        props.put(SequenceFindSupport.FIND_WHAT, motif.length() == 0 ? null : motif);
        props.put(SequenceFindSupport.FIND_REV_COMP, Boolean.valueOf(revComp));
        support.putFindProperties(props);
        if (motif.length() == 0) {
            return false;
        }
        // Only a non-empty motif enters the history, and only then is it searched forward.
        support.addToHistory(motif);
        return support.find(null, false);
    }

    /** Selects the next match of the current motif. */
    public static class FindNextAction extends BaseAction {

        @Override
        public void actionPerformed(ActionEvent e, JTextComponent target) {
            SequenceFindSupport.getInstance().find(null, false);
        }
    }
}
