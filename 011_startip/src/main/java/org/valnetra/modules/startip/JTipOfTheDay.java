package org.valnetra.modules.startip;

import java.awt.Component;

import javax.swing.JComponent;

import org.valnetra.modules.startip.plaf.LookAndFeelAddons;
import org.valnetra.modules.startip.plaf.TipOfTheDayAddon;
import org.valnetra.modules.startip.plaf.TipOfTheDayUI;

/**
 * Shows the tips of a TipModel one at a time; the look comes from a TipOfTheDayUI.
 */
public class JTipOfTheDay extends JComponent {

    /**
     * UIManager key that LookAndFeelAddons.getUI looks up for this component. It must equal the
     * key TipOfTheDayAddon registers.
     */
    public static final String uiClassID = "TipOfTheDayUI";

    static {
        // Registers the "TipOfTheDayUI" default with the current addon.
        LookAndFeelAddons.contribute(new TipOfTheDayAddon());
    }

    /**
     * Stores the user's choice of showing the tips on startup.
     */
    public interface ShowOnStartupChoice {
        boolean isShowingOnStartup();

        void setShowingOnStartup(boolean showOnStartup);
    }

    private final TipModel model;
    /**
     * Starts at 0 even for an empty model. setCurrentTip rejects every index when the count is 0.
     */
    private int currentTip = 0;

    public JTipOfTheDay(TipModel model) {
        this.model = model;
        // The model is assigned first because installing the UI shows the current tip from the
        // model.
        updateUI();
    }

    public TipModel getModel() {
        return model;
    }

    public int getCurrentTip() {
        return currentTip;
    }

    /**
     * @param index 0 &lt;= index &lt; tip count
     * @throws IllegalArgumentException if index is out of range
     */
    public void setCurrentTip(int index) {
        if (index < 0 || index >= model.getTipCount()) {
            throw new IllegalArgumentException("Current tip must be within the bounds [0, "
                    + model.getTipCount() + "[, was " + index);
        }
        int old = currentTip;
        currentTip = index;
        // BasicTipOfTheDayUI redraws on this "currentTip" event. Setting the same index fires
        // nothing.
        firePropertyChange("currentTip", old, index);
    }

    /**
     * Moves to the next tip, wrapping around after the last one.
     */
    public void nextTip() {
        int count = model.getTipCount();
        if (count > 0) {
            // Wraps around: with 3 tips, 2 becomes (2 + 1) % 3 = 0.
            setCurrentTip((currentTip + 1) % count);
        }
    }

    @Override
    public String getUIClassID() {
        return uiClassID;
    }

    public TipOfTheDayUI getUI() {
        return (TipOfTheDayUI) ui;
    }

    @Override
    public void updateUI() {
        setUI(LookAndFeelAddons.getUI(this, TipOfTheDayUI.class));
    }

    /**
     * Shows the modal dialog unless the user turned it off and force is false.
     * @return whether the tips are still to be shown on startup
     */
    public boolean showDialog(Component parent, ShowOnStartupChoice choice, boolean force) {
        // Only an explicit "don't show" choice skips the dialog; a null choice always shows it.
        if (!force && choice != null && !choice.isShowingOnStartup()) {
            return false;
        }
        // The dialog is modal, so this blocks until Close has stored the user's choice, which is
        // read below.
        getUI().createDialog(parent, choice).setVisible(true);
        return choice == null || choice.isShowingOnStartup();
    }
}
