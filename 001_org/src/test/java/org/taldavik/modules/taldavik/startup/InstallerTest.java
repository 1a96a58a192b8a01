/*
 * Checks that the module's startup hook compares the running version with a version number fetched
 * over HTTP, and keeps a stored counter only while that number is newer. A loopback server returns
 * whatever the shared array holds, and a system property points the hook at that server. The test
 * then calls restored() repeatedly, changes the reply, finally stops the server, and asserts the
 * stored counter after each stage.
 */
package org.taldavik.modules.taldavik.startup;

import static org.junit.Assert.assertEquals;

import com.sun.net.httpserver.HttpServer;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.Collections;
import java.util.Set;
import java.util.prefs.Preferences;
import org.junit.Test;
import org.netbeans.junit.MockServices;
import org.openide.modules.Dependency;
import org.openide.modules.ModuleInfo;
import org.openide.modules.SpecificationVersion;
import org.openide.util.NbPreferences;

public class InstallerTest {

    /** This module as the module system knows it, at version 1.0. */
    public static final class RunningModule extends ModuleInfo {
        public String getCodeNameBase() { return "org.taldavik.modules.taldavik"; }
        public int getCodeNameRelease() { return -1; }
        public String getCodeName() { return getCodeNameBase(); }
        public SpecificationVersion getSpecificationVersion() { return new SpecificationVersion("1.0"); }
        public boolean isEnabled() { return true; }
        public Object getAttribute(String attr) { return null; }
        public Object getLocalizedAttribute(String attr) { return null; }
        public Set<Dependency> getDependencies() { return Collections.emptySet(); }
        /**
         * Owning Installer.class lets a lookup for the module that owns Installer find this 1.0
         * entry.
         */
        public boolean owns(Class<?> clazz) { return clazz == Installer.class; }
    }

    @Test
    public void versionCheckCountsDownOnlyWhenTheCenterNamesANewerVersion() throws Exception {
        // Puts RunningModule in the default lookup, replacing any mock services set earlier.
        MockServices.setServices(RunningModule.class);
        // A one-element array, so the handler lambda reads whatever reply the test has set by the
        // time a request arrives.
        final String[] latest = {"1.1\n"};
        // Port 0 lets the system pick a free port; the URL below reads it back from the server
        // address.
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/version.txt", ex -> {
            byte[] b = latest[0].getBytes();
            // The length is the byte count, so the client receives exactly this body.
            ex.sendResponseHeaders(200, b.length);
            ex.getResponseBody().write(b);
            ex.close();
        });
        server.start();
        System.setProperty("taldavik.versioncenter.url",
                "http://127.0.0.1:" + server.getAddress().getPort() + "/version.txt");
        Preferences prefs = NbPreferences.forModule(Installer.class);
        prefs.putBoolean("taldavik.install", true);
        try {
            // Two starts while the server names 1.1, which is newer than 1.0, must leave the
            // counter at 18.
            new Installer().restored();
            new Installer().restored();
            assertEquals(18, prefs.getInt("taldavik.newversion", -1));
            // The reply now names the running version, so a further start must not move the
            // counter.
            latest[0] = "1.0\n";
            new Installer().restored();
            assertEquals(18, prefs.getInt("taldavik.newversion", -1));
        } finally {
            server.stop(0);
        }
        // With the server stopped the fetch fails, and the counter must still not change.
        new Installer().restored();
        assertEquals(18, prefs.getInt("taldavik.newversion", -1));
    }
}
