/*
 * Builds the trace view's toolbar: three cutoff buttons and two N navigation buttons, all sharing
 * one listener. The listener turns cutoff clicks into ABIDataObject.setCutoffs calls, taking
 * values from the trace panel's current selection and passing -1 for the side left untouched. It
 * forwards the N buttons to the panel's search methods. Each toggle button is unselected again on
 * every click, so it behaves as a push button.
 */
package org.taldavik.modules.traceviewer.abi;

import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.AbstractButton;
import javax.swing.Box;
import javax.swing.ImageIcon;
import javax.swing.JToggleButton;
import javax.swing.JToolBar;
import javax.swing.SwingConstants;
import javax.swing.UIManager;
import javax.swing.border.EmptyBorder;

import org.openide.util.ImageUtilities;

public class ABIToolBar {

    private JToolBar toolbar;
    private ABITracePanel panel;
    private ABIDataObject abiDO;
    private Listener listener;
    private JToggleButton leftCutoffButton;
    private JToggleButton rightCutoffButton;
    private JToggleButton clearLeftCutoffButton;
    private JToggleButton clearAllCutoffButton;
    private JToggleButton clearRightCutoffButton;
    private JToggleButton prevNButton;
    private JToggleButton nextNButton;

    public ABIToolBar(ABITracePanel panel, ABIDataObject abiDO) {
        this.panel = panel;
        this.abiDO = abiDO;

        // The ToolBar subclass already starts with a 4 pixel strut and a separator before the
        // items added below.
        toolbar = new ToolBar();

        listener = new Listener();
        leftCutoffButton = new JToggleButton(new ImageIcon(ImageUtilities.loadImage("org/taldavik/modules/traceviewer/resources/leftcutoff.png", true)), false);
        leftCutoffButton.addActionListener(listener);
        leftCutoffButton.setToolTipText(Bundle.CTL_LeftCutoffAction());
        leftCutoffButton.getAccessibleContext().setAccessibleName(leftCutoffButton.getToolTipText());
        initButton(leftCutoffButton);

        clearAllCutoffButton = new JToggleButton(new ImageIcon(ImageUtilities.loadImage("org/taldavik/modules/traceviewer/resources/clearallcutoff.png", true)), false);
        clearAllCutoffButton.addActionListener(listener);
        clearAllCutoffButton.setToolTipText(Bundle.CTL_ClearAllCutoffAction());
        clearAllCutoffButton.getAccessibleContext().setAccessibleName(clearAllCutoffButton.getToolTipText());
        initButton(clearAllCutoffButton);

        rightCutoffButton = new JToggleButton(new ImageIcon(ImageUtilities.loadImage("org/taldavik/modules/traceviewer/resources/rightcutoff.png", true)), false);
        rightCutoffButton.addActionListener(listener);
        rightCutoffButton.setToolTipText(Bundle.CTL_RigthCutoffAction());
        rightCutoffButton.getAccessibleContext().setAccessibleName(rightCutoffButton.getToolTipText());
        initButton(rightCutoffButton);

        prevNButton = new JToggleButton(new ImageIcon(ImageUtilities.loadImage("org/taldavik/modules/traceviewer/resources/previousN.png", true)), false);
        prevNButton.addActionListener(listener);
        prevNButton.setToolTipText(Bundle.CTL_PrevNAction());
        prevNButton.getAccessibleContext().setAccessibleName(prevNButton.getToolTipText());
        initButton(prevNButton);

        nextNButton = new JToggleButton(new ImageIcon(ImageUtilities.loadImage("org/taldavik/modules/traceviewer/resources/nextN.png", true)), false);
        nextNButton.addActionListener(listener);
        nextNButton.setToolTipText(Bundle.CTL_NextNAction());
        nextNButton.getAccessibleContext().setAccessibleName(nextNButton.getToolTipText());
        initButton(nextNButton);

        // separator before the N navigation buttons
        JToolBar.Separator separator2 = new JToolBar.Separator();
        separator2.setOrientation(SwingConstants.VERTICAL);
        // Order on screen: strut, left cutoff, clear all, right cutoff, separator, strut, previous
        // N, next N.
        toolbar.add(Box.createHorizontalStrut(6));
        toolbar.add(leftCutoffButton);
        toolbar.add(clearAllCutoffButton);
        toolbar.add(rightCutoffButton);
        toolbar.add(separator2);
        toolbar.add(Box.createHorizontalStrut(4));
        toolbar.add(prevNButton);
        toolbar.add(nextNButton);
    }

