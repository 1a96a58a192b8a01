/*
 * Toggle action whose boolean state picks its icon. It starts false, which shows the locked image,
 * and it reloads its small icon each time the state actually changes.
 */
package org.taldavik.modules.seqfiles.ui;

import java.util.logging.Logger;

import javax.swing.Action;
import javax.swing.ImageIcon;

import org.openide.util.HelpCtx;
import org.openide.util.ImageUtilities;
import org.openide.util.NbBundle;
import org.openide.util.actions.BooleanStateAction;

public class EditorLockingStateAction extends BooleanStateAction {

    static {
        Logger.getLogger(EditorLockingStateAction.class.getName());
    }

    /**
     * Looks up a key in the resource bundle next to this class; a missing key makes NbBundle
     * throw.
     */
    static final String getString(String name) {
        return NbBundle.getMessage(EditorLockingStateAction.class, name);
    }

    protected EditorLockingStateAction() {
        putProperty(BooleanStateAction.PROP_BOOLEAN_STATE, Boolean.FALSE);
    }

    @Override
    public String getName() {
        return getString("LBL_EditorgLockingAction");
    }

    @Override
    public HelpCtx getHelpCtx() {
        return null;
    }

    @Override
    protected String iconResource() {
        // True maps to the unlocked image and false to the locked one.
        if (getBooleanState()) {
            return "org/taldavik/modules/seqfiles/resources/unlocked.gif";
        } else
            return "org/taldavik/modules/seqfiles/resources/locked.gif";
    }

    @Override
    public void setBooleanState(boolean b) {
        // The state is set before iconResource is called, because the icon is chosen from the new
        // state; setting the same value again reloads nothing.
        if (b != getBooleanState()) {
            super.setBooleanState(b);
            putValue(Action.SMALL_ICON, new ImageIcon(ImageUtilities
                    .loadImage(iconResource())));
        }
    }
}
