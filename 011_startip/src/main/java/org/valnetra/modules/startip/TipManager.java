package org.valnetra.modules.startip;

import java.awt.EventQueue;
import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.prefs.Preferences;

import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.UIManager;
import javax.swing.UnsupportedLookAndFeelException;

import org.openide.cookies.InstanceCookie;
import org.openide.filesystems.FileObject;
import org.openide.filesystems.FileUtil;
import org.openide.loaders.DataFolder;
import org.openide.loaders.DataObject;
import org.openide.util.BaseUtilities;
import org.openide.util.NbPreferences;
import org.valnetra.modules.startip.plaf.LookAndFeelAddons;
import org.valnetra.modules.startip.plaf.aqua.AquaLookAndFeelAddons;
import org.valnetra.modules.startip.plaf.basic.BasicLookAndFeelAddons;
import org.valnetra.modules.startip.plaf.windows.WindowsLookAndFeelAddons;

/**
 * A singleton that schedules, make and layout the tip by using the JTipOfTheDay.
 */
public class TipManager extends JPanel {
    //Logger
    private static final Logger LOGGER = Logger.getLogger(TipManager.class.getName());

    //All the data needed for the implementation
    private static final int TIMEBASE = 5;

    /**
     * Whether it's time to show the tip of the day now.
     * @param force if true, show the tip-of-the-day immediately and reset the counter
     * @return true if time to show, otherwise false
     */
    public static boolean timetoShow(boolean force) {
        //load the inner number
        Preferences tipprefs = NbPreferences.forModule(TipManager.class);
        // Forcing stores 1, so the counter restarts: the next unforced start finds 1 and resumes
        // the normal schedule from there.
        if(force) {
            //show the tip of the day dialog now
            tipprefs.putInt("tipoftheday.recurrence", 1);//set the counter -> 1, the following behavior will be like a reset.
            return true;
        }
        int recu = tipprefs.getInt("tipoftheday.recurrence", 0);
        // This check must come before the modulo test, since 0 is also a multiple of TIMEBASE.
        if (recu == 0) {//the first time the IDE gets started, and forced is false
            tipprefs.putInt("tipoftheday.recurrence", 1);//initialize it, to be +1 on every start up
            return true;//show the tip of the day dialog
        } else {
            // Counters that are not multiples of TIMEBASE are only advanced, so most starts show
            // nothing.
            if (recu % TIMEBASE != 0) {
                recu++;
                tipprefs.putInt("tipoftheday.recurrence", recu);
                return false;//no dialog
            } else {
                //on every multiple of TIMEBASE, show only if the quotient is a perfect square
                double n = recu / TIMEBASE;
                // The counter is advanced and stored whether or not the dialog is shown.
                recu++;
                tipprefs.putInt("tipoftheday.recurrence", recu);
                //whether a square root
                n = Math.sqrt(n);
                // True only when the root is whole, i.e. the quotient was a perfect square. With
                // TIMEBASE 5, the dialog shows at counters 5, 20, 45 and 80 (quotients 1, 4, 9,
                // 16), so the gaps widen over time.
                if (n % 1 == 0) {
                    return true;
                } else {
                    return false;
                }
            }
        }
    }

    /**
     * Gets the ShowOnStartup flag. If true the tip-of-the-day dialog will pop up.
     * @return the flag
     */
    public static boolean getShowingOnStartupPref(){
        Preferences tipprefs = NbPreferences.forModule(TipManager.class);
        boolean b = tipprefs.getBoolean("tipoftheday.showingonstartup", true);
        return b;
    }

    /**
     * Sets the ShowonStartup flag
     * @param showing the flag
     */
    public static void setShowingOnStartupPref(boolean showing){
        Preferences tipprefs = NbPreferences.forModule(TipManager.class);
        tipprefs.putBoolean("tipoftheday.showingonstartup", showing);
    }


    /**
     * To decide which tip to draw next time
     * @param tipcount tip-model count
     * @return current tip position in the queue
     */
    public static int getNextTips(int tipcount) {
        Preferences tipprefs = NbPreferences.forModule(TipManager.class);
        int current = tipprefs.getInt("tipoftheday.currenttip", 0);
        // A stored index at or past tipcount, for example after providers were removed, restarts
        // at 0.
        if(current < tipcount) {
            tipprefs.putInt("tipoftheday.currenttip", current + 1);
        } else {
            tipprefs.putInt("tipoftheday.currenttip", 0);
            current = 0;
        }
        return current;
    }

