package org.taldavik.modules.taldavik.startup;

import java.awt.Toolkit;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.prefs.BackingStoreException;
import java.util.prefs.InvalidPreferencesFormatException;
import java.util.prefs.Preferences;

import javax.swing.SwingUtilities;

import org.taldavik.modules.taldavik.Core;
import org.netbeans.api.editor.mimelookup.MimeLookup;
import org.netbeans.api.editor.mimelookup.MimePath;
import org.openide.DialogDisplayer;
import org.openide.NotifyDescriptor;
import org.openide.awt.StatusDisplayer;
import org.openide.filesystems.FileLock;
import org.openide.filesystems.FileObject;
import org.openide.filesystems.FileUtil;
import org.openide.loaders.DataObject;
import org.openide.modules.InstalledFileLocator;
import org.openide.modules.ModuleInstall;
import org.openide.modules.Modules;
import org.openide.modules.SpecificationVersion;
import org.openide.util.Exceptions;
import org.openide.util.Lookup;
import org.openide.util.NbBundle;
import org.openide.util.NbPreferences;
import org.valnetra.modules.corelite.utilities.UIUtilities;

public class Installer extends ModuleInstall {

    private static final Logger logger =
            Logger.getLogger(Installer.class.getName());

    /** After this many times we remind user of new version */
    private final int MaxNewVersionRequest = 20;

    @Override
    public void restored() {
        Preferences prefs = NbPreferences.forModule(Installer.class);
        // Defaults to false, so the setup block below runs only on the first start, or after this
        // module's preferences are reset.
        boolean install = prefs.getBoolean("taldavik.install", false);
        // remember that the first-run setup has been done
        prefs.putBoolean("taldavik.install", true);
        // Overrides IDE defaults once: hides the text line limit, adjusts print settings and
        // copies help pages into the home tree.
        if(!install) { // un-do NB settings
            String mimeType = "text/plain";
            MimePath mp = MimePath.parse(mimeType);
            Lookup lookup = MimeLookup.getLookup(mp);
            Preferences pt = lookup.lookup(Preferences.class);
            pt.putBoolean("text-limit-line-visible", false);

            // turn on/off print settings
           Preferences root = NbPreferences.root();
           Preferences pprefs = root.node("/org/netbeans/modules/print");

           pprefs.putBoolean("print.border", false);
           pprefs.putBoolean("print.header", false);
           pprefs.putBoolean("print.footer", false);
           pprefs.putDouble("print.text.line.spacing", 0.7);
           pprefs.putDouble("print.zoom", 0.75);
           pprefs.putBoolean("print.text.as.editor", true);

           // create the taldavik folder in the $HOME directory tree
           String home = System.getProperty("user.home");
           File homeFile = new File(home);
           File normalizedFile = FileUtil.normalizeFile(homeFile);
           FileObject homeFolder = FileUtil.toFileObject(normalizedFile);
           FileObject templateFolder = null;
            DataObject folderObject = null;
           try {
                // createFolder reuses an existing "taldavik" folder, so a rerun does not fail
                // here.
                templateFolder = FileUtil.createFolder(homeFolder, "taldavik");
                // show the folder to the user
                folderObject = DataObject.find(templateFolder);
                UIUtilities.addObject(folderObject);
            } catch(IOException e) {
                logger.log(Level.INFO, "Exception trying to install taldavik folder", e);
            }

           // put help files into $HOME directory tree
           try {
               // Help is recopied in full on every first-run pass; existing children are deleted
               // first so stale pages do not remain.
               FileObject helpFolder = FileUtil.createFolder(homeFolder, "taldavik/help");

                // clean out the existing folder, if exists
                FileObject[] children = helpFolder.getChildren();
                if (children != null) {
                    for (int i = 0; i < children.length; i++) {
                        children[i].delete();
                    }
                }

                // Missing help is not fatal: the user hears a beep and sees a status message, and
                // startup continues.
                File helpDir = InstalledFileLocator.getDefault().locate("help", "", true);
                if (helpDir == null) {
                    Toolkit.getDefaultToolkit().beep();
                    String msg = NbBundle.getMessage(Installer.class, "MES_helpexception");
                    StatusDisplayer.getDefault().setStatusText(msg);
                    logger.info(msg);
                } else {
                    FileObject fo = FileUtil.toFileObject(helpDir);
                    FileObject[] pages = fo.getChildren();
                    for(int i = 0; i < pages.length; i++) {
                        FileObject page = pages[i];
                        // Entries named "_notes" are skipped at both levels.
                        if("_notes".equals(page.getName()))
                            continue;
                        if(!page.isFolder()) {
                            FileUtil.copyFile(page, helpFolder, page.getName());
                        } else { // keep os dir structure
                            FileObject helpSubFolder = FileUtil.createFolder(helpFolder, page.getName());
                            FileObject[] resources = page.getChildren();
                            for(int j = 0; j < resources.length; j++) {
                                FileObject page2 = resources[j];
                                if("_notes".equals(page2.getName()))
                                    continue;
                                FileUtil.copyFile(page2, helpSubFolder, page2.getName());
                            }
                        }
                    }
                }
            } catch(IOException e) {
                logger.log(Level.INFO, "Exception trying to install help", e);
            }
        }

        // The first line at this URL names the latest version; only one newer than this module's
        // counts as a new version.
        String newverurl = System.getProperty("taldavik.versioncenter.url",
                NbBundle.getMessage(Core.class, "URL_gbversioncenter"));
        boolean newVersion = false;
        try {
            URL url = new URL(newverurl);
            URLConnection conn = url.openConnection();
            BufferedReader br = new BufferedReader(new InputStreamReader(conn.getInputStream()));
            String latest = br.readLine();
            br.close();
            // Any malformed URL, I/O failure or line that is no version number leaves newVersion
            // false and is silently ignored, so startup works offline.
            newVersion = latest != null && new SpecificationVersion(latest.trim()).compareTo(
                    Modules.getDefault().ownerOf(Installer.class).getSpecificationVersion()) > 0;
        } catch(MalformedURLException e) {
        } catch(IOException e) {
        } catch(NumberFormatException e) {
        }

        if(newVersion) {
            // Countdown stored in preferences: the first start that finds a newer version reads 20
            // and stores 19, so the message appears on the 21st such start, after which the
            // counter is reset to 20.
            int n = prefs.getInt("taldavik.newversion", MaxNewVersionRequest);
            if(n > 0) {
                --n;
                prefs.putInt("taldavik.newversion", n);
                return;
            }

            prefs.putInt("taldavik.newversion", MaxNewVersionRequest);

            // The dialog is posted to the event thread so restored() does not block module
            // startup.
            SwingUtilities.invokeLater(new Runnable() {
                @Override
                public final void run() {
                    try {
                        DialogDisplayer.getDefault().
                                notify(new NotifyDescriptor.Message(NbBundle.
                                getMessage(Core.class, "MSG_newversion"),
                                NotifyDescriptor.INFORMATION_MESSAGE));
                    } catch (Exception e) {
                        // ignored
                    }
                }
            });
        }
    }

