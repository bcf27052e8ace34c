/*
 * Checks how VideoTrimmer.init converts the TrimParams layout into the TrimmerParam it passes to
 * nativeInit. A Robolectric shadow replaces nativeInit and keeps its argument, so the converted
 * object can be inspected after init returns. One test maps paired start and end arrays into
 * intervals; the other shows that absent video and audio settings stay null.
 */
package com.dranoto.dsg.mmap.api.videotrimmer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.internal.DoNotInstrument;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class, shadows = VideoTrimmerTest.ShadowVideoTrimmer.class)
public class VideoTrimmerTest {

    /**
     * Keeps what VideoTrimmer hands the native engine.
     */
    @DoNotInstrument
    @Implements(VideoTrimmer.class)
    public static class ShadowVideoTrimmer {
        /**
         * Static, so the test can read it after init returns; each nativeInit call overwrites it.
         */
        static TrimmerParam sParam;

        @Implementation
        protected int nativeInit(TrimmerParam param) {
            sParam = param;
            return 0;
        }
    }

    private static void assertInterval(TrimInterval interval, int start, int end) {
        assertEquals(start, interval.startTime);
        assertEquals(end, interval.endTime);
    }

    @Test
    public void oldParamsBecomeVideoIntervalsAndOneAudioInterval() {
        TrimParams trimParams = new TrimParams();
        trimParams.outputFile = "/sdcard/out.mp4";
        trimParams.video = new TrimVideoParams();
        trimParams.video.file = "/sdcard/in.mp4";
        // Start and end arrays are paired by index: {0, 5000} with {2000, 7000} give the intervals
        // 0–2000 and 5000–7000.
        trimParams.video.startTime = new int[]{0, 5000};
        trimParams.video.endTime = new int[]{2000, 7000};
        trimParams.audio = new TrimAudioParams();
        trimParams.audio.startTime = 1000;
        trimParams.audio.endTime = 3000;

        new VideoTrimmer().init(trimParams);

        TrimmerParam param = ShadowVideoTrimmer.sParam;
        assertEquals("/sdcard/out.mp4", param.outputFile);
        assertEquals("/sdcard/in.mp4", param.video.file);
        assertEquals(2, param.video.intervals.length);
        assertInterval(param.video.intervals[0], 0, 2000);
        assertInterval(param.video.intervals[1], 5000, 7000);
        // No audio file was set, so it stays null, while the single audio start and end pair
        // becomes exactly one interval.
        assertNull(param.audio.file);
        assertEquals(1, param.audio.intervals.length);
        assertInterval(param.audio.intervals[0], 1000, 3000);
    }

    @Test
    public void missingClipsStayUnset() {
        // A TrimParams with neither video nor audio yields null clips in the converted object
        // rather than empty ones.
        new VideoTrimmer().init(new TrimParams());

        assertNull(ShadowVideoTrimmer.sParam.video);
        assertNull(ShadowVideoTrimmer.sParam.audio);
    }
}
