/*
 * Builds the tip pane's content, a bold header over an area that shows the model's current tip,
 * and wraps the pane in a modal dialog with Next and Close buttons and an optional show-on-startup
 * box. installUI must run before createDialog, since the dialog and its Next button use the
 * installed tipPane. A currentTip property listener rebuilds the tip area on each change, and
 * every close path the dialog sets up goes through one Close action that stores the checkbox
 * state.
 */
package org.valnetra.modules.startip.plaf.basic;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.beans.PropertyChangeListener;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JEditorPane;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.WindowConstants;
import javax.swing.plaf.ComponentUI;
import javax.swing.text.JTextComponent;

import org.openide.util.NbBundle;
import org.valnetra.modules.startip.JTipOfTheDay;
import org.valnetra.modules.startip.TipModel;
import org.valnetra.modules.startip.plaf.TipOfTheDayUI;

/**
 * Basic UI: a "Did you know" header above the current tip.
 */
public class BasicTipOfTheDayUI extends TipOfTheDayUI {

    private JTipOfTheDay tipPane;
    private JPanel tipArea;
    private PropertyChangeListener changeListener;

    /**
     * Found and called through reflection by LookAndFeelAddons.getUI; each component gets its own
     * instance, since the UI keeps per-component fields.
     */
    public static ComponentUI createUI(JComponent c) {
        return new BasicTipOfTheDayUI();
    }

    @Override
    public void installUI(JComponent c) {
        tipPane = (JTipOfTheDay) c;
        tipPane.setLayout(new BorderLayout());
        JLabel header = new JLabel(getString("TipOfTheDay.didYouKnowText"));
        header.setFont(header.getFont().deriveFont(Font.BOLD, header.getFont().getSize2D() + 4f));
        header.setBorder(BorderFactory.createEmptyBorder(8, 8, 8, 8));
        tipPane.add(header, BorderLayout.NORTH);
        tipArea = new JPanel(new BorderLayout());
        tipArea.setBorder(BorderFactory.createEmptyBorder(0, 8, 8, 8));
        tipPane.add(tipArea, BorderLayout.CENTER);
        // Rebuilds the tip area on each currentTip change fired by JTipOfTheDay.setCurrentTip.
        changeListener = evt -> showCurrentTip();
        tipPane.addPropertyChangeListener("currentTip", changeListener);
        showCurrentTip();
    }

    @Override
    public void uninstallUI(JComponent c) {
        // Undoes installUI by removing the listener, the child components and the held references.
        tipPane.removePropertyChangeListener("currentTip", changeListener);
        tipPane.removeAll();
        tipPane = null;
        tipArea = null;
    }

    private void showCurrentTip() {
        tipArea.removeAll();
        TipModel model = tipPane.getModel();
        // With no model or no tips the area stays empty instead of asking the model for a tip.
        if (model != null && model.getTipCount() > 0) {
            tipArea.add(createTipComponent(model.getTipAt(tipPane.getCurrentTip()).getTip()),
                    BorderLayout.CENTER);
        }
        // Revalidate and repaint are needed because the children changed after layout; without
        // them the old tip may stay on screen.
        tipArea.revalidate();
        tipArea.repaint();
    }

    private static Component createTipComponent(Object tip) {
        // Components are shown as they are, without a scroll pane.
        if (tip instanceof Component) {
            return (Component) tip;
        }
        String text = tip == null ? "" : tip.toString();
        JTextComponent view;
        // Only Strings that start with "<html>", in any case, render as HTML; other values show as
        // wrapped plain text, and null shows as empty.
        if (tip instanceof String && text.regionMatches(true, 0, "<html>", 0, 6)) {
            view = new JEditorPane("text/html", text);
        } else {
            JTextArea area = new JTextArea(text);
            area.setLineWrap(true);
            area.setWrapStyleWord(true);
            view = area;
        }
        view.setEditable(false);
        // Setting the caret to 0 keeps long text scrolled to its start.
        view.setCaretPosition(0);
        JScrollPane scroll = new JScrollPane(view);
        scroll.setBorder(BorderFactory.createEmptyBorder());
        return scroll;
    }

    @Override
    public JDialog createDialog(Component parent, final JTipOfTheDay.ShowOnStartupChoice startupChoice) {
        // A Window parent owns the dialog directly, any other component lends its enclosing
        // window, and null gives an unowned dialog.
        Window owner = parent == null || parent instanceof Window
                ? (Window) parent : SwingUtilities.getWindowAncestor(parent);
        final JDialog dialog = new JDialog(owner, getString("TipOfTheDay.dialogTitle"),
                JDialog.DEFAULT_MODALITY_TYPE);
        // Ticked when there is no choice, though in that case the box is never added to the
        // dialog.
        final JCheckBox showOnStartup = new JCheckBox(getString("TipOfTheDay.showOnStartupText"),
                startupChoice == null || startupChoice.isShowingOnStartup());

        // Stores the checkbox state before disposing, so the choice is saved however the dialog is
        // closed.
        final Action close = new AbstractAction(getString("TipOfTheDay.closeText")) {
            @Override
            public void actionPerformed(ActionEvent e) {
                if (startupChoice != null) {
                    startupChoice.setShowingOnStartup(showOnStartup.isSelected());
                }
                dialog.dispose();
            }
        };
        JButton nextButton = new JButton(getString("TipOfTheDay.nextTipText"));
        nextButton.addActionListener(e -> tipPane.nextTip());
        JButton closeButton = new JButton(close);

        JPanel south = new JPanel(new BorderLayout());
        if (startupChoice != null) {
            south.add(showOnStartup, BorderLayout.WEST);
        }
        JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        buttons.add(nextButton);
        buttons.add(closeButton);
        south.add(buttons, BorderLayout.EAST);
        south.setBorder(BorderFactory.createEmptyBorder(4, 4, 4, 4));

        dialog.getContentPane().setLayout(new BorderLayout());
        // Moves tipPane into the dialog's content pane, so Next changes the tip shown there.
        dialog.getContentPane().add(tipPane, BorderLayout.CENTER);
        dialog.getContentPane().add(south, BorderLayout.SOUTH);
        dialog.getRootPane().setDefaultButton(closeButton);
        // Esc and the window's close box both go through the Close action.
        dialog.getRootPane().getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW)
                .put(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), "close");
        dialog.getRootPane().getActionMap().put("close", close);
        // Closing is left entirely to the window listener below, which runs the Close action.
        dialog.setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
        dialog.addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosing(WindowEvent e) {
                close.actionPerformed(null);
            }
        });
        dialog.setSize(420, 280);
        // Centred on the parent, or on the screen when parent is null.
        dialog.setLocationRelativeTo(parent);
        return dialog;
    }

    private static String getString(String key) {
        return NbBundle.getMessage(BasicTipOfTheDayUI.class, key);
    }
}