    /**
     * Clears regPrefs, then imports the file into the node paths named inside it; the stream is
     * always closed, and a malformed file is logged rather than thrown.
     */
    public void loadPreferences(Preferences regPrefs, FileInputStream file) throws java.io.IOException,
    BackingStoreException {

        try {
            regPrefs.clear();
            Preferences.importPreferences(file);
        }
        catch (InvalidPreferencesFormatException e) {
            logger.log(Level.SEVERE, "", e);
        }finally {
            file.close();
        }
    }

    /**
     * Exports regPrefs and its subtree to taldavik/prefs/preferences.xml under the user's home;
     * I/O errors are printed, not thrown.
     */
    public void writePreferencestoXML(Preferences regPrefs) throws BackingStoreException {
        try {
            // Output to a new stream for writing
            String home = System.getProperty("user.home");
            File homeFile = new File(home);
            File normalizedFile = FileUtil.normalizeFile(homeFile);
            FileObject homeFolder = FileUtil.toFileObject(normalizedFile);
            FileObject prefFolder = FileUtil.createFolder(homeFolder, "taldavik/prefs");
            // An existing preferences.xml is reused and overwritten; otherwise it is created.
            FileObject prefFile = prefFolder.getFileObject("preferences", "xml");
            if (prefFile == null)
                prefFile = prefFolder.createData("preferences","xml");
            FileLock lock = prefFile.lock();
          try {
            OutputStream stream = prefFile.getOutputStream(lock);
            try {
              regPrefs.exportSubtree(stream);
            }
            finally {
              stream.close();
            }
          }
          finally {
            // always release the lock, also after an exception
            lock.releaseLock();
          }
        } catch (IOException e) {
            Exceptions.printStackTrace(e);
        }
    }

}
