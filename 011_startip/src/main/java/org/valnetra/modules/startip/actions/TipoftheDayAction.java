/*
 * Help-menu action that opens the tip-of-the-day dialog whenever the user asks for it.
 */
package org.valnetra.modules.startip.actions;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import org.openide.awt.ActionID;
import org.openide.awt.ActionReference;
import org.openide.awt.ActionReferences;
import org.openide.awt.ActionRegistration;
import org.valnetra.modules.startip.TipManager;

/**
 * To enable user to browse the tip-of-the-day at any time.
 */
@ActionID(category = "Help",
id = "org.valnetra.modules.startip.actions.TipoftheDayAction"
)
@ActionRegistration(iconBase = "org/valnetra/modules/startip/tip.png",
displayName = "#CTL_TipoftheDayAction"
)
@ActionReferences({
    @ActionReference(path = "Menu/Help", position = 1000)
})
public final class TipoftheDayAction implements ActionListener {

    @Override
    public void actionPerformed(ActionEvent e) {
        try {
            // Forcing skips the schedule check and resets the recurrence counter to 1, so the
            // dialog shows now unless no tip folder or tips are found, and the startup cadence
            // restarts from there.
            TipManager.showTipoftheDay(true);
        } catch (Exception ex) {
            // Any failure also disables the startup dialog, the same as the warm-up task does.
            TipManager.setShowingOnStartupPref(false);
        }
    }
}
