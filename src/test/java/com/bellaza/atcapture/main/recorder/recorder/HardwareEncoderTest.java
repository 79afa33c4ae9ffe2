/*
 * Tests HardwareEncoder: detecting a working encoder with the ffmpeg named by atcapture.ffmpeg,
 * caching the result in the preferences, the user's switch, falling back after a failure, and the
 * encoder arguments it builds.
 */
package com.bellaza.atcapture.main.recorder.recorder;

import com.bellaza.atcapture.utilities.constants.Pref;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

class HardwareEncoderTest {

    @Test
    void detectsTheWorkingEncoderCachesItAndFallsBackAfterAFailure() {
        // The test ffmpeg of atcapture.ffmpeg succeeds only with h264_qsv.
        Pref.prefs.remove("_at_rec_hw_encoder");
        // Both keys are cleared so that detection starts with nothing cached.
        Pref.prefs.remove(HardwareEncoder.PREF);
        assertNull(HardwareEncoder.found());

        assertEquals("h264_qsv", HardwareEncoder.forExport());
        assertEquals("intel", HardwareEncoder.found());
        // The cache entry is stored as "version|encoder".
        assertEquals("2026.12.05|h264_qsv", Pref.prefs.get("_at_rec_hw_encoder", null));
        assertEquals("h264_qsv", HardwareEncoder.forRecording());

        HardwareEncoder.used("h264_qsv");
        assertEquals("intel", HardwareEncoder.lastUsed());

        // With the preference set to false, recording gets no encoder.
        Pref.prefs.putBoolean(HardwareEncoder.PREF, false);
        assertNull(HardwareEncoder.forRecording());
        Pref.prefs.remove(HardwareEncoder.PREF);

        // After a failure both uses get null, while found() still names the detected vendor.
        HardwareEncoder.failed("h264_qsv", "device lost");
        assertNull(HardwareEncoder.forRecording());
        assertNull(HardwareEncoder.forExport());
        assertEquals("intel", HardwareEncoder.found());
    }

    @Test
    void buildsEncoderArgumentsForExportsAndRecordings() {
        // In each case -g is twice the frame rate (30 gives 60, 25 gives 50); for qsv, bufsize is
        // twice maxrate (8000k gives 16000k).
        assertEquals("[-c:v, h264_nvenc, -preset, p5, -rc, vbr, -cq, 26, -b:v, 0, -g, 60, -pix_fmt, yuv420p]",
                HardwareEncoder.exportArgs("h264_nvenc", 23, 30).toString());
        assertEquals("[-c:v, h264_qsv, -preset, medium, -b:v, 6000k, -maxrate, 8000k, -bufsize, 16000k, -look_ahead, 0, "
                + "-g, 50, -pix_fmt, nv12]", HardwareEncoder.exportArgs("h264_qsv", 20, 25, 8000).toString());
        // exportArgs gives null for a software codec, while args builds x264 arguments from
        // RecordingQuality's defaults.
        assertNull(HardwareEncoder.exportArgs("libx264", 23, 30));
        assertEquals("[-c:v, libx264, -preset, veryfast, -crf, 23, -g, 60]",
                HardwareEncoder.args("libx264", new RecordingQuality()).toString());
    }
}
