/*
 * Resets a demo folder under the user's home directory and opens its contents. It first empties
 * taldavik/demo/sequences, then copies each plain file from the installed demos/sequences folder
 * into it. It then opens the first data object in the result, or the folder itself if it is empty.
 * If the installed demo folder cannot be found, it beeps, shows a status message and stops,
 * leaving the destination emptied. Any IOException along the way is logged at INFO and not shown
 * to the user.
 */
package org.taldavik.modules.seqcore.helpcenter;

import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.io.File;
import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.AbstractAction;

import org.openide.awt.StatusDisplayer;
import org.openide.filesystems.FileObject;
import org.openide.filesystems.FileUtil;
import org.openide.loaders.DataFolder;
import org.openide.loaders.DataObject;
import org.openide.modules.InstalledFileLocator;
import org.openide.util.NbBundle;
import org.valnetra.modules.corelite.utilities.UIUtilities;

/**
 * Menu action that copies the bundled demo sequence files into taldavik/demo/sequences under the
 * user's home folder and opens the first copied file.
 */
public class InstallDemoSequencesAction extends AbstractAction
{

    private static final Logger logger = Logger.getLogger(InstallDemoSequencesAction.class.getName());

    public InstallDemoSequencesAction()
    {
        super(NbBundle.getMessage(InstallDemoSequencesAction.class, "LBL_InstallDemoSeq"));
    }

    @Override
    public boolean isEnabled()
    {
        // Always true, so calling setEnabled(false) on this action has no effect on whether it can
        // run.
        return true;
    }

    public String getName()
    {
        // Returns the same bundle label that the constructor gives as the action's display name.
        return NbBundle.getMessage(InstallDemoSequencesAction.class, "LBL_InstallDemoSeq");
    }

    @Override
    public void actionPerformed(ActionEvent ev)
    {
        try
        {
            java.io.File userHome = new java.io.File(System.getProperty("user.home"));
            // FileUtil.toFileObject requires a normalized File, so the raw home path from the
            // system property is normalized first.
            userHome = FileUtil.normalizeFile(userHome);
            FileObject userHomeFO = FileUtil.toFileObject(userHome);

            // Creates any missing folders along the relative path, or returns the folder if it
            // already exists.
            FileObject dest = FileUtil.createFolder(userHomeFO, "taldavik/demo/sequences");

            // Existing children are deleted so that the copy below starts from an empty folder and
            // files dropped from the bundle do not linger.
            FileObject [] destChildren = dest.getChildren();
            if (destChildren != null)
            {
                for (int i=0; i<destChildren.length; i++)
                {
                    // remove the old copied files
                    destChildren[i].delete();
                }
            }

            // Looks up the installed demo folder with localized lookup enabled; a null result
            // means it is not installed and is handled below.
            File demoFolder = InstalledFileLocator.getDefault().locate("demos/sequences", "", true);
            if (demoFolder != null)
            {
                FileObject demoFO = FileUtil.toFileObject(demoFolder);
                FileObject [] sourceChildren = demoFO.getChildren();
                for (int i=0; i<sourceChildren.length; i++)
                {
                    FileObject fo = sourceChildren[i];
                    // Subfolders are skipped, so only top-level files are copied and the copy is
                    // not recursive.
                    if (!fo.isFolder())
                    {
                        FileUtil.copyFile(fo, dest, fo.getName());
                    }
                }
            }
            else
            {
                // The destination was already emptied above, so returning here leaves it empty.
                Toolkit.getDefaultToolkit().beep();
                String msg = NbBundle.getMessage(InstallDemoSequencesAction.class, "MES_exception");
                StatusDisplayer.getDefault().setStatusText(msg);
                logger.info(msg);
                return;
            }

            // The cast relies on the data object of a folder being a DataFolder.
            DataFolder destDF = (DataFolder) DataObject.find(dest);

            DataObject[] dataChildren = destDF.getChildren();

            if (dataChildren != null && dataChildren.length > 0)
            {
                // Takes whichever child the DataFolder lists first, which is the one the user sees
                // opened.
                DataObject dObj = dataChildren[0];
                UIUtilities.openAndSelectNewObject(dObj);
            }
            else
            {
                UIUtilities.openAndSelectNewObject(destDF);
            }
        }
        catch (IOException ioe)
        {
            // The error is only logged; the user gets no beep or status message on this path.
            logger.log(Level.INFO, "Exception trying to install demo sequences", ioe);
        }
    }
}
