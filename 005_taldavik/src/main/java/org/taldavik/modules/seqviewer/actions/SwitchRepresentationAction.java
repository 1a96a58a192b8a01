/*
 * Switches the representation of the sequence document shown in the active window. actionPerformed
 * takes the activated TopComponent, looks up its ViewerCookie and, only when that cookie is a
 * SequenceViewerSupport, calls switchRepresentation on its document. performAction is empty, so
 * the switch happens only through actionPerformed.
 */
package org.taldavik.modules.seqviewer.actions;

import java.awt.event.ActionEvent;

import org.taldavik.ibe.seqviewer.ViewerCookie;
import org.taldavik.modules.seqviewer.SequenceViewerSupport;
import org.taldavik.modules.seqviewer.ViewerDocument;
import org.openide.util.HelpCtx;
import org.openide.util.NbBundle;
import org.openide.util.actions.CallableSystemAction;
import org.openide.windows.TopComponent;
import org.openide.windows.WindowManager;

    public class SwitchRepresentationAction extends CallableSystemAction {

        public void actionPerformed(ActionEvent evt){
            TopComponent tc = WindowManager.getDefault().getRegistry().getActivated();
            if (tc!=null){
                ViewerCookie cookie = null;
                // A failure at any step (no active window, no cookie, or another kind of cookie)
                // makes the action do nothing.
                if (null!=(cookie = (ViewerCookie) tc.getLookup().lookup(
                    ViewerCookie.class))){
                if ( cookie instanceof SequenceViewerSupport ){
                    ((ViewerDocument)((SequenceViewerSupport)cookie).getDocument()).switchRepresentation();
                }
                }
            }
        }

        /**
         * Always enabled, so a click without a sequence viewer is a silent no-op.
         */
        public boolean isEnabled(){
            return true;
        }

        @Override
        public String getName(){
            return NbBundle.getMessage(SwitchRepresentationAction.class, "CTL_SwitchRepresentationAction");
        }

        @Override
        protected String iconResource(){
            return "org/taldavik/modules/seqviewer/resources/switchrep.gif";
        }

        public HelpCtx getHelpCtx(){
            return HelpCtx.DEFAULT_HELP;
        }

        @Override
        public void performAction() {
        }
    }
