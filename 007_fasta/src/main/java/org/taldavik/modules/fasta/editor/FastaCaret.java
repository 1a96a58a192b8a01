/*
 * Caret for the FASTA editor. A press inside an existing selection keeps that selection, as a
 * possible drag, instead of collapsing it. While the mouse hovers over the selection, the cursor
 * becomes a custom selection cursor. Caret and selection changes are reported to one optional
 * SelectionListener. mousePressed sets dragFromSelection, which mouseDragged and mouseReleased
 * read: while it is set, drags are swallowed and a left release moves the dot to the release
 * point. cursorOverridden and previousCursor carry the hover state from one mouseMoved call to the
 * next.
 */
package org.taldavik.modules.fasta.editor;

import java.awt.Cursor;
import java.awt.Image;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.util.EventListener;
import java.util.logging.Logger;

import javax.swing.SwingUtilities;
import javax.swing.text.JTextComponent;

import org.netbeans.editor.BaseCaret;
import org.netbeans.editor.BaseTextUI;
import org.openide.util.ImageUtilities;
import org.openide.util.Utilities;

public class FastaCaret extends BaseCaret {

    /**
     * True from a press inside the selection until the next left release or the next press.
     */
    private boolean dragFromSelection = false;
    private Cursor selectionCursor = null;
    private Cursor previousCursor = null;
    /**
     * Set when the last mouseMoved showed the selection cursor, so that the next move off the
     * selection restores previousCursor.
     */
    private boolean cursorOverridden = false;
    private static int modifierMask;
    static {
        Logger.getLogger(FastaCaret.class.getName());
        modifierMask = InputEvent.SHIFT_DOWN_MASK | InputEvent.CTRL_DOWN_MASK;
    }
    private SelectionListener selectionListener = null;

    public FastaCaret () {
        super();
    }

    @Override
    public void mousePressed(MouseEvent evt) {
        // reset the drag-from-selection flag
        dragFromSelection = false;
        JTextComponent comp = this.component;
        // Only left and right presses are examined; other buttons go straight to the superclass.
        if (comp != null && (SwingUtilities.isLeftMouseButton(evt) || SwingUtilities.isRightMouseButton(evt))) {
            BaseTextUI ui = (BaseTextUI) comp.getUI();
            // The click offset; a negative value skips the in-selection test below.
            int offset = ui.viewToModel(comp, evt.getX(), evt.getY());
            // inside document: check whether selection exists and the click was inside it
            if (offset >= 0 && isSelectionVisible()
                    && ((getDot() >= offset && getMark() < offset)
                    || (getDot() < offset && getMark() >= offset))) {
                // possible drag of the selection
                if (comp.isEnabled()) {
                    comp.requestFocus();
                }
                setMagicCaretPosition(null);
                dragFromSelection = true;
                // Consuming the event and returning skip super.mousePressed, so the selection
                // stays instead of collapsing to the click point. For mark 10 and dot 20, clicks
                // at offsets 11 to 20 count as inside, but a click at 10 does not.
                evt.consume();
                return;
            }
            // Also reached when the offset is negative, in which case that value is passed on.
            if (SwingUtilities.isLeftMouseButton(evt) && selectionListener != null) {
                selectionListener.selectionClicked(offset);
            }
        }
        super.mousePressed(evt);
    }

    @Override
    public void mouseMoved(MouseEvent evt) {
        JTextComponent c;
        boolean selectionOver = false;

        if ((c = component) != null) {
            // The cursor is swapped only with no modifiers, or with shift or ctrl held, as seen
            // through either getModifiers or getModifiersEx.
            if (isSelectionVisible() && ((evt.getModifiers() == 0) || ((evt.getModifiers() & modifierMask) != 0) || ((evt.getModifiersEx() & modifierMask) != 0))) {
                int dot = getDot();
                int mark = getMark();
                if (mark != dot) {
                    int offset = c.viewToModel(evt.getPoint());
                    // Both ends count here, unlike in mousePressed: for mark 10 and dot 20,
                    // offsets 10 to 20 are over the selection.
                    if ((dot >= offset && mark <= offset) || (dot <= offset && mark >= offset)) {
                        // moved over the selection
                        selectionOver = true;
                        Cursor cur = null;
                        // cur stays null when no cursor was set explicitly, so a later restore
                        // sets null and the component inherits its parent's cursor.
                        if (component.isCursorSet()) {
                            cur = component.getCursor();
                        }
                        Cursor selectionCursor = getSelectionCursor();
                        // An identity check on the one cached cursor. previousCursor is updated
                        // only on a real change, so repeated moves over the selection do not
                        // overwrite it with the selection cursor.
                        if (selectionCursor != cur) {
                            component.setCursor(selectionCursor);
                            previousCursor = cur;
                        }
                    }
                }
            }
            if (!selectionOver && cursorOverridden) {
                // restore cursor back
                if (component.isCursorSet()) {
                    Cursor cur = component.getCursor();
                    // Restores only if the selection cursor is still showing, so a cursor that
                    // other code set in the meantime is kept.
                    if (cur == getSelectionCursor()) {
                        component.setCursor(previousCursor);
                    }
                }
                cursorOverridden = false;
            }
            if (selectionOver) {
                cursorOverridden = true;
            }
        }
    }

