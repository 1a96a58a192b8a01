/*
 * Drives the restriction enzyme chooser window headless through its node actions and checks the
 * selected enzymes after each step, both in the selection pane's model and in the manager. Every
 * step runs on the event thread through onEventThread. DiskMapper lets files under the temporary
 * user.home resolve to file objects, and restoreHome puts the real home back after the test.
 * Starting from the window's initial selection, the test ends up with the 4-cutters only, then
 * adds EcoRI, removes AluI and MboI, and finally adds the enzymes that cut a feature's sequence.
 */
package org.taldavik.modules.seqcore.re;

import static org.junit.Assert.assertEquals;

import java.awt.EventQueue;
import java.io.File;
import java.net.URL;
import java.nio.file.Files;
import java.util.Set;
import java.util.TreeSet;

import org.biojava.bio.seq.DNATools;
import org.biojava.bio.seq.Sequence;
import org.junit.After;
import org.junit.Test;
import org.netbeans.junit.MockServices;
import org.openide.filesystems.FileObject;
import org.openide.filesystems.LocalFileSystem;
import org.openide.filesystems.URLMapper;
import org.openide.nodes.Node;
import org.openide.util.Utilities;
import org.openide.util.actions.SystemAction;
import org.taldavik.modules.seqcore.sequences.features.actions.SelectRestrictionEnzymesAction;

/**
 * The chooser window built headless: the available tree on the left, the selected enzymes on the
 * right, and the node actions that move enzymes between them.
 */
public class REChooserTopComponentTest {

    /** Gives disk files to FileUtil.toFileObject (favourite lists), as masterfs does in the application. */
    public static final class DiskMapper extends URLMapper {
        private final LocalFileSystem disk = new LocalFileSystem();

        public DiskMapper() throws Exception {
            // The file system is rooted at /, so a local path without its leading slash serves as
            // a resource name within it.
            disk.setRootDirectory(new File("/"));
        }

        /**
         * Only the URL-to-file-object direction is served by this mapper.
         */
        public URL getURL(FileObject fo, int type) {
            return null;
        }

        public FileObject[] getFileObjects(URL url) {
            // Returns null for URLs of any other protocol and for files that do not exist.
            if (!"file".equals(url.getProtocol())) {
                return null;
            }
            FileObject fo = disk.findResource(Utilities.toFile(url).getPath().substring(1));
            return fo == null ? null : new FileObject[]{fo};
        }
    }

    /**
     * Runs r on the event thread and returns only after r and any task it queued with invokeLater
     * have run, because the queue runs tasks in the order they were posted.
     */
    private static void onEventThread(Runnable r) throws Exception {
        EventQueue.invokeAndWait(r);
        // the chooser defers its own work to the event thread
        EventQueue.invokeAndWait(new Runnable() {
            public void run() {
            }
        });
    }

    private static Node child(Node parent, String name) {
        // getNodes(true) waits for children that are computed lazily. A missing name fails the
        // test with that name as the message.
        for (Node n : parent.getChildren().getNodes(true)) {
            if (name.equals(n.getDisplayName())) {
                return n;
            }
        }
        throw new AssertionError(name);
    }

    private static Set<String> selected(REChooserTopComponent tc) {
        Set<String> names = new TreeSet<String>();
        // Collects names from the leaf containers of the selection pane's model into a TreeSet, so
        // toString lists them sorted.
        for (REContainer c : tc.selectionPane.getModel().getAllLeafContainers()) {
            names.add(c.getName());
        }
        return names;
    }

    /** Runs the feature node action on one sequence. */
    public static final class SelectProbe extends SelectRestrictionEnzymesAction {
        /**
         * Calls performSeqAction from inside the subclass so that the test can run the feature
         * action on a plain sequence.
         */
        void select(Sequence s) {
            performSeqAction(null, new Sequence[]{s}, true);
        }
    }

    private static void select(TreePanel pane, Node... nodes) {
        try {
            // A veto is turned into an AssertionError so this helper can be called inside
            // Runnable.run, which cannot throw checked exceptions.
            pane.getExplorerManager().setSelectedNodes(nodes);
        } catch (java.beans.PropertyVetoException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Read when the test instance is built, which is before the test swaps user.home.
     */
    private final String userHome = System.getProperty("user.home");

    @After
    public void restoreHome() {
        System.setProperty("user.home", userHome);
    }

    @Test
    public void chooserActionsEditTheSelectedEnzymes() throws Exception {
        MockServices.setServices(DiskMapper.class);
        // favourite lists are read from ~/taldavik/re
        File home = Files.createTempDirectory("rechooser").toFile();
        System.setProperty("user.home", home.getPath());
        RETestSupport.filters(false, false, false, true, false, false);
        final REChooserTopComponent tc = REChooserTopComponent.getDefault();
        onEventThread(new Runnable() {
            public void run() {
                tc.componentOpened();
            }
        });
        final Node root = tc.treePane.getExplorerManager().getRootContext();
        // the window opens with the prototype six- and seven-cutters selected
        assertEquals(27, selected(tc).size());

        onEventThread(new Runnable() {
            public void run() {
                select(tc.treePane, child(root, "4-cutters"));
                // The action is called with no nodes, yet the result holds exactly the six
                // 4-cutters selected in the tree pane. None of the 27 starting enzymes remain
                // selected.
                SystemAction.get(AddAllREAction.class).performAction(new Node[0]);
            }
        });
        assertEquals("[AluI, AvaII, HaeIII, HpaII, MboI, Sau3AI]", selected(tc).toString());

        onEventThread(new Runnable() {
            public void run() {
                select(tc.treePane, child(root, "EcoRI"));
                SystemAction.get(AddREAction.class).performAction(tc.treePane.getExplorerManager().getSelectedNodes());
            }
        });
        assertEquals("[AluI, AvaII, EcoRI, HaeIII, HpaII, MboI, Sau3AI]", selected(tc).toString());

        onEventThread(new Runnable() {
            public void run() {
                Node right = tc.selectionPane.getExplorerManager().getRootContext();
                select(tc.selectionPane, child(right, "AluI"), child(right, "MboI"));
                // Removing AluI and MboI leaves five enzymes, and the manager's selection, read
                // next, has to agree with the pane.
                SystemAction.get(RemoveREAction.class).performAction(new Node[0]);
            }
        });
        assertEquals("[AvaII, EcoRI, HaeIII, HpaII, Sau3AI]", selected(tc).toString());
        assertEquals("[AvaII, EcoRI, HaeIII, HpaII, Sau3AI]", RETestSupport.selectedNames().toString());

        // Select RE of a feature node adds the enzymes cutting its sequence
        final Sequence feature = DNATools.createDNASequence("ttaagcttaa", "site");
        onEventThread(new Runnable() {
            public void run() {
                // ttaagcttaa holds AAGCTT for HindIII and, within it, AGCT for AluI, so both are
                // added. MboI, whose site GATC is absent, stays out.
                SystemAction.get(SelectProbe.class).select(feature);
            }
        });
        assertEquals("[AluI, AvaII, EcoRI, HaeIII, HindIII, HpaII, Sau3AI]", selected(tc).toString());
    }
}
