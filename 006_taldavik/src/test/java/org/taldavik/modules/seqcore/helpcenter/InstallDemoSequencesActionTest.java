/*
 * Runs the Help action found through its layer registration, with user.home pointing at a
 * temporary folder that already holds old.fasta, and then checks the demos folder. Cluster is
 * registered as the InstalledFileLocator and maps the module's files onto src/main/release under
 * the working directory. The expected demo.gb is read from that same place.
 */
package org.taldavik.modules.seqcore.helpcenter;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.awt.EventQueue;
import java.awt.event.ActionEvent;
import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import javax.swing.Action;

import org.junit.Test;
import org.netbeans.junit.MockServices;
import org.openide.filesystems.FileUtil;
import org.openide.modules.InstalledFileLocator;

/**
 * Help &gt; Install Demo Sequences: the demo files of the installed module are copied into
 * ~/taldavik/demo/sequences, replacing what an earlier run left there.
 */
public class InstallDemoSequencesActionTest {

    /** The module's cluster as the platform finds it: the nbm build installs src/main/release there. */
    public static final class Cluster extends InstalledFileLocator {
        @Override
        public File locate(String relativePath, String codeNameBase, boolean localized) {
            // Resolves the path against the working directory and returns the absolute file, or
            // null when nothing exists there.
            File f = new File("src/main/release", relativePath);
            return f.exists() ? f.getAbsoluteFile() : null;
        }
    }

    @Test
    public void demoFilesReplaceTheOldOnesInTheHomeFolder() throws Exception {
        MockServices.setServices(Cluster.class);
        File home = Files.createTempDirectory("home").toFile();
        File demos = new File(home, "taldavik/demo/sequences");
        demos.mkdirs();
        new File(demos, "old.fasta").createNewFile();
        String realHome = System.getProperty("user.home");
        System.setProperty("user.home", home.getPath());
        try {
            final Action install = FileUtil.getConfigObject(
                    "Actions/Help/org-taldavik-modules-seqcore-helpcenter-InstallDemoSequencesAction.instance", Action.class);
            EventQueue.invokeAndWait(() -> install.actionPerformed(new ActionEvent(this, ActionEvent.ACTION_PERFORMED, "")));
        } finally {
            System.setProperty("user.home", realHome);
        }
        String[] names = demos.list();
        // File.list returns names in no fixed order, so they are sorted before the comparison. The
        // expected array also requires old.fasta to be gone.
        Arrays.sort(names);
        assertArrayEquals(new String[]{"demo.fasta", "demo.gb"}, names);
        assertEquals(Files.readString(new File("src/main/release/demos/sequences/demo.gb").toPath()),
                Files.readString(new File(demos, "demo.gb").toPath()));
    }
}
