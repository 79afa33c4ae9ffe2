/*
 * Stores the captions of a video in a JSON sidecar and maps an EditProject's captions into the
 * output timeline. From that it produces transcripts, a summary description with chapters, and
 * SRT, WebVTT and ASS subtitles. cues is the shared step: every exporter calls it, so a change to
 * the overlap or speed mapping changes all formats at once. Chapter times go through
 * project.toOutput instead. load and save log I/O and parse errors instead of throwing, and load
 * always returns an object with a non-null list of lines.
 */
package com.bellaza.atcapture.main.recorder.studio;

import com.bellaza.atcapture.utilities.SweetAlert;
import com.google.gson.Gson;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * The caption bookkeeping: the sidecar file, the mapping into the output timeline, the description
 * with chapters and the export subtitle formats (SRT, WebVTT, ASS).
 */
public final class Captions {

    /**
     * Only static members are used.
     */
    private Captions() {
    }

    /**
     * A single Gson instance serves every read and write.
     */
    private static final Gson GSON = new Gson();

    /**
     * What gets written to the sidecar file — language, caption lines and the summary.
     */
    static final class Stored {
        /**
         * Gson keeps field initializers for a class with a no-argument constructor, so a file
         * without a language still reads as "auto".
         */
        String language = "auto";
        List<EditProject.Caption> lines = new ArrayList<>();
        /** The summary stored with the lines; {@code null} if there is none. */
        EditProject.Summary summary;
    }

    /** The sidecar file next to the video, named after it. */
    static File sidecar(File video) {
        // The video's full name, extension included, is kept: clip.mp4 gets
        // clip.mp4.atc-captions.json in the same folder.
        return new File(video.getParentFile(), video.getName() + ".atc-captions.json");
    }

    static Stored load(File video) {
        File file = sidecar(video);
        if (!file.isFile()) {
            return new Stored();
        }
        try {
            Stored stored = GSON.fromJson(Files.readString(file.toPath(), StandardCharsets.UTF_8), Stored.class);
            // fromJson yields null for empty content. That case, or a missing lines array, becomes
            // a fresh Stored, so callers never see null lines.
            return stored == null || stored.lines == null ? new Stored() : stored;
        } catch (Exception e) {
            // A file that cannot be read or parsed is logged and then treated as having no
            // captions.
            SweetAlert.log(e);
            return new Stored();
        }
    }

    static void save(File video, List<EditProject.Caption> lines, String language, EditProject.Summary summary) {
        File file = sidecar(video);
        try {
            if (lines == null || lines.isEmpty()) {
                // An empty list removes the file instead of writing an empty one, and its summary
                // is dropped with it.
                Files.deleteIfExists(file.toPath());
            } else {
                Stored stored = new Stored();
                // The language is stored as given and may be null.
                stored.language = language;
                stored.lines = lines;
                stored.summary = summary;
                Files.writeString(file.toPath(), GSON.toJson(stored), StandardCharsets.UTF_8);
            }
        } catch (Exception e) {
            SweetAlert.log(e);
        }
    }

    /** Deletes the sidecar file of the video. */
    public static void forget(File video) {
        // The result of delete is ignored, so a missing file is not an error.
        sidecar(video).delete();
    }

    /**
     * The chapters that fall inside the output: {@code [output time, index into the summary's chapters]},
     * sorted by time, with the first moved to 0. Fewer than two chapters yield an empty list.
     */
    static List<double[]> chapterTimes(EditProject project) {
        List<double[]> out = new ArrayList<>();
        if (project.summary == null) {
            return out;
        }
        for (int i = 0; i < project.summary.chapters.size(); i++) {
            double at = project.toOutput(project.summary.chapters.get(i).s);
            // Chapters whose start maps to a negative output time are skipped as being outside the
            // output.
            if (at >= 0) {
                out.add(new double[] {at, i});
            }
        }
        // Sorted by output time, because the summary's order is not assumed to match the output
        // order.
        out.sort((a, b) -> Double.compare(a[0], b[0]));
        if (!out.isEmpty()) {
            out.get(0)[0] = 0; // the first chapter always starts at 0
        }
        // Example: chapters mapped to 3 s and 25 s become [0, 0] and [25, 1]. A single surviving
        // chapter would give just one entry at 0, so nothing is returned.
        return out.size() < 2 ? new ArrayList<>() : out; // a single chapter adds nothing
    }

