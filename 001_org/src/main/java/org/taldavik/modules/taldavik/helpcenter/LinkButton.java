/*
 * Draws a button as link text, in a fixed blue with a hand cursor, and sends its own events to
 * itself. Clicks reach the abstract actionPerformed that a subclass supplies. Pointer enter and
 * exit go to the empty hooks onMouseEntered and onMouseExited, which subclasses may override.
 * Other mouse events are ignored.
 */
package org.taldavik.modules.taldavik.helpcenter;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import javax.swing.JButton;

/**
 * A button drawn as a hyperlink.
 */
abstract class LinkButton extends JButton implements ActionListener, MouseListener {

    private final boolean useExternalBrowser;

    LinkButton(String text, boolean useExternalBrowser) {
        super(text);
        this.useExternalBrowser = useExternalBrowser;
        // With no border and no filled content area, only the text is painted, which gives the
        // link look.
        setBorder(null);
        setBorderPainted(false);
        setContentAreaFilled(false);
        setForeground(new Color(0x16, 0x4B, 0x9C));
        setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
        addActionListener(this);
        addMouseListener(this);
    }

    @Override
    public abstract void actionPerformed(ActionEvent e);

    protected void onMouseEntered(MouseEvent e) {
    }

    protected void onMouseExited(MouseEvent e) {
    }

    @Override
    public void mouseEntered(MouseEvent e) {
        onMouseEntered(e);
    }

    @Override
    public void mouseExited(MouseEvent e) {
        onMouseExited(e);
    }

    @Override
    public void mouseClicked(MouseEvent e) {
    }

    @Override
    public void mousePressed(MouseEvent e) {
    }

    @Override
    public void mouseReleased(MouseEvent e) {
    }
}
