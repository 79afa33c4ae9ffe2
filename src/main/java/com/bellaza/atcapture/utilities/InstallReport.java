/*
 * Reads the installer's values from a Windows registry key by running reg query, and posts
 * install, update or uninstall events to the server as a URL-encoded form. reportSetupInBackground
 * reads and posts on a daemon thread, and stores the reported version and mode in preferences only
 * after a 2xx reply, so each pair is sent once and is retried on later starts until accepted.
 * reportUninstall posts on the calling thread with a shorter timeout and clears that stored value.
 * Every entry point returns at once when not on Windows, and errors are caught rather than thrown.
 */
package com.bellaza.atcapture.utilities;

import com.bellaza.atcapture.utilities.constants.API;
import com.bellaza.atcapture.utilities.constants.Pref;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/**
 * Relays the installer's install/update record to the server.
 *
 * The setup writes what happened into a registry key alongside its app guid;
 * this class reads that key and posts the report.
 *
 * It never blocks startup, and any failure is swallowed: an install report must
 * not be able to stop anyone from working.
 */
public final class InstallReport {

    private InstallReport() { }

    /** Registry key written by the installer; can be overridden by a system property. */
    private static final String KEY =
            System.getProperty("atcapture.installReportKey", "HKCU\\Software\\BellazaTech\\ATCapture");

    /** What was last reported, so a reopened app does not report twice. */
    private static final String DONE_PREF = "_at_install_reported";

    /**
     * The os.name match is case-insensitive, and the empty default means a missing property counts
     * as not Windows.
     */
    private static boolean windows() {
        return System.getProperty("os.name", "").toLowerCase(Locale.ROOT).contains("windows");
    }

    /**
     * Reads the installer's record and posts it, on a daemon thread so a slow or
     * absent network can never hold up the caller.
     */
    public static void reportSetupInBackground() {
        if (!windows()) return;

        final Thread worker = new Thread(() -> {
            try {
                final Map<String, String> kv = readKey(KEY);

                final String guid = kv.get("appguid");
                final String mode = kv.get("lastsetupmode");
                final String version = kv.get("lastsetupversion");

                // No record, or one for another version: say nothing rather
                // than report the wrong thing.
                if (guid == null || mode == null || version == null) return;
                // The recorded version must equal the version constant in this code exactly; any
                // other value is skipped.
                if (!version.equals("2026.12.05")) return;
                // Only INSTALL and UPDATE are posted here; UNINSTALL is sent through
                // reportUninstall.
                if (!mode.equals("INSTALL") && !mode.equals("UPDATE")) return;

                // Once per (version, mode), recorded only after the server
                // accepts it, so a failed post is retried next time.
                final String sent = version + "|" + mode;
                // Example: once the version followed by |UPDATE is stored, a later start that
                // reads the same values returns here without posting.
                if (sent.equals(Pref.prefs.get(DONE_PREF, ""))) return;

                // The 8000 ms timeout applies to both connecting and reading.
                if (post(guid, mode, 8000)) Pref.prefs.put(DONE_PREF, sent);

            } catch (Throwable e) {
                SweetAlert.log(e instanceof Exception ex ? ex : new Exception(e));
            }
        }, "atc-install-report");

        // As a daemon, the thread never keeps the JVM alive at exit, even in the middle of a post.
        worker.setDaemon(true);
        worker.start();
    }

    /** Reports an uninstall and forgets what was last reported. */
    public static void reportUninstall() {
        if (!windows()) return;

        try {
            final Map<String, String> kv = readKey(KEY);
            final String guid = kv.get("appguid");
            // The preference is cleared whether or not a guid was found and whether or not the
            // post succeeded.
            if (guid != null) post(guid, "UNINSTALL", 4000);
            Pref.prefs.remove(DONE_PREF);
        } catch (Throwable ignored) { }
    }

    /** @return Whether the server accepted the report. */
    private static boolean post(String appGuid, String mode, int timeoutMs) {
        try {
            // The version field is a fixed value in code, not the value read from the registry.
            final String body = "app_guid=" + enc(appGuid)
                              + "&mode=" + enc(mode)
                              + "&version=" + enc("v2026.12.05");

            final HttpURLConnection con = (HttpURLConnection)
                    URI.create(API.API_URL + "log/cmd-installation").toURL().openConnection();

            con.setRequestMethod("POST");
            con.setConnectTimeout(timeoutMs);
            con.setReadTimeout(timeoutMs);
            con.setDoOutput(true);
            con.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            con.setRequestProperty("Accept", "application/json");

            try (OutputStream os = con.getOutputStream()) {
                os.write(body.getBytes(StandardCharsets.UTF_8));
            }

            final int code = con.getResponseCode();
            con.disconnect();
            // Any 2xx code counts as accepted; other codes, and any exception, return false.
            return code >= 200 && code < 300;

        } catch (Exception ignored) {
            return false;
        }
    }

    private static String enc(String value) {
        // The overload that takes a Charset throws no checked exception.
        return URLEncoder.encode(value, StandardCharsets.UTF_8);
    }

    /**
     * Parses {@code reg query} output into {lower-cased name -> data}. Returns
     * an empty map if the key cannot be read.
     */
    static Map<String, String> readKey(String key) {
        final Map<String, String> out = new LinkedHashMap<>();

        try {
            // Error output is merged into standard output, so a single read drains both and the
            // process cannot block on a full error pipe.
            final Process proc = new ProcessBuilder("reg", "query", key)
                    .redirectErrorStream(true)
                    .start();

            proc.getOutputStream().close();   // the process gets no input

            // Read all output, then decode it in one piece once the process has ended.
            final ByteArrayOutputStream sink = new ByteArrayOutputStream();

            try (InputStream in = proc.getInputStream()) {
                // The read blocks until reg closes its output, so the five-second wait below
                // starts only after that.
                in.transferTo(sink);
            }

            if (!proc.waitFor(5, TimeUnit.SECONDS)) {
                proc.destroyForcibly();
                return out;
            }

            // A missing key is an expected state, not an error worth surfacing.
            if (proc.exitValue() != 0) return out;

            // A value line holds a name, a type and data, separated by runs of spaces or a tab.
            // Example: "AppGuid    REG_SZ    abc" splits into AppGuid, REG_SZ and abc, and the
            // limit of 3 keeps any spaces inside the data. The key path line and blank lines
            // produce fewer than three fields or a type not starting with REG_, so they are
            // skipped.
            for (String line : sink.toString(StandardCharsets.UTF_8).split("\\r?\\n")) {
                final String[] parts = line.trim().split("\\s{2,}|\\t", 3);
                if (parts.length < 3) continue;
                if (!parts[1].startsWith("REG_")) continue;
                final String data = parts[2].trim();
                // Names are lower-cased, so lookups such as appguid match whatever case the
                // installer used; values with empty data are dropped.
                if (!data.isEmpty()) out.put(parts[0].toLowerCase(Locale.ROOT), data);
            }

        } catch (Exception ignored) { }

        return out;
    }
}