    /**
     * Connects the dialog's show-on-startup checkbox to the same preference the warm-up task
     * reads.
     */
    private static final JTipOfTheDay.ShowOnStartupChoice startupchoice = new JTipOfTheDay.ShowOnStartupChoice() {
        @Override
        public boolean isShowingOnStartup() {
            return TipManager.getShowingOnStartupPref();
        }

        @Override
        public void setShowingOnStartup(boolean showOnStartup) {
            TipManager.setShowingOnStartupPref(showOnStartup);
        }
    };

    /**
     * Makes and layouts all the tips picked out.
     * @param force if true, show the tip-of-the-day immediately and reset the counter
     * @throws ClassNotFoundException if cannot get start-up tips
     */
    public static void showTipoftheDay(boolean force) throws ClassNotFoundException {
        // timetoShow always updates the stored counter, even when the folder or the tips turn out
        // to be missing below.
        if (!timetoShow(force)) {
            //not the time to show the dialog
            return;
        }

        // initialize Look-And-Feel addons
        try {
            // This sets the look and feel for the whole application, not just this dialog. If it
            // fails, the failure is logged and the current look and feel stays.
            UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
            if (BaseUtilities.isWindows()) {
                LookAndFeelAddons.setAddon(WindowsLookAndFeelAddons.class.getName());
            } else if (BaseUtilities.isMac()) {
                LookAndFeelAddons.setAddon(AquaLookAndFeelAddons.class.getName());
            } else {
                LookAndFeelAddons.setAddon(BasicLookAndFeelAddons.class.getName());
            }
        } catch (ClassNotFoundException | InstantiationException |
                IllegalAccessException | UnsupportedLookAndFeelException ex) {
            LOGGER.log(Level.INFO, "", ex);
        }

        //suppose all tips to join the new tip model
        DefaultTipModel model = new DefaultTipModel();
        //locate the folder which stores all the TipProviders installed and added by user(s).
        DataFolder fobj = findTipFolder();
        // A missing folder ends quietly here, but the counter has already been advanced.
        if (fobj == null)
            return;
        //place each data-objects in that special folder into an array
        DataObject[] darray = fobj.getChildren();
        //start traversing
        for (DataObject dataObject : darray) {
            //an instance cookie of TipProvider
            InstanceCookie cookie = dataObject.getLookup().lookup(InstanceCookie.class);
            try {
                Object o = cookie.instanceCreate();
                // Instances that are not TipProviders are skipped.
                if (o instanceof TipProvider) {
                    TipProvider tp = (TipProvider)o;//the instance from the cookie
                    //the TipModel the instance contains
                    TipModel tm = tp.getTip();
                    //traversing its every Tip
                    for (int i = 0; i < tm.getTipCount(); i++) {
                        //place each tip into the model
                        model.add(tm.getTipAt(i));
                    }
                }
            } catch (IOException ex) {
                // One failing provider aborts the whole dialog and turns off showing on startup. A
                // ClassNotFoundException is not caught here and goes to the caller.
                LOGGER.log(Level.INFO, "", ex);
                //disable the startup choice of showing this tip-of-the-day dialog
                setShowingOnStartupPref(false);
                return;
            }
        }
        int tipcount = model.getTipCount();
        // Returning here leaves the stored tip position unchanged.
        if (tipcount == 0) {
            return;
        }
        // The next position is saved before the dialog is shown.
        int currenttip = getNextTips(tipcount);
        final JTipOfTheDay totd = new JTipOfTheDay(model);
        totd.setCurrentTip(currenttip);
        // Swing components must be shown on the event dispatch thread, so this runs directly there
        // and is queued otherwise.
        if (EventQueue.isDispatchThread()) {
            showTipDialog(totd);
        } else {
            EventQueue.invokeLater(new Runnable() {
                @Override
                public void run() {
                    showTipDialog(totd);
                }
            });
        }
    }

    private static void showTipDialog(final JTipOfTheDay totd) {
        // A new parent frame is created on every call.
        totd.showDialog(new JFrame("title"), startupchoice, true);
    }

    /**
     * Search and locate the folder specifically storing existing TipProviders.
     * @return the folder
     */
    private static DataFolder findTipFolder() {
        //the folder where storing tip-providers
        String tipfolder = "Tips";
        // The "Tips" folder in the config filesystem holds the registered TipProvider instances.
        FileObject fo = FileUtil.getConfigFile(tipfolder);
        if (fo == null) {
            IllegalStateException ex = new IllegalStateException();
            // The exception is only passed so the log records a stack trace; it is never thrown.
            LOGGER.log(Level.INFO, "Tip folder not found in layer", ex);
            return null;
        } else {
            //find the tip-folder
            DataFolder df = DataFolder.findFolder(fo);
            return df;
        }
    }

    /**
     * Private constructor does nothing.
     */
    private TipManager() {
    }
}
