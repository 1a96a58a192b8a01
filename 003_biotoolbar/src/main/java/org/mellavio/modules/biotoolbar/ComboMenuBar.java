package org.mellavio.modules.biotoolbar;

import java.awt.Component;
import java.awt.Graphics;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.List;

import javax.swing.Icon;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.SwingConstants;

/**
 * A menu bar holding one menu that looks and acts like a combo box: picking an item shows its text
 * in the menu, stores its name as the menu's name and tells the listeners, with this bar as the
 * source and the item name as the command.
 */
@SuppressWarnings("serial")
public class ComboMenuBar extends JMenuBar {

    /**
     * Package-private so code in this package can reach the menu directly.
     */
    JMenu menu;
    private final List<ActionListener> listeners = new ArrayList<ActionListener>();
    private final ActionListener itemListener = new ActionListener() {
        @Override
        public void actionPerformed(ActionEvent e) {
            // The cast holds because setListener adds this listener only to menu items.
            JMenuItem item = (JMenuItem) e.getSource();
            menu.setText(item.getText());
            // The item's name becomes the command; an item with no name gives a null command.
            menu.setName(item.getName());
            ActionEvent ev = new ActionEvent(ComboMenuBar.this, ActionEvent.ACTION_PERFORMED, item.getName());
            // Iterates a copy, so a listener may add or remove listeners while being notified.
            for (ActionListener l : new ArrayList<ActionListener>(listeners)) {
                l.actionPerformed(ev);
            }
        }
    };

    public ComboMenuBar(JMenu menu) {
        this.menu = menu;
        add(menu);
    }

    /**
     * A menu showing the label with a down arrow after it.
     */
    public static JMenu createMenu(String label) {
        JMenu m = new JMenu(label);
        m.setIcon(new ArrowIcon());
        // The text goes left of the icon, so the arrow follows the label.
        m.setHorizontalTextPosition(SwingConstants.LEFT);
        return m;
    }

    /**
     * Listens to every item of the menu and its submenus, once each.
     */
    public void setListener() {
        setListener(menu);
    }

    /**
     * JMenu is itself a JMenuItem, so it is tested first; otherwise a submenu would get the
     * listener instead of its items. Removing before adding keeps repeated calls to one
     * registration per item.
     */
    private void setListener(JMenu m) {
        for (Component c : m.getMenuComponents()) {
            if (c instanceof JMenu) {
                setListener((JMenu) c);
            } else if (c instanceof JMenuItem) {
                ((JMenuItem) c).removeActionListener(itemListener);
                ((JMenuItem) c).addActionListener(itemListener);
            }
        }
    }

    public void addActionListener(ActionListener l) {
        listeners.add(l);
    }

    public void removeActionListener(ActionListener l) {
        listeners.remove(l);
    }

    private static final class ArrowIcon implements Icon {

        @Override
        public void paintIcon(Component c, Graphics g, int x, int y) {
            g.setColor(c.isEnabled() ? c.getForeground() : c.getBackground().darker());
            // A down-pointing triangle, 8 wide and 4 tall from y+3 to y+7, inside the 9 by 10
            // icon.
            g.fillPolygon(new int[]{x, x + 8, x + 4}, new int[]{y + 3, y + 3, y + 7}, 3);
        }

        @Override
        public int getIconWidth() {
            return 9;
        }

        @Override
        public int getIconHeight() {
            return 10;
        }
    }
}