    /**
     * The transcript for upload: {@code {"language":"de","lines":[{"t":12.3,"text":"…"},…]}} — cues mapped into the
     * output timeline. {@code null} when there is nothing to send.
     */
    static String uploadTranscript(EditProject project) {
        List<Cue> all = cues(project);
        if (all.isEmpty()) {
            return null;
        }
        // A missing style or language falls back to "auto".
        String language = project.captionStyle != null && project.captionStyle.language != null
                ? project.captionStyle.language
                : "auto";
        List<Map<String, Object>> lines = new ArrayList<>();
        for (Cue cue : all) {
            Map<String, Object> line = new LinkedHashMap<>();
            // Rounds to hundredths: 12.345 × 100 = 1234.5, which rounds to 1235 and gives 12.35.
            line.put("t", Math.round(cue.start * 100.0) / 100.0);
            line.put("text", cue.text);
            lines.add(line);
        }
        Map<String, Object> body = new LinkedHashMap<>();
        body.put("language", language);
        body.put("lines", lines);
        return GSON.toJson(body);
    }

    /**
     * The plain transcript: the cue texts in output order, one per line. Empty when there are no cues.
     */
    static String transcript(EditProject project) {
        StringBuilder text = new StringBuilder();
        for (Cue cue : cues(project)) {
            // The separator goes only between entries, so there is never a trailing newline.
            if (text.length() > 0) {
                text.append('\n');
            }
            text.append(cue.text);
        }
        return text.toString();
    }

    /**
     * The summary text followed by a chapter list with timestamps; empty when there is no summary.
     */
    static String description(EditProject project) {
        if (project.summary == null) {
            return "";
        }
        StringBuilder out = new StringBuilder(project.summary.text.trim());
        List<double[]> chapters = chapterTimes(project);
        if (!chapters.isEmpty()) {
            if (out.length() > 0) {
                out.append("\n\n");
            }
            out.append("**Chapters**\n");
            for (double[] at : chapters) {
                // The second array slot carries the chapter index as a double and is cast back
                // here. Line breaks are flattened so each chapter stays on one list line.
                String title = project.summary.chapters.get((int) at[1]).title.replace('\n', ' ').trim();
                // Chapters with a blank title are left out of the list.
                if (!title.isEmpty()) {
                    out.append("- ").append(clock(at[0])).append(' ').append(title).append('\n');
                }
            }
        }
        return out.toString().trim();
    }

    /** {@code m:ss}, or {@code h:mm:ss} from one hour on. */
    static String clock(double seconds) {
        // The small nudge keeps a value such as 59.99999 from floating arithmetic at 60, which
        // prints "1:00". Otherwise floor truncates, so 59.9 prints "0:59" and 3725 prints
        // "1:02:05".
        int total = (int) Math.floor(seconds + 0.0001);
        if (total >= 3600) {
            return String.format(Locale.ROOT, "%d:%02d:%02d", total / 3600, total % 3600 / 60, total % 60);
        }
        return String.format(Locale.ROOT, "%d:%02d", total / 60, total % 60);
    }

    /** The export cues: start and end in the output timeline, text. */
    static final class Cue {
        final double start;
        final double end;
        final String text;

        Cue(double start, double end, String text) {
            this.start = start;
            this.end = end;
            this.text = text;
        }
    }

    /**
     * Every caption line mapped into the output timeline: only the parts that overlap a segment (by more than 0.05 s) are kept,
     * shifted and scaled by the segment's speed. A line spanning several segments yields one cue per overlap.
     */
    static List<Cue> cues(EditProject project) {
        List<Cue> out = new ArrayList<>();
        for (EditProject.Caption caption : project.captions) {
            if (caption.text == null || caption.text.isBlank()) {
                continue;
            }
            // The output start of the current segment, found by adding up the output lengths of
            // the segments before it in list order.
            double outTime = 0;
            for (EditProject.Segment kept : project.segments) {
                double s = Math.max(caption.s, kept.s);
                double e = Math.min(caption.e, kept.e);
                // Overlaps of 0.05 s or less are dropped. Example: caption 15–25 s and segment
                // 10–20 s at speed 2 give the overlap 15–20, so the cue runs from outTime + 2.5 to
                // outTime + 5.
                if (e - s > 0.05) {
                    out.add(new Cue(outTime + (s - kept.s) / kept.speed, outTime + (e - kept.s) / kept.speed, caption.text.trim()));
                }
                outTime += kept.outLength();
            }
        }
        // Cues are made caption by caption, so they are sorted by start to get the output order.
        out.sort((a, b) -> Double.compare(a.start, b.start));
        return out;
    }

    /**
     * The caption cues as SubRip.
     */
    static String srt(EditProject project) {
        StringBuilder out = new StringBuilder();
        // Numbering starts at 1 in the sorted order.
        int number = 1;
        for (Cue cue : cues(project)) {
            out.append(number++).append('\n')
                    .append(stamp(cue.start, ',')).append(" --> ").append(stamp(cue.end, ',')).append('\n')
                    .append(cue.text).append("\n\n");
        }
        return out.toString();
    }

