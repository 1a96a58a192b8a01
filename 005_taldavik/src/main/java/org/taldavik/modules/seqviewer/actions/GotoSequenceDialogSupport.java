/*
 * Shows a single, non-modal goto dialog whose panel takes a nucleotide number and moves the caret
 * of the last focused editor to the matching offset in a ViewerDocument. showGotoDialog calls
 * createGotoDialog, which builds the dialog only when none is open and otherwise raises the open
 * one and returns null. The goto button, Enter in the combo editor and the cancel button all reach
 * actionPerformed, which runs performGotoSequence and keeps the dialog open when that fails. The
 * dialog and its last bounds are static, so all instances share one dialog, and disposeGotoDialog
 * stores the bounds that the next createGotoDialog reuses.
 */
package org.taldavik.modules.seqviewer.actions;

import java.awt.Component;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JButton;
import javax.swing.SwingUtilities;
import javax.swing.text.Caret;
import javax.swing.text.Document;
import javax.swing.text.JTextComponent;

import org.taldavik.modules.seqviewer.LineUtilities;
import org.taldavik.modules.seqviewer.ViewerDocument;
import org.netbeans.api.editor.EditorRegistry;
import org.netbeans.editor.DialogSupport;
import org.netbeans.editor.Utilities;
import org.openide.util.NbBundle;

/**
 * Supports the goto sequence dialog.
 *
 * <p>
 *
 * Bounds of the dialog are remembered by the dialog support for the lifetime
 * of the IDE.
 *
 * @see org.netbeans.editor.DialogSupport
 * @see org.netbeans.editor.Utilities
 */

public class GotoSequenceDialogSupport implements ActionListener {

    private static final Logger logger = Logger.getLogger(GotoSequenceDialogSupport.class.getName());

    /**
     * Bounds saved by disposeGotoDialog; while null, a new dialog is centred instead of restored.
     */
    private static Rectangle bounds = null;

    /**
     * Index 0 is the goto button and index 1 is cancel; actionPerformed and the Enter handler both
     * rely on index 0 being the goto button.
     */
    private JButton[] buttons;

    private GotoSequenceDialogPanel panel;

    /**
     * Static and shared by all instances; null means no dialog is open, which both
     * createGotoDialog and disposeGotoDialog test.
     */
    private static Dialog dialog;

    /** Create a new instance of the goto sequence dialog support */
    public GotoSequenceDialogSupport() {

        ResourceBundle bundle = NbBundle.getBundle(GotoSequenceDialogSupport.class);

        JButton gotoButton = new JButton(bundle.getString("gotosequence-button-goto"));
        JButton cancel = new JButton(bundle.getString("gotosequence-button-cancel"));

        buttons = new JButton[] { gotoButton, cancel };

        panel = new GotoSequenceDialogPanel();

        // Add key listener which would listen to return keys and reject non-digit input
        panel.getGotoCombo().getEditor().getEditorComponent().addKeyListener(new KeyListener() {

            public final void keyPressed(KeyEvent evt) {
            }

            public final void keyReleased(KeyEvent evt) {
            }

            // A typed Enter is handled as a press of the goto button, and since Enter is an ISO
            // control character it is not consumed below. Any other typed character that is
            // neither a digit nor a control character is consumed with a beep, so typed input is
            // limited to digits while editing keys such as backspace still work.
            public final void keyTyped(KeyEvent evt) {
                if (evt.getKeyChar() == KeyEvent.VK_ENTER) {
                    GotoSequenceDialogSupport.this.actionPerformed(new ActionEvent(buttons[0], 0, null));
                }
                if (!Character.isDigit(evt.getKeyChar()) && !Character.isISOControl(evt.getKeyChar())) {
                    evt.consume();
                    Component component;
                    if ((component = evt.getComponent()) != null) {
                        component.getToolkit().beep();
                    }
                }
            }

        });

    }

