package org.taldavik.ibe.taldavik.dialogs;

import java.awt.Toolkit;

import org.openide.DialogDisplayer;
import org.openide.NotifyDescriptor;
import org.openide.awt.StatusDisplayer;
import org.openide.util.NbBundle;

/**
 * Provides useful utility methods for creating and displaying dialogs
 */
public class Dialogs {

    // Prevent Instantiation
    private Dialogs() {
    }

    /**
     * Displays a confirmation dialog indicating an error
     */
    public static void notifyError(String shortMessage, String detailedException) {
        // The first argument is shown as the dialog body and the second as its title, so callers
        // pass the short message as the title.
        DialogDisplayer.getDefault().notify(new NotifyDescriptor.Confirmation(detailedException, shortMessage, NotifyDescriptor.DEFAULT_OPTION, NotifyDescriptor.ERROR_MESSAGE));
    }

    /**
     * Displays a Status Message
     */
    public static void notifyStatus(final String message) {
        StatusDisplayer.getDefault().setStatusText(message);
        // The beep always follows the status text, so every call both updates the status line and
        // sounds.
        Toolkit.getDefaultToolkit().beep();
    }

    /**
     * Displays a Failure Notification
     */
    public static void notifyFailure() {

        // The text comes from the MES_failure key in this package's bundle; a missing key fails
        // here rather than showing blank text.
        StatusDisplayer.getDefault().setStatusText(NbBundle.getMessage(Dialogs.class, "MES_failure"));

        Toolkit.getDefaultToolkit().beep();
    }


    /**
     * Displays a Status Message with optional beep
     * @param message the message
     * @param importance 0 = plain status text, otherwise the importance of a status message that is cleared after 3 seconds.
     * @param playSound should a beep be played.
     */
    public static void notifyStatus(String message, int importance, boolean playSound) {
        if (playSound) {
            Toolkit.getDefaultToolkit().beep();
        }

        // Zero keeps the text as a plain status that stays until replaced; any other value,
        // negative included, is treated as an importance level.
        if (importance == 0) {
            StatusDisplayer.getDefault().setStatusText(message);
        } else {
            StatusDisplayer.Message messageObj = StatusDisplayer.getDefault().setStatusText(message, importance);
            // A message with an importance is cleared after 3000 milliseconds, so it never lingers
            // on the status line.
            messageObj.clear(3000);
        }
    }
}
