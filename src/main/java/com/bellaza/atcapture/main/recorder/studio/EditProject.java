/*
 * The editor's project as Captions reads it: the caption lines in source time, the kept segments
 * in output order, the summary with its chapters and the caption style. Gson reads and writes it,
 * so every part has a no-argument constructor and plain fields. toOutput maps a source time into
 * the output timeline the same way Captions.cues does.
 */
package com.bellaza.atcapture.main.recorder.studio;

import java.util.ArrayList;
import java.util.List;

/**
 * An edit of a recording.
 */
public class EditProject {

    /** The caption lines, in source seconds. */
    List<Caption> captions = new ArrayList<>();

    /** The kept parts of the source, in output order. */
    List<Segment> segments = new ArrayList<>();

    /** The summary and its chapters; {@code null} when there is none. */
    Summary summary;

    /** How captions are shown. */
    CaptionStyle captionStyle = new CaptionStyle();

    /** One caption line: start and end in source seconds, and its text. */
    static class Caption {
        double s;
        double e;
        String text;
    }

    /** A kept part of the source, from {@code s} to {@code e} in source seconds, played at {@code speed}. */
    static class Segment {
        double s;
        double e;
        double speed = 1;

        /** @return How long the segment lasts in the output. */
        double outLength() {
            return (e - s) / speed;
        }
    }

    /** The summary text and its chapters. */
    static class Summary {
        String text = "";
        List<Chapter> chapters = new ArrayList<>();
    }

    /** A chapter: where it starts in source seconds, and its title. */
    static class Chapter {
        double s;
        String title = "";
    }

    /** The caption style. */
    static class CaptionStyle {
        /** The captions' language, or {@code null} when unknown. */
        String language;
        /** The font size as a fraction of the output height. */
        double size = 0.05;
        /** {@code "top"}, or anything else for the bottom. */
        String position = "bottom";
        /** Whether the text sits on an opaque box instead of an outline. */
        boolean box;
    }

    /**
     * @return The time {@code t} (source seconds) in the output, walking the segments in list order;
     * negative when {@code t} lies in no kept segment.
     */
    double toOutput(double t) {
        double outTime = 0;
        for (Segment kept : segments) {
            if (t >= kept.s && t < kept.e) {
                return outTime + (t - kept.s) / kept.speed;
            }
            outTime += kept.outLength();
        }
        return -1;
    }
}
