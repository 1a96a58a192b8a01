package org.taldavik.modules.seqviewer;

import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.SwingUtilities;
import javax.swing.event.EventListenerList;
import javax.swing.text.Document;
import javax.swing.text.JTextComponent;

import org.netbeans.editor.AtomicLockEvent;
import org.netbeans.editor.BaseCaret;
import org.netbeans.editor.Utilities;

/**
 * A GB special caret
 *
 */
public final class ViewerCaret extends BaseCaret {

    /**
     * Click listeners sit in clickListenerList. MouseListener and MouseMotionListener entries
     * share mouseListener and are told apart by their class key.
     */
    private static final Logger logger =
            Logger.getLogger(ViewerCaret.class.getName());
    protected EventListenerList clickListenerList;
    protected EventListenerList mouseListener;
    /** 
     * true while an atomic unlock is in progress; listeners are then
     * notified later on the event thread.
     */
    private transient boolean atomicUnlocking;

    /**
     * Constructor
     */
    public ViewerCaret() {
        clickListenerList = new EventListenerList();
        mouseListener = new EventListenerList();
        atomicUnlocking = false;
    }

    public final void atomicLock(AtomicLockEvent evt) {
        super.atomicLock(evt);
    }

    /**
     * The flag is raised while super.atomicUnlock runs, so any listener notification triggered
     * inside the unlock is queued with invokeLater. The finally block clears it even if the unlock
     * throws.
     */
    public final void atomicUnlock(AtomicLockEvent evt) {
        atomicUnlocking = true;
        try {
            super.atomicUnlock(evt);
        } finally {
            atomicUnlocking = false;
        }
    }

    /**
     * Add a <code>ClickListener</code> to the listener list.
     */
    public final void attachClickListener(ClickListener listener) {
        clickListenerList.add(ClickListener.class, listener);
    }

    /**
     * Remove a <code>ClickListener</code> from the listener list.
     */
    public final void detachClickListener(ClickListener listener) {
        clickListenerList.remove(ClickListener.class, listener);
    }

    /**
     * Add a <code>MouseMotionListener</code> to the listener list.
     */
    public final void attachMouseMotionListener(MouseMotionListener listener) {
        mouseListener.add(MouseMotionListener.class, listener);
    }

    /**
     * Remove a <code>MouseMotionListener</code> from the listener list.
     */
    public final void detachMouseMotionListener(MouseMotionListener listener) {
        mouseListener.remove(MouseMotionListener.class, listener);
    }

    public final void attachMouseListener(MouseListener listener) {
        mouseListener.add(MouseListener.class, listener);
    }

    /**
     * This removes only a MouseListener added by attachMouseListener. MouseMotionListener entries
     * are left in place.
     */
    public final void detachMotionListener(MouseListener listener) {
        mouseListener.remove(MouseListener.class, listener);
    }

    /**
     * During an atomic unlock the work is always deferred to a later event-queue turn. Otherwise
     * it goes to Utilities.runInEventDispatchThread.
     */
    private void invokeOnEventThread(Runnable r) {
        if (atomicUnlocking) {
            SwingUtilities.invokeLater(r);
        } else {
            Utilities.runInEventDispatchThread(r);
        }
    }

    /**
     * Called when component is clicked.  Fire a 
     * click event to all ClickListeners.
     *
     * @param event the mouse event
     * @see EventListenerList
     * @see ClickEvent
     */
    public final void mouseClicked(final MouseEvent event) {
        logger.log(Level.FINE, "mouse clicked in viewer" //NOI18N
                + "{0} time", event.getClickCount()); //NOI18N
        final JTextComponent txt = this.component;
        // Only left-button clicks on a caret that has a component reach the click listeners. Other
        // buttons are dropped here.
        if (txt != null && SwingUtilities.isLeftMouseButton(event)) {
            // These values are copied out now because the runnable may run after this method
            // returns.
            final int clickCount = event.getClickCount();
            final int modifiers = event.getModifiers();
            final int modifiersEx = event.getModifiersEx();
            // Both names refer to this caret. It is the source of every ClickEvent fired below.
            final ViewerCaret caretCopy = this;
            final ViewerCaret caret = this;

            invokeOnEventThread(new Runnable() {

                public final void run() {
                    // Guaranteed to return a non-null array
                    Object[] listeners = caret.clickListenerList.getListenerList();
                    // Process the listeners last to first, notifying
                    // those that are interested in this event
                    for (int i = listeners.length - 2; i >= 0; i -= 2) {
                        // The listener array holds (class, listener) pairs. Starting at length-2
                        // and stepping by 2 visits the newest registration first; an empty array
                        // runs no iterations.
                        if (listeners[i] == ClickListener.class) {
                            ((ClickListener) listeners[i + 1]).viewClicked(
                                    new ClickEvent(
                                    caretCopy,
                                    clickCount, modifiers, modifiersEx));
                        }
                    }
                }
            });
        }
    }

