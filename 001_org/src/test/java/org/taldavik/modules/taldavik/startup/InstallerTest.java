package org.taldavik.modules.taldavik.startup;

import static org.junit.Assert.assertEquals;

import com.sun.net.httpserver.HttpServer;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.prefs.Preferences;
import org.junit.Test;
import org.openide.util.NbPreferences;

public class InstallerTest {

    @Test
    public void versionCheckCountsDownOnlyWhenTheCenterAnswers() throws Exception {
        // Port 0 lets the system pick a free port. The real port is read back for the URL.
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/version.txt", ex -> {
            byte[] b = "1.0\n".getBytes();
            ex.sendResponseHeaders(200, b.length);
            ex.getResponseBody().write(b);
            ex.close();
        });
        server.start();
        // Points the installer's version check at the local server.
        System.setProperty("taldavik.versioncenter.url",
                "http://127.0.0.1:" + server.getAddress().getPort() + "/version.txt");
        Preferences prefs = NbPreferences.forModule(Installer.class);
        prefs.putBoolean("taldavik.install", true);
        try {
            // Two runs while the center answers, then the counter is read.
            new Installer().restored();
            new Installer().restored();
            assertEquals(18, prefs.getInt("taldavik.newversion", -1));
        } finally {
            // Stopped in finally, so a failed assert does not leave the server running.
            server.stop(0);
        }
        // With the server gone, a further run must leave the counter unchanged.
        new Installer().restored();
        assertEquals(18, prefs.getInt("taldavik.newversion", -1));
    }
}
