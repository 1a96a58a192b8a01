package org.taldavik.modules.seqcore.actions.imports;

import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.InputStreamReader;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.mellavio.modules.bistro.services.BioServiceRegistry;
import org.mellavio.modules.bistro.services.BistroServiceRegistryTask;
import org.netbeans.junit.MockServices;
import org.openide.filesystems.FileObject;
import org.openide.filesystems.FileUtil;
import org.openide.loaders.DataFolder;
import org.openide.nodes.Node;
import org.openide.util.Lookup;
import org.openide.util.actions.SystemAction;
import org.openide.util.lookup.Lookups;
import org.taldavik.ibe.seqcore.sequences.SeqNodes;
import org.taldavik.ibe.seqcore.sequences.UserDialogs;

/**
 * The folder imports as a folder's Import menu runs them: the id typed into the service's dialog,
 * the record fetched from the stand-in server (../stubs/StandInServer.java, started on a free
 * port) and saved into the folder as &lt;id&gt;.&lt;extension&gt;. GenBank and GenPept share one path.
 */
public class ImportActionsTest {

    private static Process server;

    @BeforeClass
    public static void startStandInAndFillRegistry() throws Exception {
        // The launcher runs the single source file directly. Port 0 lets the server pick a free
        // port. The relative paths require the working directory to be the module.
        server = new ProcessBuilder(System.getProperty("java.home") + "/bin/java",
                "../stubs/StandInServer.java", "0", "../stubs/data").redirectError(ProcessBuilder.Redirect.INHERIT).start();
        // This blocks until the server prints its first line, which carries its base URL.
        String line = new BufferedReader(new InputStreamReader(server.getInputStream())).readLine();
        String base = line.substring(line.indexOf("http://"));
        System.setProperty("mellavio.eutils.url", base + "/entrez/eutils");
        System.setProperty("mellavio.uniprot.url", base + "/uniprot");
        // This makes the default lookup also include instances registered in the layer's Services
        // folder.
        System.setProperty("org.openide.util.Lookup.paths", "Services");
        MockServices.setServices(UserDialogs.class);
        for (Runnable warmUp : Lookups.forPath("WarmUp").lookupAll(Runnable.class)) {
            // Only the registry task is run; other warm-up tasks are skipped.
            if (warmUp instanceof BistroServiceRegistryTask) {
                warmUp.run();
            }
        }
        // the registry task fills the registry in the background, as at startup
        BioServiceRegistry registry = Lookup.getDefault().lookup(BioServiceRegistry.class);
        // This waits up to 100 × 50 ms = 5 s for the UniProt service, then goes on either way.
        for (int i = 0; i < 100 && registry.findServicebyID("bistro:rest:uniprot:proteinfetch") == null; i++) {
            Thread.sleep(50);
        }
    }

    @AfterClass
    public static void stopStandIn() {
        server.destroy();
        // The answer is reset so that later tests in the same JVM get cancelled dialogs.
        UserDialogs.user = null;
    }

    /** Types the id, runs the action on a new folder and gives the file it saved there. */
    private static String importInto(Class<? extends SystemAction> action, String id,
            String file) throws Exception {
        FileObject folder = FileUtil.createMemoryFileSystem().getRoot();
        Node node = DataFolder.findFolder(folder).getNodeDelegate();
        UserDialogs.types(id);
        // This fails if the action was disabled for the folder.
        assertTrue(SeqNodes.perform(action, node));
        // a memory file gets its text when the saver closes it
        for (int i = 0; i < 200 && (folder.getFileObject(file) == null || folder.getFileObject(file).getSize() == 0); i++) {
            // This polls up to 200 × 50 ms = 10 s until the file exists and is non-empty.
            Thread.sleep(50);
        }
        return folder.getFileObject(file).asText();
    }

    @Test
    public void genBankRecordIsSavedIntoTheFolder() throws Exception {
        String text = importInto(ImportGenBankFolderAction.class, "TV000002", "TV000002.gb");
        assertTrue(text, text.startsWith("LOCUS       TV000002 "));
        assertTrue(text, text.trim().endsWith("//"));
    }

    @Test
    public void uniProtRecordIsSavedIntoTheFolder() throws Exception {
        String text = importInto(ImportUniProtFolderAction.class, "P0TVK2", "P0TVK2.pro");
        assertTrue(text, text.contains("\nAC   P0TVK2;"));
        assertTrue(text, text.trim().endsWith("//"));
    }
}
