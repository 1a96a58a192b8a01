/*
 * Wraps a ComboMenuBar in a FlowLayout component; the bar's single top menu is made by
 * ComboMenuBar.createMenu from the saved center name. Text, listener and menu calls pass on to the
 * bar, and the toolbar reads the chosen center from the top menu's name.
 */
package org.mellavio.modules.biotoolbar;

import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.event.ActionListener;
import java.util.logging.Logger;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JMenu;

@SuppressWarnings("serial")
public class ComboBoxMenu extends JComponent {

    private static final Logger LOGGER =
            Logger.getLogger(ComboBoxMenu.class.getName());
    ComboMenuBar bar;

    public ComboBoxMenu() {
        JMenu menu = ComboMenuBar.createMenu(QuerySettings.getDefault().getBioinformationCenter());
        setLayout(new FlowLayout());
        bar = new ComboMenuBar(menu);
        bar.setBorder(BorderFactory.createEtchedBorder());
        add(bar);
    }

    public JMenu getTopMenu() {
        return bar.menu;
    }

    public void setListener() {
        bar.setListener();
    }

    public void setText(String text) {
        bar.menu.setText(text);
    }

    public String getText() {
        return bar.menu.getText();
    }

    public void addActionListener(ActionListener l) {
        bar.addActionListener(l);
    }

    public void removeActionListener(ActionListener l) {
        bar.removeActionListener(l);
    }

    /**
     * Only widens. The bar gets the larger of its own and the requested width, and this component
     * takes the larger of that and its own preferred width; for example, a bar 60 wide with a
     * request of 80 becomes 80.
     */
    @Override
    public void setPreferredSize(Dimension dim) {
        Dimension size = bar.getPreferredSize();
        size.width = Math.max(size.width, dim.width);
        bar.setPreferredSize(size);
        Dimension d = getPreferredSize();
        d.width = Math.max(size.width, d.width);
        super.setPreferredSize(d);
    }
}