    /** Set dot to given value. This causes Selection to be set
     * to empty selection.
     * @param offset offset to set dot to.
     */
    @Override
    public void setDot(int offset) {
        // Passing true as the second argument expands any collapsed fold that holds the new
        // position.
        super.setDot(offset, true);
        // Notified after the dot has moved and the selection has collapsed.
        if (selectionListener != null) {
            selectionListener.selectionChanged();
        }
    }

    @Override
    public void mouseDragged(MouseEvent evt) {
        if (SwingUtilities.isLeftMouseButton(evt)) {
            JTextComponent comp = this.component;
            if (comp != null) {
                // A drag that began inside the selection is swallowed, so the selection is neither
                // extended nor replaced.
                if (dragFromSelection) {
                    evt.consume(); // do nothing
                    return;
                } else if (selectionListener != null) {
                    // The listener is notified before super.mouseDragged moves the dot.
                    selectionListener.selectionChanged();
                }
            }
        }
        super.mouseDragged(evt);
    }

    @Override
    public void mouseReleased(MouseEvent evt) {
        JTextComponent comp = this.component;
        if (SwingUtilities.isLeftMouseButton(evt)) {
            if (comp != null) {
                if (dragFromSelection) {
                    // A press and release inside the selection end here. With selection 10 to 20,
                    // a press and release at 15 set the dot to 15, which clears the selection.
                    dragFromSelection = false;
                    // pressed inside the selection: move the caret to the release point
                    BaseTextUI ui = (BaseTextUI) comp.getUI();
                    int offset = ui.viewToModel(comp, evt.getX(), evt.getY());

                    // setDot also fires selectionChanged, so the listener sees that event before
                    // selectionCreated below.
                    setDot(offset);
                }
                if (selectionListener != null) {
                    // Fired on every left release that has a component, whether or not any text is
                    // selected.
                    selectionListener.selectionCreated();
                }
            }
        } else if (SwingUtilities.isRightMouseButton(evt)) {
            // always position cursor at mouse point
            if (comp != null && isSelectionVisible() && !dragFromSelection) { // not dragging
                // mousePressed also sets dragFromSelection for a right press inside the selection,
                // so that case skips this move and keeps the selection. The flag then stays set
                // until the next press.
                BaseTextUI ui = (BaseTextUI) comp.getUI();
                int offset = ui.viewToModel(comp, evt.getX(), evt.getY());
                setDot(offset);
            }
        }
        super.mouseReleased(evt);
    }

    @Override
    public void moveDot(int offset) {
        // Extends the selection from the mark; during drags super.mouseDragged comes through here,
        // so selectionCreated fires on each drag step.
        super.moveDot(offset);
        if (selectionListener != null) {
            selectionListener.selectionCreated();
        }
    }

    /**
     * Builds one cursor instance lazily, using the component current at the first call; the
     * identity checks in mouseMoved depend on reusing it.
     */
    private synchronized Cursor getSelectionCursor() {
        if (selectionCursor == null) {
            Image cursorImage = ImageUtilities.loadImage("org/taldavik/ibe/taldavik/resources/cursorselect2.gif"); //NOI18N
            selectionCursor = Utilities.createCustomCursor(component, cursorImage, "SELECTION"); //NOI18N
        }
        return selectionCursor;
    }

    /**
     * One listener slot; setting a new listener replaces the previous one.
     */
    final void setSelectionListener(SelectionListener listener) {
        this.selectionListener = listener;
    }

    final void clearSelectionListener() {
        this.selectionListener = null;
    }

    /**
     * selectionCreated comes from moveDot and from left releases, selectionChanged from setDot and
     * from ordinary left drags, and selectionClicked from left presses outside the selection.
     */
    interface SelectionListener extends EventListener {

        /** Selection between the caret and the mark has been created */
        void selectionCreated();

        /** Called when the selection changes. */
        void selectionChanged();

        /* Click outside a selection. Called in mouse pressed */
        void selectionClicked(int offset);
    }
}
