/*
 * Keeps recent exceptions in a bounded in-memory queue and an append-only log file, describes the
 * machine and session as text, and packs all of this with recent log files into a zip the user can
 * export. install routes uncaught exceptions into record, which formats, truncates and stores each
 * one in both places. export later reads the same queue under the same lock, adds the summary text
 * and the newest log files, and passes all log text through redact. Every member is static, so one
 * queue and one log file are shared by every thread in the process.
 */
package com.bellaza.atcapture.utilities;

import com.bellaza.atcapture.dao.MeDao;
import com.bellaza.atcapture.main.ATCapture;
import com.bellaza.atcapture.main.SignInManager;
import com.bellaza.atcapture.main.manager.uploads.UploadQueue;
import com.bellaza.atcapture.utilities.constants.API;
import com.bellaza.atcapture.utilities.constants.Pref;

import java.awt.DisplayMode;
import java.awt.GraphicsDevice;
import java.awt.GraphicsEnvironment;
import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Deque;
import java.util.List;
import java.util.Objects;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Keeps a trail of recent failures so they can be examined later, even when
 * the machine is offline.
 *
 * It does three cheap things:
 *
 *   1. A rolling in-memory log of recent exceptions.
 *   2. A file copy of those exceptions, so a log exists even if the app exits.
 *   3. A support bundle the user can export; it contains exactly what is
 *      described below and nothing else.
 */
public final class Diagnostics {

    /**
     * The constructor is private, so the class is used only through its static methods.
     */
    private Diagnostics() { }

    /** Recent exceptions kept in memory; the oldest is dropped past this. */
    private static final int KEEP = 200;

    /**
     * The newest recorded exceptions, bounded by {@link #KEEP} so the recorder
     * cannot grow the heap without limit.
     */
    private static final Deque<String> recent = new ArrayDeque<>();

    /**
     * Records an exception (time, exception and full stack trace) in memory and
     * in the error log file.
     */
    public static void record(Throwable ex) {
        // A null exception is ignored and not recorded.
        if (ex == null) return;

        final StringWriter sw = new StringWriter();
        ex.printStackTrace(new PrintWriter(sw));

        // Each entry is the local timestamp, two spaces, and then the full printStackTrace text,
        // including any causes.
        final String entry = LocalDateTime.now().format(DateTimeFormatter.ISO_LOCAL_DATE_TIME)
                + "  " + sw;

        // A single stack can be tens of kilobytes; entries are truncated.
        final String bounded = entry.length() > 8000
                ? entry.substring(0, 8000) + "\n  …"
                : entry;

        // Locking on the deque itself lets export copy it while other threads record. The trim
        // loop keeps at most KEEP entries and drops the oldest first, so the 201st record evicts
        // the first.
        synchronized (recent) {
            recent.addLast(bounded);
            while (recent.size() > KEEP) recent.removeFirst();
        }

        // The file write happens outside the deque lock; toFile takes its own class-level lock, so
        // two entries never interleave within the file.
        toFile(bounded);
    }

    /**
     * Point the JVM's unhandled-exception hook at {@link #record}.
     */
    public static void install() {
        // Replaces any previous default handler. The exception is wrapped so the thread name is
        // kept in the message, and anything thrown while recording is dropped so the handler
        // itself cannot fail.
        Thread.setDefaultUncaughtExceptionHandler((thread, ex) -> {
            try {
                record(new RuntimeException("Uncaught on " + thread.getName(), ex));
            } catch (Throwable ignored) { }
        });
    }

    /** {@code %LOCALAPPDATA%\ATCapture\logs\errors.log}, or a temp-folder fallback. */
    public static Path errorLog() {
        // A null or blank LOCALAPPDATA falls back to the temp directory, so a path is returned
        // even when that variable is not set.
        final String local = System.getenv("LOCALAPPDATA");

        final Path dir = (local != null && !local.isBlank())
                ? Paths.get(local, "ATCapture", "logs")
                : Paths.get(System.getProperty("java.io.tmpdir"), "ATCapture");

        return dir.resolve("errors.log");
    }

