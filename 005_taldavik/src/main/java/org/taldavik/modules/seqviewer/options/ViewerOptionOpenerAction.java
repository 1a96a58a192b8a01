/*
 * Defines an always-enabled system action that opens the platform Options dialog at the sequence
 * viewer's settings page, labelled from the package's resource bundle and shown with a bundled
 * icon.
 */
package org.taldavik.modules.seqviewer.options;

import org.netbeans.api.options.OptionsDisplayer;
import org.openide.util.NbBundle;

public class ViewerOptionOpenerAction extends org.openide.util.actions.SystemAction {

    /** Creates a new instance of ViewerOptionOpenerAction */
    public ViewerOptionOpenerAction() {
        // The tooltip reuses the bundle label from getName, so both change together.
        putValue(SHORT_DESCRIPTION, getName());
    }
    
    static final long serialVersionUID = 200901070502000L;

    static String getString(String key) {
        return NbBundle.getMessage(ViewerOptionOpenerAction.class, key);
    }

    public String getName() {
        return getString("LBL_openoptions");
    }

    protected String iconResource() {
        return "org/taldavik/modules/seqviewer/resources/seqoptions.gif";
    }

    public org.openide.util.HelpCtx getHelpCtx() {
        return null;
    }

    public boolean isEnabled() {
        return true;
    }

    public void actionPerformed(java.awt.event.ActionEvent actionEvent) {
        
  
        // This is a category/subpanel path for the Options dialog, and it has to match where the
        // viewer's options panel is registered.
        String path = "BioOptions/Viewer";
        
        OptionsDisplayer.getDefault().open(path);
          
          
    }
}
