/*
 * Host stand-in: Robolectric's ShadowVisualizer leaves Visualizer's static natives
 * getCaptureSizeRange() and getMaxCaptureRate() unanswered (null and 0), which AudioPlayer reads.
 * This shadow answers them with the range and rate a device's visualizer reports.
 */
package com.hikvision.audio;

import android.media.audiofx.Visualizer;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowVisualizer;

@Implements(Visualizer.class)
public class ShadowCaptureRangeVisualizer extends ShadowVisualizer {

    @Implementation
    protected static int[] getCaptureSizeRange() {
        return new int[]{128, 1024};
    }

    /**
     * In milliHertz.
     */
    @Implementation
    protected static int getMaxCaptureRate() {
        return 20000;
    }
}
