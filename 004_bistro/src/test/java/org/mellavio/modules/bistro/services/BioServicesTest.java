/*
 * Runs the bio services end to end. A class-level setup starts a local HTTP server process, points
 * the eutils and UniProt URLs at it through system properties, installs mock dialog and status
 * services, captures activity log records and runs every WarmUp task. Each test then looks the
 * service up in the registry and runs it with an id answered by the mock dialog. It checks what
 * the task hands on, how the task ends, or the service tree shown in the UI. The static answer and
 * log list are shared by all tests and are set or read around each run.
 */
package org.mellavio.modules.bistro.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import javax.swing.event.ChangeListener;

import org.biojavax.bio.seq.RichSequence;
import org.biojavax.bio.seq.RichSequenceIterator;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.mellavio.modules.bistro.activity.AbstractActivity;
import org.mellavio.modules.bistro.task.ActivityEvent;
import org.mellavio.modules.bistro.task.ActivityTask;
import org.mellavio.modules.bistro.task.ActivityTaskListener;
import org.mellavio.modules.bistro.task.Counter;
import org.netbeans.junit.MockServices;
import org.openide.DialogDescriptor;
import org.openide.DialogDisplayer;
import org.openide.NotifyDescriptor;
import org.openide.awt.StatusDisplayer;
import org.openide.nodes.Node;
import org.openide.util.Lookup;
import org.openide.util.lookup.Lookups;

/**
 * Runs the services as the program does: the registry from the layer's Services folder, filled by
 * the WarmUp task from BioServices, the id typed into the dialog, the records from the stand-in
 * server (../stubs/StandInServer.java, started on a free port).
 */
public class BioServicesTest {

    /**
     * Kept so the class teardown can destroy the server process.
     */
    private static Process server;
    /**
     * A copy-on-write list, so records logged on task threads can be appended while a test reads
     * the latest one.
     */
    private static final List<LogRecord> LOG = new CopyOnWriteArrayList<LogRecord>();
    /**
     * The static reference keeps this logger, and the handler added to it, from being
     * garbage-collected, because the log manager holds loggers weakly.
     */
    private static final Logger ACTIVITY_LOG = Logger.getLogger(AbstractActivity.class.getName());

    @BeforeClass
    public static void startStandInAndFillRegistry() throws Exception {
        server = new ProcessBuilder(System.getProperty("java.home") + "/bin/java",
                "../stubs/StandInServer.java", "0", "../stubs/data").redirectError(ProcessBuilder.Redirect.INHERIT).start();
        // Blocks until the server prints its first line, which must contain its base URL;
        // everything from there on is the base, and a line without it makes substring throw.
        String line = new BufferedReader(new InputStreamReader(server.getInputStream())).readLine();
        String base = line.substring(line.indexOf("http://"));
        System.setProperty("mellavio.eutils.url", base + "/entrez/eutils");
        System.setProperty("mellavio.uniprot.url", base + "/uniprot");
        System.setProperty("org.openide.util.Lookup.paths", "Services");
        // After this, DialogDisplayer.getDefault and StatusDisplayer.getDefault return the TypedId
        // and Status classes below.
        MockServices.setServices(TypedId.class, Status.class);
        // Every record logged through the activity logger is kept, so a test can inspect the
        // exception of the last one.
        ACTIVITY_LOG.addHandler(new Handler() {
            public void publish(LogRecord r) { LOG.add(r); }
            public void flush() { }
            public void close() { }
        });
        // The WarmUp tasks run one after another on the test thread before any test starts.
        for (Runnable warmUp : Lookups.forPath("WarmUp").lookupAll(Runnable.class)) {
            warmUp.run();
        }
    }

    @AfterClass
    public static void stopStandIn() {
        server.destroy();
    }

    @Test
    public void nucleotideGenBankServiceHandsOnTheRecord() throws Exception {
        // The result key differs by service: the NCBI service hands on outputText, the UniProt one
        // responseBody.
        Map<String, String> out = run("bistro:online:ncbi:nucleotidegenbank", "TV000002", "outputText");
        assertEquals("TV000002", out.get("id"));
        assertEquals("TV000002", parse(RichSequence.IOTools.readGenbankDNA(reader(out.get("outputText")), null)));
    }

    @Test
    public void uniProtFetchServiceHandsOnTheRecord() throws Exception {
        Map<String, String> out = run("bistro:rest:uniprot:proteinfetch", "P0TVK2", "responseBody");
        assertEquals("P0TVK2", out.get("id"));
        assertEquals("P0TVK2", parse(RichSequence.IOTools.readUniProt(reader(out.get("responseBody")), null)));
    }

    @Test
    public void unknownIdCancelsTheTaskWithTheReportedError() throws Exception {
        Map<String, String> out = run("bistro:online:ncbi:nucleotidegenbank", "TV999999", "outputText");
        assertEquals("cancelled", out.get("end"));
        assertFalse(out.containsKey("outputText"));
        // The last activity log record carries the failure, and the cause of its exception is the
        // transmitter error, whose message starts with the HTTP status.
        assertTrue(LOG.get(LOG.size() - 1).getThrown().getCause().getMessage().startsWith("HTTP error 404"));

        out = run("bistro:rest:uniprot:proteinfetch", "P0TVK9", "responseBody");
        assertEquals("cancelled", out.get("end"));
        assertFalse(out.containsKey("responseBody"));
        // The UniProt service reports the failure on the status line instead, which is read back
        // from the Status mock.
        assertEquals("Could not process requet: HTTP Exception with error code 404",
                StatusDisplayer.getDefault().getStatusText());
    }

