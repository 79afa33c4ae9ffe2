/*
 * Tests Captions: the sidecar file kept beside a video, and subtitles, transcripts and
 * descriptions whose times are mapped from source time onto the output timeline of the project's
 * kept segments. Each test builds its project from JSON with project(), which adds extra fields.
 */
package com.bellaza.atcapture.main.recorder.studio;

import com.google.gson.Gson;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import static org.junit.jupiter.api.Assertions.*;

class CaptionsTest {

    /** Keeps 0–10 s at normal speed and 20–30 s at double speed: 15 s of output. */
    private static EditProject project(String more) {
        // The captions are given out of time order; the outputs expect them sorted by output time.
        return new Gson().fromJson("{\"segments\":[{\"s\":0,\"e\":10,\"speed\":1},{\"s\":20,\"e\":30,\"speed\":2}],"
                + "\"captions\":[{\"s\":26,\"e\":27,\"text\":\"Fast {x}\\nline\"},{\"s\":1,\"e\":3,\"text\":\"Hello\"},"
                + "{\"s\":12,\"e\":18,\"text\":\"cut away\"},{\"s\":8,\"e\":24,\"text\":\" spans \"}]" + more + "}", EditProject.class);
    }

    @Test
    void sidecarSavesLoadsAndForgets(@TempDir File dir) throws Exception {
        File video = new File(dir, "clip.mp4");
        EditProject project = project(",\"summary\":{\"text\":\"About it\"}");
        // Saving and then loading must return the language and the summary.
        Captions.save(video, project.captions, "de", project.summary);
        Captions.Stored stored = Captions.load(video);
        assertEquals("de", stored.language);
        assertEquals("About it", stored.summary.text);

        // After forget, and after unreadable JSON, load yields empty lines rather than throwing.
        Captions.forget(video);
        assertTrue(Captions.load(video).lines.isEmpty());
        Files.writeString(Captions.sidecar(video).toPath(), "{\"lines\": [oops");
        assertTrue(Captions.load(video).lines.isEmpty());
        // Saving no captions and no summary leaves no sidecar file.
        Captions.save(video, List.of(), "de", null);
        assertFalse(Captions.sidecar(video).exists());
    }

    @Test
    void exportsSubtitlesInTheOutputTimeline() {
        EditProject project = project("");
        // 26–27 s lies in the 20–30 s part at speed 2, so it becomes 10 + 6/2 = 13 s to 10 + 7/2 =
        // 13.5 s. 12–18 s lies in no kept part and is dropped. " spans " (8–24 s) is trimmed and
        // split into 8–10 s and 10–12 s.
        assertEquals("1\n00:00:01,000 --> 00:00:03,000\nHello\n\n"
                + "2\n00:00:08,000 --> 00:00:10,000\nspans\n\n"
                + "3\n00:00:10,000 --> 00:00:12,000\nspans\n\n"
                + "4\n00:00:13,000 --> 00:00:13,500\nFast {x}\nline\n\n", Captions.srt(project));
        assertTrue(Captions.vtt(project).startsWith("WEBVTT\n\n00:00:01.000 --> 00:00:03.000\nHello\n\n"));

        // Font size 54 is 0.05 × 1080. In ASS, braces turn into parentheses and a newline into \N.
        String ass = Captions.ass(project, 1920, 1080);
        assertTrue(ass.contains("Style: Default,Poppins,54,&H00FFFFFF,&H00FFFFFF,&H00000000,&H64000000,"
                + "-1,0,0,0,100,100,0,0,1,4,0,2,115,115,65,1\n"));
        assertTrue(ass.endsWith("Dialogue: 0,0:00:13.00,0:00:13.50,Default,,0,0,0,,Fast (x)\\Nline\n"));
    }

    @Test
    void transcriptsPlainAndForUpload() {
        EditProject project = project(",\"captionStyle\":{\"language\":\"en\"}");
        assertEquals("Hello\nspans\nspans\nFast {x}\nline", Captions.transcript(project));
        // Each line's t is its start in output seconds; a project without captions gives null.
        assertEquals("{\"language\":\"en\",\"lines\":[{\"t\":1.0,\"text\":\"Hello\"},{\"t\":8.0,\"text\":\"spans\"},"
                + "{\"t\":10.0,\"text\":\"spans\"},{\"t\":13.0,\"text\":\"Fast {x}\\nline\"}]}", Captions.uploadTranscript(project));
        assertNull(Captions.uploadTranscript(new EditProject()));
    }

    @Test
    void descriptionListsTheChaptersThatStayInTheOutput() {
        EditProject project = project(",\"summary\":{\"text\":\" A talk. \",\"chapters\":["
                + "{\"s\":21,\"title\":\"Second\"},{\"s\":2,\"title\":\"Intro\\npart\"},{\"s\":15,\"title\":\"Cut\"}]}");
        // Intro is listed at 0:00. Second, at 21 s, maps to 10 + 1/2 = 10.5 s, shown as 0:10. Cut,
        // at 15 s, lies in no kept part and is left out. The newline in a title becomes a space.
        assertEquals("A talk.\n\n**Chapters**\n- 0:00 Intro part\n- 0:10 Second", Captions.description(project));
        project.summary.chapters.remove(0);
        // With one chapter left, the description is only the trimmed text.
        assertEquals("A talk.", Captions.description(project));
        // 3725 s is 1 h, 2 min and 5 s.
        assertEquals("1:02:05", Captions.clock(3725));
    }
}
