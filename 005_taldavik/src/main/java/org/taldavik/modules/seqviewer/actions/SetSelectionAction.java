/*
 * Editor action, labelled from the bundle key LBL_SetSelection, that opens a fresh
 * SetSelectionDialogSupport dialog. It does nothing when there is no text component or when the
 * component's top component is not a SequenceViewerComponent.
 */
package org.taldavik.modules.seqviewer.actions;

import java.awt.event.ActionEvent;

import javax.swing.Action;
import javax.swing.text.JTextComponent;

import org.taldavik.modules.seqviewer.SequenceViewerComponent;
import org.netbeans.editor.BaseAction;
import org.netbeans.modules.editor.NbEditorUtilities;
import org.openide.util.NbBundle;
import org.openide.windows.TopComponent;

public class SetSelectionAction extends BaseAction {

    public SetSelectionAction() {
        this.putValue(Action.NAME,
                NbBundle.getMessage(SetSelectionAction.class, 
                    "LBL_SetSelection") );
    }
  /** Shows the set-selection dialog when invoked in a sequence viewer. */
   @Override
   public void actionPerformed(ActionEvent ev, JTextComponent c) {
       if(c == null) return;
       TopComponent tc = NbEditorUtilities.getTopComponent(c);
       if (! (tc instanceof SequenceViewerComponent)) return;
       // A new support object is made on each invocation, so no dialog state is kept in this
       // action.
       SetSelectionDialogSupport supp = new SetSelectionDialogSupport();
       supp.showGotoDialog();
   }
}
