package org.taldavik.ibe.seqcore.sequences;

import java.awt.Dialog;
import java.util.function.Function;

import org.openide.DialogDescriptor;
import org.openide.DialogDisplayer;
import org.openide.NotifyDescriptor;

/**
 * Dialogs for tests (registered with MockServices): {@link #user} fills each notified dialog as the
 * user would and gives the option pressed; without it every dialog is cancelled.
 */
public final class UserDialogs extends DialogDisplayer {

    /**
     * This is volatile because notify may be called on a thread other than the one that set the
     * answer.
     */
    public static volatile Function<NotifyDescriptor, Object> user;

    /** The user types the text into an input line and presses OK. */
    public static void types(final String text) {
        // This answer casts to InputLine, so any other kind of dialog throws ClassCastException.
        user = descriptor -> {
            ((NotifyDescriptor.InputLine) descriptor).setInputText(text);
            return NotifyDescriptor.OK_OPTION;
        };
    }

    @Override
    public Object notify(NotifyDescriptor descriptor) {
        Function<NotifyDescriptor, Object> answer = user;
        // When no answer is set, every dialog is cancelled.
        return answer == null ? NotifyDescriptor.CANCEL_OPTION : answer.apply(descriptor);
    }

    @Override
    public Dialog createDialog(DialogDescriptor descriptor) {
        // Only notify is supported, so code under test must not build dialogs itself.
        throw new UnsupportedOperationException("headless");
    }
}