    /**
     * static synchronized locks on the class object, so rotation and appending never run in two
     * threads at once.
     */
    private static synchronized void toFile(String entry) {
        try {
            final Path log = errorLog();
            Files.createDirectories(log.getParent());

            // One generation of history. Diagnostics must never be the thing that
            // fills a disk.
            if (Files.isRegularFile(log) && Files.size(log) > 1_000_000) {
                // Once the file passes 1,000,000 bytes, it replaces the previous old file before
                // the new entry is written, so at most two log files exist; because entries are
                // truncated to 8000 characters, the live file ends close to that size.
                Files.move(log, log.resolveSibling("errors.old.log"),
                        StandardCopyOption.REPLACE_EXISTING);
            }

            // CREATE with APPEND starts a fresh file after a rotation and otherwise adds to the
            // end; each entry gets a fixed version prefix and the platform line separator.
            Files.writeString(log,
                    "V2026.12.05  " + entry + System.lineSeparator(),
                    StandardCharsets.UTF_8, StandardOpenOption.CREATE, StandardOpenOption.APPEND);

        } catch (Throwable ignored) {
            // Failures writing the log are ignored.
        }
    }

    /**
     * @return A plain-text description of the machine, the install, the session
     * and any administrator policy.
     */
    public static String summary() {
        // Each line is a key with a colon, padded to 18 characters, then one space and the value,
        // so the text reads as an aligned two-column table.
        final StringBuilder s = new StringBuilder();

        line(s, "ATCapture", "V2026.12.05");
        line(s, "Created", LocalDateTime.now().format(DateTimeFormatter.ISO_LOCAL_DATE_TIME));

        line(s, "Windows", System.getProperty("os.name")
            + " " + System.getProperty("os.version") + " (" + System.getProperty("os.arch") + ")");

        line(s, "Java", System.getProperty("java.vendor") + " " + System.getProperty("java.version"));

        // Resolution and scaling of each screen; unavailable when headless.
        try {
            final GraphicsDevice[] screens =
                    GraphicsEnvironment.getLocalGraphicsEnvironment().getScreenDevices();

            for (int i = 0; i < screens.length; i++) {
                final DisplayMode mode = screens[i].getDisplayMode();
                // getScaleX of the default transform is the display scaling; for example, 1.5
                // prints as 150%.
                final double scale = screens[i].getDefaultConfiguration()
                        .getDefaultTransform().getScaleX();

                line(s, "Screen " + (i + 1),
                    mode.getWidth() + "x" + mode.getHeight() + " @" + Math.round(scale * 100) + "%");
            }

        } catch (Exception ex) {
            // Any failure, such as running headless, replaces all the screen lines with this
            // single note.
            line(s, "Screens", "unknown (headless)");
        }

        // Example: a maxMemory of 4294967296 bytes is divided by 1048576 and shown as 4096 MB.
        line(s, "Memory", (Runtime.getRuntime().maxMemory() / 1_048_576) + " MB max, "
                + ((Runtime.getRuntime().totalMemory() - Runtime.getRuntime().freeMemory()) / 1_048_576) + " MB used");

        // Where this install points and how it connects.
        s.append('\n');
        line(s, "API", API.BASE_URL);
        line(s, "Dashboard", AppConfig.dashboardUrl());
        line(s, "System proxies", System.getProperty("java.net.useSystemProxies", "false"));
        if (System.getProperty("https.proxyHost") != null) {
            line(s, "Proxy", System.getProperty("https.proxyHost") + ":" + System.getProperty("https.proxyPort"));
        }

        // Who is signed in, and on what. No token.
        s.append('\n');
        // Only the email and client id are taken from the sign-in data, so no token is written
        // into the summary.
        final MeDao me = SignInManager.getSignInData();
        line(s, "Signed in", me == null ? "no" : me.getEmail());
        if (me != null) line(s, "Workspace", String.valueOf(me.getClientId()));
        line(s, "Plan", Objects.requireNonNullElse(ATCapture.planName(), "unknown"));
        // A missing preference is shown as the given default text instead of causing a failure.
        line(s, "Plan limits", Pref.prefs.get("plan_limits_json", "(not loaded)"));
        line(s, "Uploads waiting", String.valueOf(UploadQueue.pendingCount()));
        line(s, "Theme", Pref.prefs.get(Pref.THEME_PREF, "?"));

        // What an administrator forced.
        s.append('\n');
        if (Policy.isManaged()) {
            line(s, "Policy source", Policy.source());
            // Each policy entry is indented by two spaces so it sits under the source line.
            Policy.all().forEach((k, v) -> line(s, "  " + k, v));
        } else {
            line(s, "Policy", "not managed");
        }

        return s.toString();
    }

    private static void line(StringBuilder s, String key, String value) {
        // Example: the key Java becomes "Java:" padded to 18 columns, followed by one space, the
        // value and the platform line separator.
        s.append(String.format("%-18s %s%n", key + ":", value));
    }

