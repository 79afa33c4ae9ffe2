/*
 * Tests InstallReport against a registry kept as files under $REGISTRY and a local server whose
 * installations.log gets one line per accepted report. A setup is reported from LastSetupMode and
 * LastSetupVersion under the app's HKCU key, and "version|mode" is stored under
 * _at_install_reported only after the server accepts it, so the test expects repeats and the older
 * 2025.11.30 update to send nothing. Uninstall reports when the key exists and clears the stored
 * pair either way.
 */
package com.bellaza.atcapture.utilities;

import com.bellaza.atcapture.TestServer;
import com.bellaza.atcapture.utilities.constants.Pref;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;

import static org.junit.jupiter.api.Assertions.*;

/** Runs as Windows, with the stand-ins' reg and installations.log. */
class InstallReportTest {

    /**
     * Holds the last reported pair as "version|mode", for example "2026.12.05|UPDATE".
     */
    private static final String DONE = "_at_install_reported";
    /**
     * An unset REGISTRY makes Paths.get throw here, so the class fails to load.
     */
    private static final Path KEY = Paths.get(System.getenv("REGISTRY"), "HKCU/Software/BellazaTech/ATCapture");
    private static final Path LOG = TestServer.FOLDER.resolve("installations.log");

    @BeforeAll
    static void serve() throws Exception {
        Files.createDirectories(KEY.getParent());
        TestServer.start();
        // The JDK picks its platform code for preferences, sockets and processes by os.name as each
        // starts; once they have, the test poses as Windows.
        Pref.prefs.remove(DONE);
        InstallReport.readKey("HKCU\\Nothing");
        System.setProperty("os.name", "Windows 11");
    }

    /** @return The reports logged since the last call, without their time. */
    private static List<String> reports() throws Exception {
        // No file yet means nothing has been reported.
        List<String> lines = Files.isRegularFile(LOG) ? Files.readAllLines(LOG) : List.of();
        // Deleting the log makes the next call return only newer reports.
        Files.deleteIfExists(LOG);
        // Drops the timestamp before the first space, leaving "app_guid=... mode=... version=...".
        return lines.stream().map(line -> line.substring(line.indexOf(' ') + 1)).toList();
    }

    private static void report(String mode, String version) throws Exception {
        // The key is stored as name=value lines, one per registry value.
        Files.writeString(KEY, "AppGuid={4F2A}\nLastSetupMode=" + mode + "\nLastSetupVersion=" + version + "\n");
        InstallReport.reportSetupInBackground();
        // Waits up to 20 seconds for the reporting thread so that the log and the preference have
        // settled before the asserts.
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread.getName().equals("atc-install-report")) thread.join(20_000);
        }
    }

    @Test
    void reportsEachInstallOrUpdateOnceAfterTheServerAcceptsIt() throws Exception {
        reports();
        Files.createDirectories(LOG); // the stand-in cannot log the report and answers 500
        report("INSTALL", "2026.12.05");
        // A rejected report stores nothing, so the next run sends it again.
        assertNull(Pref.prefs.get(DONE, null));
        // Removes the blocking folder so the server can log the next report.
        Files.delete(LOG);

        report("INSTALL", "2026.12.05");
        report("INSTALL", "2026.12.05");
        report("UPDATE", "2026.12.05");
        report("UPDATE", "2025.11.30");
        // Five runs give two lines, and the version is sent with a "v" in front.
        assertEquals(List.of("app_guid={4F2A} mode=INSTALL version=v2026.12.05",
                "app_guid={4F2A} mode=UPDATE version=v2026.12.05"), reports());
        assertEquals("2026.12.05|UPDATE", Pref.prefs.get(DONE, null));
    }

    @Test
    void uninstallReportsAndForgetsEvenWithoutARecord() throws Exception {
        reports();
        Files.writeString(KEY, "AppGuid={4F2A}\n");
        Pref.prefs.put(DONE, "2026.12.05|INSTALL");
        // The log is read right after this call without a wait, so the uninstall report is sent
        // before the call returns.
        InstallReport.reportUninstall();
        assertEquals(List.of("app_guid={4F2A} mode=UNINSTALL version=v2026.12.05"), reports());
        assertNull(Pref.prefs.get(DONE, null));

        // With no key there is no app guid and nothing is sent, but the stored pair is still
        // cleared.
        Files.delete(KEY);
        Pref.prefs.put(DONE, "2026.12.05|INSTALL");
        InstallReport.reportUninstall();
        assertEquals(List.of(), reports());
        assertNull(Pref.prefs.get(DONE, null));
    }
}