    JToolBar getToolBar() {
        return toolbar;
    }

    /**
     * Borders are hidden for every button except toggle buttons under the Windows look and feel;
     * all get a transparent background and zero margin.
     */
    private void initButton(AbstractButton button) {
        if (!"Windows".equals(UIManager.getLookAndFeel().getID())
                || !(button instanceof JToggleButton)) {
            button.setBorderPainted(false);
        }
        button.setOpaque(false);
        button.setMargin(new Insets(0, 0, 0, 0));
    }

    private class Listener implements ActionListener {

        @Override
        public void actionPerformed(ActionEvent e) {
            // The cast relies on this listener being registered only on toggle buttons.
            JToggleButton button = (JToggleButton) e.getSource();
            // make sure we don't block later actionPerformed events...
            button.setSelected(false);
            button.setFocusable(false);

            if (e.getSource() == clearLeftCutoffButton) {
                abiDO.setCutoffs(0, -1);
            } else if (e.getSource() == leftCutoffButton) {
                // Clicking again while the selection start equals the current low cutoff removes
                // it, so the button toggles. With a selection from 10 and no cutoff, the first
                // click sets low 10, and a second click with the same selection clears it. In this
                // branch the current cutoffs come from the panel.
                int[] cuts = panel.getCutoffs();
                int[] sel = panel.getSelection();
                if (cuts[0] != 0 && cuts[0] == sel[0]) {
                    abiDO.setCutoffs(0, -1);
                } else {
                    // setCutoffs may still reject this value when it is not below the high cutoff.
                    abiDO.setCutoffs(sel[0], -1);
                }
            } else if (e.getSource() == clearAllCutoffButton) {
                // Clears both sides in one call, so the data object reparses and fires once.
                abiDO.setCutoffs(0, 0);

            } else if (e.getSource() == rightCutoffButton) {
                // Unlike the left branch, the current cutoffs are read from the data object.
                int[] cuts = abiDO.getCutoffs();
                int[] sel = panel.getSelection();
                // Same toggle as on the left: a selection ending at the current high cutoff clears
                // it. Any other end becomes the new high cutoff, subject to the setCutoffs check
                // against low + 1.
                if (cuts[1] != 0 && cuts[1] == sel[1]) {
                    abiDO.setCutoffs(-1, 0);
                } else {
                    abiDO.setCutoffs(-1, sel[1]);
                }
            } else if (e.getSource() == clearRightCutoffButton) {
                abiDO.setCutoffs(-1, 0);

            } else if (e.getSource() == prevNButton) {
                panel.findPreviousN();
            } else if (e.getSource() == nextNButton) {
                panel.findNextN();
            }
        }
    }

    /**
     * Toolbar that cannot float, uses rollover buttons and has no border.
     */
    private static class ToolBar extends JToolBar {

        ToolBar() {
            super("editorToolbar"); // NOI18N

            setFloatable(false);
            setRollover(true);
            setBorder(new EmptyBorder(0, 0, 0, 0));
            add(Box.createHorizontalStrut(4));
            addSeparator();
        }

        @Override
        public String getUIClassID() {
            // Uses the NetBeans toolbar UI when the look and feel defines Nb.Toolbar.ui, and the
            // standard JToolBar UI otherwise.
            if (UIManager.get("Nb.Toolbar.ui") != null) {
                return "Nb.Toolbar.ui";
            } else {
                return super.getUIClassID();
            }
        }
    }
}