    /** WebVTT — same cues, a dot before the milliseconds and a mandatory header. */
    static String vtt(EditProject project) {
        StringBuilder out = new StringBuilder("WEBVTT\n\n");
        for (Cue cue : cues(project)) {
            out.append(stamp(cue.start, '.')).append(" --> ").append(stamp(cue.end, '.')).append('\n')
                    .append(cue.text).append("\n\n");
        }
        return out.toString();
    }

    private static String stamp(double seconds, char millisSeparator) {
        // Negative times are clamped to 0. For example 3725.4567 s → 3725457 ms → "01:02:05,457".
        long ms = Math.max(0, Math.round(seconds * 1000));
        return String.format(Locale.ROOT, "%02d:%02d:%02d%c%03d", ms / 3_600_000, ms / 60_000 % 60, ms / 1000 % 60, millisSeparator, ms % 1000);
    }

    /**
     * The caption cues as Advanced SubStation Alpha for burn-in, with PlayRes set to the output size so that
     * font size, margins and outline are given in output pixels.
     */
    static String ass(EditProject project, int width, int height) {
        EditProject.CaptionStyle style = project.captionStyle;
        // The style size is a fraction of the output height: 0.05 × 1080 = 54 px, never below 12.
        int fontSize = Math.max(12, (int) Math.round(style.size * height));
        // Margins are 6 % of each dimension: 1080 rounds to 65 and 1920 to 115.
        int marginV = (int) Math.round(height * 0.06);
        int marginH = (int) Math.round(width * 0.06);
        // Numpad alignment: 2 = bottom center, 8 = top center.
        int alignment = "top".equals(style.position) ? 8 : 2;
        int borderStyle = style.box ? 3 : 1; // 3 = opaque box, 1 = outline
        // Integer division: at 54 px the box is 18 and the outline 4 (54 / 12 = 4.5 truncated).
        int outline = style.box ? Math.max(4, fontSize / 3) : Math.max(2, fontSize / 12);
        StringBuilder out = new StringBuilder();
        out.append("[Script Info]\nScriptType: v4.00+\nWrapStyle: 0\nScaledBorderAndShadow: yes\n")
                .append("PlayResX: ").append(width).append("\nPlayResY: ").append(height).append("\n\n");
        out.append("[V4+ Styles]\n").append("Format: Name, Fontname, Fontsize, PrimaryColour, SecondaryColour, "
                        + "OutlineColour, BackColour, Bold, Italic, Underline, StrikeOut, ScaleX, ScaleY, "
                        + "Spacing, Angle, BorderStyle, Outline, Shadow, Alignment, MarginL, MarginR, "
                        + "MarginV, Encoding\n")
                // &HAABBGGRR colours: white text, black outline; in box mode a semi-transparent black box.
                .append("Style: Default,Poppins,").append(fontSize).append(",&H00FFFFFF,&H00FFFFFF,")
                .append(style.box ? "&H64000000" : "&H00000000").append(",&H64000000,")
                .append("-1,0,0,0,100,100,0,0,").append(borderStyle).append(',').append(outline)
                .append(",0,").append(alignment).append(',').append(marginH).append(',')
                .append(marginH).append(',').append(marginV).append(",1\n\n");
        out.append("[Events]\n")
                .append("Format: Layer, Start, End, Style, Name, MarginL, MarginR, MarginV, Effect, Text\n");
        for (Cue cue : cues(project)) {
            out.append("Dialogue: 0,").append(assTime(cue.start)).append(',').append(assTime(cue.end))
                    .append(",Default,,0,0,0,,").append(assText(cue.text)).append('\n');
        }
        return out.toString();
    }

    /** Centisecond timestamp {@code h:mm:ss.cc}, as ASS expects it. */
    private static String assTime(double seconds) {
        // Rounded to centiseconds: 3725.456 s → 372546 → "1:02:05.46".
        long cs = Math.max(0, Math.round(seconds * 100));
        return String.format(Locale.ROOT, "%d:%02d:%02d.%02d",
                cs / 360_000, cs / 6_000 % 60, cs / 100 % 60, cs % 100);
    }

    /** Escapes backslashes, replaces braces so they are not read as override tags, and turns line breaks into {@code \N}. */
    private static String assText(String text) {
        // Backslashes are doubled first, so the \N added for line breaks is not doubled
        // afterwards. Removing \r makes a CRLF end up as a single \N.
        return text.replace("\\", "\\\\").replace("{", "(").replace("}", ")")
                .replace("\r", "").replace("\n", "\\N");
    }

}
