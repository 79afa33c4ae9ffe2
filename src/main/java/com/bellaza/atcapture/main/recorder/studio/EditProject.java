/*
 * The editor's project as Captions reads it; Gson reads and writes it, so every part has plain fields.
 */
package com.bellaza.atcapture.main.recorder.studio;

import java.util.ArrayList;
import java.util.List;

/**
 * An edit of a recording.
 */
public class EditProject {

    List<Caption> captions = new ArrayList<>();

    /** The kept parts of the source, in output order. */
    List<Segment> segments = new ArrayList<>();

    Summary summary;

    CaptionStyle captionStyle = new CaptionStyle();

    /** A caption line; times are in source seconds. */
    static class Caption {
        double s;
        double e;
        String text;
    }

    /** A kept part of the source, played at {@code speed}. */
    static class Segment {
        double s;
        double e;
        double speed = 1;

        double outLength() {
            return (e - s) / speed;
        }
    }

    static class Summary {
        String text = "";
        List<Chapter> chapters = new ArrayList<>();
    }

    /** A chapter and where it starts. */
    static class Chapter {
        double s;
        String title = "";
    }

    /** The font size is a fraction of the output height. */
    static class CaptionStyle {
        String language;
        double size = 0.05;
        /** {@code "top"}, or anything else for the bottom. */
        String position = "bottom";
        boolean box;
    }

    /** @return The time {@code t} (source seconds) in the output; negative when it lies in no kept segment. */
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
