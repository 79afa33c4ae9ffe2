/*
 * The quality settings of a recording that the encoder arguments are built from.
 */
package com.bellaza.atcapture.main.recorder.recorder;

/**
 * Frame rate, constant rate factor and x264 preset of a recording.
 */
public class RecordingQuality {

    /** Frames per second. */
    int fps = 30;

    /** Constant rate factor of x264; lower is better. */
    int crf = 23;

    /** The x264 preset. */
    String preset = "veryfast";
}