    /**
     * Called when mouse moves over component.  Calls super's
     * method and fires the event to all listening 
     * MouseMotionListeners.
     *
     * @param e the mouse event
     */
    public final void mouseMoved(final MouseEvent e) {
        super.mouseMoved(e);
        // Listeners are notified only after BaseCaret has handled the move.
        invokeOnEventThread(new Runnable() {

            public final void run() {
                // Guaranteed to return a non-null array
                Object[] listeners = ViewerCaret.this.mouseListener.getListenerList();
                // Process the listeners last to first, notifying
                // those that are interested in this event
                for (int i = listeners.length - 2; i >= 0; i -= 2) {
                    if (listeners[i] == MouseMotionListener.class) {
                        ((MouseMotionListener) listeners[i + 1]).mouseMoved(e);
                    }
                }
            }
        });
    }

    /**
     * Called when mouse exits the component.  Fires a
     * MouseEvent to all listening MouseListeners.
     *
     * @param e the mouse event
     */
    public final void mouseExited(final MouseEvent e) {
        super.mouseExited(e);
        invokeOnEventThread(new Runnable() {

            public final void run() {
                // Guaranteed to return a non-null array
                Object[] listeners = ViewerCaret.this.mouseListener.getListenerList();
                // Process the listeners last to first, notifying
                // those that are interested in this event
                for (int i = listeners.length - 2; i >= 0; i -= 2) {
                    if (listeners[i] == MouseListener.class) {
                        ((MouseListener) listeners[i + 1]).mouseExited(e);
                    }
                }
            }
        });
    }

    /**
     * Moves dot to specified offset, unless the viewer document
     * still needs a line update.
     *
     * @param offset offset to which dot should be moved
     */
    public final void moveDot(int offset) {
        // The dot stays where it is when there is no component, the document is not a
        // ViewerDocument, or the document still needs a line update.
        JTextComponent c = this.component;
        Document d;
        if (c != null && (d = c.getDocument()) != null
                && d instanceof ViewerDocument) {
            if (!((ViewerDocument) d).needLineUpdate())
            {
                super.moveDot(offset);
            }
        }
    }

    /**
     * Sets dot (and mark) to specified location, unless the viewer
     * document still needs a line update.
     *
     * @param offset position to which dot should be set
     */
    public final void setDot(int offset) {
        // This follows the same rules as moveDot: in those cases neither dot nor mark changes.
        JTextComponent c = this.component;
        Document d;
        if (c != null && (d = c.getDocument()) != null
                && d instanceof ViewerDocument) {
            if (!((ViewerDocument) d).needLineUpdate())
            {
                super.setDot(offset);
            }
        }
    }

    /**
     * Called when mouse is pressed on component.  Calls super's
     * method to update caret position on a single click.
     * 
     * @param e the mouse event
     */
    public final void mousePressed(MouseEvent e) {
        // A right press over an existing selection forces it visible. This happens before
        // super.mousePressed runs.
        if (SwingUtilities.isRightMouseButton(e) && getMark() != getDot()) {
            if (!isSelectionVisible()) {
                setSelectionVisible(true);
            }
        }
        final int clickCount = e.getClickCount();
        // Presses with a click count of 2 or more never reach BaseCaret, so its multi-click
        // handling is skipped.
        if (clickCount == 1) {
            super.mousePressed(e);
        }
    }

    /**
     * Called when mouse is released.  Calls super's 
     * method and then fires a ClickEvent to all listening
     * ClickListeners when there is a selection.
     *
     * @param e the mouse event
     */
    public final void mouseReleased(MouseEvent e) {
        // Super runs first so that dot and mark reflect the finished press-drag before they are
        // compared.
        super.mouseReleased(e);
        final JTextComponent txt = this.component;
        // viewUnclicked fires only on a left-button release that leaves a non-empty selection (dot
        // != mark).
        if (txt != null
                && SwingUtilities.isLeftMouseButton(e)
                && getDot() != getMark()) {
            final int clickCount = e.getClickCount();
            final int modifiers = e.getModifiers();
            final int modifiersEx = e.getModifiersEx();
            final ViewerCaret caretCopy = this;
            final ViewerCaret caret = this;
            invokeOnEventThread(new Runnable() {

                public void run() {
                    // Guaranteed to return a non-null array
                    Object[] listeners = caret.clickListenerList.getListenerList();
                    // Process the listeners last to first, notifying
                    // those that are interested in this event
                    for (int i = listeners.length - 2; i >= 0; i -= 2) {
                        if (listeners[i] == ClickListener.class) {
                            ((ClickListener) listeners[i + 1]).viewUnclicked(new ClickEvent(
                                    caretCopy,
                                    clickCount, modifiers, modifiersEx));
                        }
                    }
                }
            });
        }
    }
}
