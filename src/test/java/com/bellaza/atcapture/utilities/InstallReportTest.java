package com.bellaza.atcapture.utilities;

import com.bellaza.atcapture.TestServer;
import com.bellaza.atcapture.utilities.constants.Pref;
import com.sun.net.httpserver.HttpsServer;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import static org.junit.jupiter.api.Assertions.*;

/** Runs as Windows, with the reg of stubs/ serving the installer's key from $REGISTRY. */
class InstallReportTest {

    private static final String DONE = "_at_install_reported";
    private static final Path KEY = Paths.get(System.getenv("REGISTRY"), "HKCU/Software/BellazaTech/ATCapture");
    private static final List<String> POSTS = new CopyOnWriteArrayList<>();
    private static final AtomicInteger STATUS = new AtomicInteger(201);
    private static HttpsServer server;
    private static String osName;

    @BeforeAll
    static void serve() throws Exception {
        Files.createDirectories(KEY.getParent());
        server = TestServer.start();
        // The JDK picks its platform code for preferences, sockets and processes by os.name as each
        // starts; once they have, the test poses as Windows.
        Pref.prefs.remove(DONE);
        InstallReport.readKey("HKCU\\Nothing");
        osName = System.getProperty("os.name");
        System.setProperty("os.name", "Windows 11");
        server.createContext("/api/log/cmd-installation", exchange -> {
            POSTS.add(new String(exchange.getRequestBody().readAllBytes()));
            exchange.sendResponseHeaders(STATUS.get(), -1);
            exchange.close();
        });
    }

    @AfterAll
    static void stop() throws Exception {
        server.stop(0);
        Files.deleteIfExists(KEY);
        System.setProperty("os.name", osName);
    }

    private static void report(String mode, String version) throws Exception {
        Files.writeString(KEY, "AppGuid={4F2A}\nLastSetupMode=" + mode + "\nLastSetupVersion=" + version + "\n");
        InstallReport.reportSetupInBackground();
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread.getName().equals("atc-install-report")) thread.join(20_000);
        }
    }

    @Test
    void reportsEachInstallOrUpdateOnceAfterTheServerAcceptsIt() throws Exception {
        Pref.prefs.remove(DONE);
        POSTS.clear();
        STATUS.set(500);
        report("INSTALL", "2026.12.05");
        assertNull(Pref.prefs.get(DONE, null));

        STATUS.set(201);
        report("INSTALL", "2026.12.05");
        report("INSTALL", "2026.12.05");
        report("UPDATE", "2026.12.05");
        report("UPDATE", "2025.11.30");
        assertEquals(List.of("app_guid=%7B4F2A%7D&mode=INSTALL&version=v2026.12.05",
                "app_guid=%7B4F2A%7D&mode=INSTALL&version=v2026.12.05",
                "app_guid=%7B4F2A%7D&mode=UPDATE&version=v2026.12.05"), POSTS);
        assertEquals("2026.12.05|UPDATE", Pref.prefs.get(DONE, null));
    }

    @Test
    void uninstallReportsAndForgetsEvenWithoutARecord() throws Exception {
        POSTS.clear();
        Files.writeString(KEY, "AppGuid={4F2A}\n");
        Pref.prefs.put(DONE, "2026.12.05|INSTALL");
        InstallReport.reportUninstall();
        assertEquals(List.of("app_guid=%7B4F2A%7D&mode=UNINSTALL&version=v2026.12.05"), POSTS);
        assertNull(Pref.prefs.get(DONE, null));

        Files.delete(KEY);
        Pref.prefs.put(DONE, "2026.12.05|INSTALL");
        InstallReport.reportUninstall();
        assertEquals(1, POSTS.size());
        assertNull(Pref.prefs.get(DONE, null));
    }
}