    @Test
    public void cancelledDialogCancelsTheTask() throws Exception {
        // A null answer makes TypedId cancel the dialog, so no id is ever handed on.
        Map<String, String> out = run("bistro:online:ncbi:proteingenpept", null, "outputText");
        assertEquals("cancelled", out.get("end"));
        assertFalse(out.containsKey("id"));
    }

    @Test
    public void servicesWindowShowsTheServiceTree() throws Exception {
        waitForService("bistro:rest:uniprot:proteinfetch");
        Node root = Lookups.forPath("UI/Runtime").lookup(Node.class);
        assertEquals("Bio Services", root.getDisplayName());
        // getNodes(true) computes the full child list before returning, so indexes 0 and 1 are
        // checked against complete children.
        Node[] ncbi = root.getChildren().findChild("NCBI").getChildren().getNodes(true);
        assertEquals("bistro:online:ncbi:nucleotidegenbank", ncbi[0].getName());
        assertEquals("NCBI Protein GenPept", ncbi[1].getDisplayName());
        assertEquals("REST", root.getChildren().findChild("REST").getDisplayName());
    }

    /**
     * Starts the service the way the import actions do and collects what its task hands on, until
     * both "id" and the result arrived or the task ended ("end").
     */
    private static Map<String, String> run(String serviceId, String typed, final String result)
            throws InterruptedException {
        // This must be set before the service starts, because the dialog reads the static field
        // when the task asks for the id.
        TypedId.answer = typed;
        final BioService service = waitForService(serviceId);
        // A concurrent map, because listener callbacks may run on other threads while the test
        // thread reads it after the latch.
        final Map<String, String> out = new ConcurrentHashMap<String, String>();
        // A single count, released by whichever comes first: both id and the result arriving, or
        // the task finishing; any later countDown does nothing.
        final CountDownLatch done = new CountDownLatch(1);
        Counter.pour(new Runnable() {
            public void run() {
                service.execute().addTaskListener(new ActivityTaskListener() {
                    public void activityUpdate(ActivityEvent event) {
                        // Each event stores its data as text under the event id, and a later event
                        // with the same id overwrites the earlier one.
                        out.put(event.getId(), (String) event.getData().getData());
                        if (out.containsKey("id") && out.containsKey(result)) {
                            done.countDown();
                        }
                    }

                    public void taskFinished(ActivityTask task) {
                        // A cancelled task still records end, and this also releases the latch
                        // when no result ever came.
                        out.put("end", task.isCancelled() ? "cancelled" : "finished");
                        done.countDown();
                    }
                });
            }
        });
        // The test fails if nothing released the latch within 20 seconds.
        assertTrue(done.await(20, TimeUnit.SECONDS));
        return out;
    }

    private static BioService waitForService(String id) throws InterruptedException {
        // Polls up to 100 times at 50 ms, about five seconds, and the final lookup returns null if
        // the service never appeared.
        for (int i = 0; i < 100 && registry().findServicebyID(id) == null; i++) {
            Thread.sleep(50);
        }
        System.gc(); // the registry must outlive the default Lookup's weak hold on layer instances
        return registry().findServicebyID(id);
    }

    private static BioServiceRegistry registry() {
        return Lookup.getDefault().lookup(BioServiceRegistry.class);
    }

    private static BufferedReader reader(String text) {
        return new BufferedReader(new StringReader(text));
    }

    /**
     * Only the first record is read; its accession is compared with the typed id.
     */
    private static String parse(RichSequenceIterator it) throws Exception {
        return it.nextRichSequence().getAccession();
    }

    /** Types the answer into the id dialog; a null answer cancels it. */
    public static final class TypedId extends DialogDisplayer {

        static volatile String answer;

        @Override
        public Object notify(NotifyDescriptor descriptor) {
            // A null answer returns CANCEL_OPTION; otherwise the answer is written into the input
            // line and confirmed with OK_OPTION.
            if (answer == null) {
                return NotifyDescriptor.CANCEL_OPTION;
            }
            ((NotifyDescriptor.InputLine) descriptor).setInputText(answer);
            return NotifyDescriptor.OK_OPTION;
        }

        @Override
        public java.awt.Dialog createDialog(DialogDescriptor descriptor) {
            // Any createDialog call throws, so a test fails if a service tries to build a full
            // dialog.
            throw new UnsupportedOperationException();
        }
    }

    public static final class Status extends StatusDisplayer {

        /**
         * Volatile, because the text may be set on a task thread while the test thread reads it.
         */
        private volatile String text = "";

        @Override
        public String getStatusText() {
            return text;
        }

        @Override
        public void setStatusText(String text) {
            this.text = text;
        }

        /**
         * Listeners are not kept, so text changes notify no one.
         */
        @Override
        public void addChangeListener(ChangeListener l) {
        }

        @Override
        public void removeChangeListener(ChangeListener l) {
        }
    }
}