    /**
     * Returns the new dialog for the caller to show, or null after raising an already open dialog;
     * the null tells showGotoDialog not to show or wire the dialog a second time.
     */
    protected synchronized Dialog createGotoDialog() {
        if (dialog == null) {

            // Build the goto dialog
            String title = NbBundle.getBundle(GotoSequenceDialogSupport.class).getString("gotosequence-title");
            // The support itself is passed as the action listener, so button presses arrive in
            // actionPerformed.
            dialog = DialogSupport.createDialog(title, panel, false, buttons, false, 0, 1, this);
            // Packing first gives the preferred size used for centring below.
            dialog.pack();

            if (bounds != null) {
                dialog.setBounds(bounds);
            } else {
                // Centres on the window of the last focused editor, else on the screen, clamping
                // each coordinate at 0. For example, a window at x 100 and 800 wide with a 300
                // wide dialog gives 100 + (800 - 300) / 2 = 350; a 200 wide window at x 0 gives
                // -50, clamped to 0.
                Dimension size = dialog.getPreferredSize();
                Window win = null;
                JTextComponent focusedComponent;
                if ((focusedComponent = EditorRegistry.lastFocusedComponent()) != null) {
                    win = SwingUtilities.getWindowAncestor(focusedComponent);
                }
                int x, y;
                if (win != null) {
                    x = Math.max(0, win.getX() + (win.getWidth() - size.width) / 2);
                    y = Math.max(0, win.getY() + (win.getHeight() - size.height) / 2);
                } else { // top-level not found
                    Dimension sps = Toolkit.getDefaultToolkit().getScreenSize();
                    x = Math.max(0, (sps.width - size.width) / 2);
                    y = Math.max(0, (sps.height - size.height) / 2);
                }
                dialog.setLocation(x, y);
            }

            return dialog;
        } else {
            dialog.setVisible(true);
            dialog.toFront();
            return null;
        }
    }

    /**
     * Saves the bounds before disposing so a later dialog reopens where this one was, then returns
     * focus; the static dialog is cleared even when it was already null.
     */
    protected synchronized void disposeGotoDialog() {
        if (dialog != null) {
            bounds = dialog.getBounds();
            dialog.dispose();
            Utilities.returnFocus();
        }
        dialog = null;
    }

    /**
     * Shows dialog to user and sets position
     */
    public void showGotoDialog() {
        Dialog dialog;
        // A null result means a dialog was already open and has been brought to the front, so
        // nothing more is set up.
        if ((dialog = createGotoDialog()) == null) {
            return;
        }

        dialog.setVisible(true);

        panel.popupNotify();

        // listen to events
        dialog.addWindowListener(new WindowAdapter() {
            // Closing from the window frame also goes through disposeGotoDialog, so bounds are
            // saved and the static dialog is cleared just as with the buttons.
            public final void windowClosing(WindowEvent es) {
                disposeGotoDialog();
            }

            public final void windowClosed(WindowEvent es) {
                // Focus is returned again from a task queued on the event thread, so it runs after
                // the current close event finishes.
                SwingUtilities.invokeLater(new Runnable() {
                    public final void run() {
                        Utilities.returnFocus();
                    }
                });
            }
        });

    }

    // ActionListener implementation
    public void actionPerformed(ActionEvent evt) {

        // handle pressed closing button or enter on goto combo

        Object src;
        // Any source other than the goto button or the panel, such as cancel, skips the goto and
        // falls straight through to disposal.
        src = evt.getSource();

        // OK pressed
        if ((src == buttons[0]) || (src == panel)) {
            // A false result keeps the dialog open so the number can be corrected; history is
            // updated only after a successful goto.
            if (!performGotoSequence()) {
                return; // no closing
            }
            panel.updateHistory();
        }

        // close any type
        disposeGotoDialog();
    }

    /**
     * Returns true when the dialog may close. With no focused editor or no document it closes
     * without moving anything, and a document that is not a ViewerDocument is left untouched. The
     * entered number is mapped through LineUtilities.getNucleotideOffset; an offset outside 0 to
     * the document length, or a value that does not parse as an int, beeps and returns false.
     */
    protected boolean performGotoSequence() {
        JTextComponent target;
        Document doc;
        if ((target = EditorRegistry.lastFocusedComponent()) == null || (doc = target.getDocument()) == null) {
            return true; // close anyway
        }

        if (doc instanceof ViewerDocument) {

            ViewerDocument seqdoc = (ViewerDocument) doc;
            try {
                // The read lock is held until the finally block releases it, covering both the
                // offset lookup and the length check.
                seqdoc.readLock();

                try {
                    int offset;
                    offset = LineUtilities.getNucleotideOffset(seqdoc, Integer.parseInt(panel.getValue()));

                    // An offset equal to the length is accepted and places the caret at the end.
                    if (offset < 0 || offset > seqdoc.getLength()) {
                        target.getToolkit().beep();
                        return false; // do not close dialog
                    } else {
                        Caret caret;
                        caret = target.getCaret();
                        caret.setDot(offset);
                    }

                } catch (NumberFormatException e) {
                    logger.log(Level.INFO, e.getMessage(), e);
                    target.getToolkit().beep();
                    return false; // do not close dialog
                }

            } finally {
                seqdoc.readUnlock();
            }
        }
        return true;
    }

}
