/*
 * Lets the user type a start and end number and, on confirming, selects that nucleotide range in
 * the last focused editor whose document is a ViewerDocument. The constructor builds the Set and
 * Cancel buttons and the panel. It also gives both combo editors a key filter that accepts only
 * digits and control keys and treats Enter as a press of Set. showGotoDialog asks createGotoDialog
 * for one static dialog that all instances share; if that dialog already exists, it is raised
 * instead of rebuilt. actionPerformed runs performGotoSequence and then disposeSetDialog, which
 * stores the dialog's bounds in a static field so the next build reopens at the same place and
 * size.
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

public class SetSelectionDialogSupport implements ActionListener {

    private static final Logger logger = Logger.getLogger(SetSelectionDialogSupport.class.getName());
    /**
     * Bounds of the last disposed dialog; it is static, so it outlives the dialog and this
     * instance. When set, createGotoDialog reuses it instead of centering the new dialog.
     */
    private static Rectangle savedBounds;
    /**
     * Index 0 is Set and index 1 is Cancel; actionPerformed and both key listeners compare event
     * sources against buttons[0], so this order must not change.
     */
    private JButton[] buttons;
    private SetSelectionDialogPanel panel;

    /**
     * The "goto" dialog
     */
    private static Dialog dialog;

    /**
     * Create new SetSelectionDialogSupport, initializes the dialog buttons and panel.
     */
    public SetSelectionDialogSupport() {
        ResourceBundle bundle = NbBundle.getBundle(SetSelectionDialogSupport.class);
        final JButton setButton =
                new JButton(bundle.getString("setselection-button-set"));
        JButton cancelButton =
                new JButton(bundle.getString("setselection-button-cancel"));

        buttons = new JButton[]{
                    setButton,
                    cancelButton,};

        panel = new SetSelectionDialogPanel();
        // Key filter on the start field; the same filter is installed on the end field below.
        panel.getStartCombo().getEditor().getEditorComponent().addKeyListener(
                new KeyListener() {
                    public final void keyPressed(KeyEvent e) {
                    }

                    public final void keyReleased(KeyEvent e) {
                    }

                    public final void keyTyped(KeyEvent e) {
                        // Enter is forwarded as an event from the Set button, so on a successful
                        // parse the dialog closes as if Set had been clicked. Enter then passes
                        // the filter below because it is an ISO control character.
                        if (e.getKeyChar() == KeyEvent.VK_ENTER) {
                            actionPerformed(new ActionEvent(buttons[0], 0, null));
                        }
                        // Accepts only digits and control keys such as Backspace: typing '7' goes
                        // through, while '-' or 'a' is consumed and beeps, so a minus sign cannot
                        // be typed.
                        if (!Character.isDigit(e.getKeyChar()) && !Character.isISOControl(e.getKeyChar())) {
                            e.consume();
                            Component component = e.getComponent();
                            if (component != null) {
                                component.getToolkit().beep();
                            }
                        }

                    }
                });
        // Same Enter handling and digit filter for the end field.
        panel.getEndCombo().getEditor().getEditorComponent().addKeyListener(
                new KeyListener() {
                    public final void keyPressed(KeyEvent e) {
                    }

                    public final void keyReleased(KeyEvent e) {
                    }

                    public final void keyTyped(KeyEvent e) {
                        if (e.getKeyChar() == KeyEvent.VK_ENTER) {
                            actionPerformed(new ActionEvent(buttons[0], 0, null));
                        }
                        if (!Character.isDigit(e.getKeyChar()) && !Character.isISOControl(e.getKeyChar())) {
                            e.consume();
                            Component component = e.getComponent();
                            if (component != null) {
                                component.getToolkit().beep();
                            }
                        }

                    }
                });
    }

    /**
     * Build "Goto" dialog if necessary.
     * @return Dialog in case it was built, null if the dialog was built before
     */
    protected synchronized Dialog createGotoDialog() {
        // The dialog is static, so one dialog is built and shared by every instance until
        // disposeSetDialog clears it.
        if (dialog == null) {
            dialog = DialogSupport.createDialog(
                    NbBundle.getMessage(SetSelectionDialogSupport.class, "setselection-title"),
                    panel, false, buttons, false, 0, 1, // 0 is set position, 1 is cancel position
                    this);
            // pack computes the preferred size that the centering math below relies on.
            dialog.pack();

            // Place the dialog on screen center/parent
            if (savedBounds != null) {
                dialog.setBounds(savedBounds);
            } else {
                // Centering example: for a window at x=100 with width 800 and a dialog 300 wide, x
                // = max(0, 100 + (800-300)/2) = 350. Math.max keeps the dialog from starting at a
                // negative coordinate when it is larger than the window or screen.
                Dimension dlgSize = dialog.getPreferredSize();
                JTextComponent target = EditorRegistry.lastFocusedComponent();
                Window window = target != null ? SwingUtilities.getWindowAncestor(target) : null;
                int x, y;
                if (window != null) { // center relative to window
                    x = Math.max(0, window.getX() + (window.getWidth() - dlgSize.width) / 2);
                    y = Math.max(0, window.getY() + (window.getHeight() - dlgSize.height) / 2);
                } else { // center relative to screen
                    Dimension scrDim = Toolkit.getDefaultToolkit().getScreenSize();
                    x = Math.max(0, (scrDim.width - dlgSize.width) / 2);
                    y = Math.max(0, (scrDim.height - dlgSize.height) / 2);
                }

                dialog.setLocation(x, y);
            }

            // The new dialog is returned still hidden; showGotoDialog shows it and attaches the
            // window listener, so that listener is added once per build.
            return dialog;
        } else { // dialog already exists
            // Returning null tells showGotoDialog not to repeat the first-show setup on an
            // existing dialog.
            dialog.setVisible(true);
            dialog.toFront();
            return null;
        }
    }

    /**
     * Ensure that the goto dialog is disposed.
     */
    protected synchronized void disposeSetDialog() {
        if (dialog != null) {
            // Bounds are read before dispose so the next build can restore them.
            savedBounds = dialog.getBounds();
            dialog.dispose();
            Utilities.returnFocus();
        }
        // Cleared in every case so that the next createGotoDialog builds a fresh dialog.
        dialog = null;
    }

    /**
     * Show the "goto" dialog. If the dialog already exists it just moves it to front.
     * Otherwise it builds the dialog and shows it.
     */
    public void showGotoDialog() {
        Dialog d = createGotoDialog();
        if (d == null) { // dialog already existed and was brought to front
            return;
        }

        d.setVisible(true);
        panel.popupNotify();
        d.addWindowListener(
                new WindowAdapter() {
                    // Closing the window from its frame disposes it the same way Cancel does,
                    // including saving its bounds.
                    public final void windowClosing(WindowEvent e) {
                        disposeSetDialog();
                    }

                    public final void windowClosed(WindowEvent evt) {
                        // Focus return is deferred until the close event has finished processing.
                        SwingUtilities.invokeLater(new Runnable() {
                            public final void run() {
                                Utilities.returnFocus();
                            }
                        });
                    }
                });
    }

    /**
     * Handle actions for the buttons from "goto" dialog.
     */
    public void actionPerformed(ActionEvent evt) {
        Object o = evt.getSource();
        // Set, Enter in either field (which sends an event from buttons[0]) or an event from the
        // panel counts as confirm; any other source, such as Cancel, falls through to dispose.
        if ((o == buttons[0]) || (o == panel)) {

            // Perform goto
            if (!performGotoSequence()) {
                // A failed parse keeps the dialog open so the user can correct the numbers.
                return; // do not close the dialog
            } else {
                // History is updated only after a successful selection.
                panel.updateHistory();
            }
        }

        // Any action closes the dialog
        disposeSetDialog();
    }

    /**
     * Select the sequence range indicated in the dialog.
     */
    protected boolean performGotoSequence() {
        // Works on the last focused editor, not on the dialog. With no editor, or a document that
        // is not a ViewerDocument, the method returns true and the dialog closes without selecting
        // anything.
        JTextComponent c = EditorRegistry.lastFocusedComponent();
        if (c != null) {
            Document doc = c.getDocument();
            if (doc != null && doc instanceof ViewerDocument) {
                try {
                    int start;
                    int end;
                    ViewerDocument vdoc = (ViewerDocument) doc;
                    // Taken inside the try block so that the finally clause releases it on every
                    // path.
                    vdoc.readLock();
                    // get start and end positions
                    start = Integer.parseInt(panel.getStartValue());
                    end = Integer.parseInt(panel.getEndValue());
                    int tmp;
                    // Swaps reversed input, so start 50 and end 10 becomes the range 10..50.
                    if (end < start) {
                        tmp = start;
                        start = end;
                        end = tmp;
                    }
                    start =
                            LineUtilities.getNucleotideOffset(vdoc, start);
                    // Uses end + 1 so that the selection runs up to the offset of the following
                    // nucleotide and covers nucleotide end itself: 10..50 selects from the offset
                    // of 10 up to the offset of 51.
                    end =
                            LineUtilities.getNucleotideOffset(vdoc, end + 1);
                    Caret caret = c.getCaret();
                    // Setting the dot at end and then moving it to start selects the whole range
                    // and leaves the caret at its start.
                    caret.setDot(end);
                    caret.moveDot(start);

                } // end of try
                catch (NumberFormatException exc) {
                    // Logs the exception, beeps and returns false, which keeps the dialog open.
                    logger.log(Level.INFO, exc.getMessage(), exc);
                    c.getToolkit().beep();
                    return false;
                } finally {
                    ((ViewerDocument) doc).readUnlock();
                }
            }
        }
        return true;
    }
}