    /**
     * Writes the bundle. Nothing here is uploaded; the user decides whether it is
     * sent, and to whom.
     *
     * @return The file.
     */
    public static File export(File destination) throws Exception {
        // Try-with-resources closes the zip, which writes its central directory; an exception
        // part-way through leaves a partial file at destination.
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(destination), StandardCharsets.UTF_8)) {

            put(zip, "summary.txt", summary());

            // The recorded exceptions, with credentials blanked like the logs.
            final StringBuilder err = new StringBuilder();
            // The deque is copied under its lock, so a concurrent record cannot change it during
            // iteration.
            synchronized (recent) { recent.forEach(e -> err.append(e).append('\n')); }
            put(zip, "recent-errors.txt",
                err.length() == 0 ? "No errors recorded since ATCapture started.\n" : redact(err.toString()));

            // Log files from the user's LOGS folder, up to three levels deep.
            final List<Path> logs = new ArrayList<>();
            // The folder comes from the user.docs property, or from Documents under the user's
            // home when that property is not set.
            final Path logDir = Paths.get(System.getProperty("user.docs",
                System.getProperty("user.home") + File.separator + "Documents"), "ATCapture", "LOGS");
            if (Files.isDirectory(logDir)) {
                // The walk goes at most three levels below the folder and keeps only regular files
                // ending in .log; the try block closes the walk stream.
                try (var walk = Files.walk(logDir, 3)) {
                    walk.filter(Files::isRegularFile).filter(p -> p.toString().endsWith(".log"))
                        .forEach(logs::add);
                }
            }

            // The installer's log in the temp folder, if present.
            final Path setup = Paths.get(System.getProperty("java.io.tmpdir"), "atcapture-install.log");
            if (Files.isRegularFile(setup)) logs.add(setup);

            // The error log written by toFile is included as well, so the same entries can appear
            // both here and in recent-errors.txt.
            if (Files.isRegularFile(errorLog())) logs.add(errorLog());

            // Newest few, by modification time, with each file and the total
            // size capped so the bundle stays small.
            logs.sort(Comparator.comparingLong((Path p) -> p.toFile().lastModified()).reversed());

            // Example: eight 3 MB logs are each cut to their last 2 MB; the first four use the
            // whole 8 MB budget, and the fifth pushes it below zero and ends the loop. At most
            // eight files and 8 MB are packed.
            long budget = 8L * 1024 * 1024;
            for (Path log : logs.subList(0, Math.min(logs.size(), 8))) {
                byte[] data = Files.readAllBytes(log);
                if (data.length > 2 * 1024 * 1024) {
                    // Keeping the tail keeps the newest lines of a long log.
                    data = Arrays.copyOfRange(data, data.length - 2 * 1024 * 1024, data.length);
                }
                if ((budget -= data.length) < 0) break;

                zip.putNextEntry(new ZipEntry("logs/" + log.getFileName()));
                // The bytes are decoded as UTF-8 before redaction; if the cut falls inside a
                // multi-byte character, the text begins with a replacement character.
                zip.write(redact(new String(data, StandardCharsets.UTF_8)).getBytes(StandardCharsets.UTF_8));
                zip.closeEntry();
            }
        }

        return destination;
    }

    /**
     * Blanks the shapes a credential takes when it lands in a log: a bearer
     * token following "Bearer", and a value of at least three characters under
     * a key whose name means secret.
     */
    static String redact(String text) {
        // Case-insensitive. Example: "Bearer" followed by a token of eight or more characters
        // becomes "Bearer [hidden]", and "password": "abc123" becomes "password": "[hidden]"; the
        // closing quote stays because the match stops at the first quote, whitespace, comma or
        // brace.
        return text
                .replaceAll("(?i)(bearer\\s+)[A-Za-z0-9|._-]{8,}", "$1[hidden]")
                .replaceAll("(?i)(\"?(token|password|access_password|code_verifier)\"?\\s*[:=]\\s*\"?)[^\"\\s,}]{3,}",
                    "$1[hidden]");
    }

    /**
     * Writes one complete entry, so no other entry may be open when this is called.
     */
    private static void put(ZipOutputStream zip, String name, String content) throws Exception {
        zip.putNextEntry(new ZipEntry(name));
        zip.write(content.getBytes(StandardCharsets.UTF_8));
        zip.closeEntry();
    }
}
