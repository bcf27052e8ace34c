/*
 * Checks frame-time selection against a stubbed sample table. The Robolectric config installs the
 * shadow extractor, so seeks and sample times come from the video each test registers. Each test
 * registers its own video, opens it and selects its first track. It then drains a FrameTime
 * iterator into a list of sample times. Every expected time is therefore a multiple of the 100000
 * µs sample step, and key frames fall on whole seconds.
 */
package com.dranoto.dsg.mmap.api.videoframegenerator;

import static org.junit.Assert.assertEquals;

import android.app.Application;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import stubs.ShadowSampleTableExtractor;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class, shadows = ShadowSampleTableExtractor.class)
public class FrameTimeTest {

    // 3 s at 10 fps with a key frame every second.
    private static MediaExtractor open(String path) throws IOException {
        // Thirty samples spaced 100000 µs apart, with every tenth marked as a sync sample, put key
        // frames at 0, 1000000 and 2000000 µs.
        ShadowSampleTableExtractor.addVideo(path, 30, 100000, 10);
        MediaExtractor extractor = new MediaExtractor();
        extractor.setDataSource(path);
        // Seeks and sample reads below act on the selected track, so the track is chosen before
        // the extractor is returned.
        extractor.selectTrack(0);
        return extractor;
    }

    private static List<Long> frames(FrameTime frameTime, MediaExtractor extractor, long durationUs) {
        FrameTime.Iterator iterator = frameTime.createIterator(extractor, durationUs);
        List<Long> frames = new ArrayList<>();
        while (iterator.hasNext()) {
            // A negative return is skipped, so the list holds only the non-negative times the
            // iterator hands back.
            long timeUs = iterator.next(extractor);
            if (timeUs >= 0) {
                frames.add(timeUs);
            }
        }
        return frames;
    }

    @Test
    public void frameCountSpreadsFramesEvenlyDecodingOnFromEachKeyFrame() throws IOException {
        MediaExtractor extractor = open("/sdcard/count.mp4");

        // Targets 0, 0.75, 1.5 and 2.25 s: each is the first frame at or after its target.
        assertEquals(Arrays.asList(0L, 800000L, 1500000L, 2300000L),
                frames(new FrameTime.FrameCountFrameTime(4), extractor, 3000000));
    }

    @Test
    public void seeksLandOnTheKeyFramesOfTheSyncTable() throws IOException {
        MediaExtractor extractor = open("/sdcard/seek.mp4");

        // 1400000 lies between the key frames at 1000000 and 2000000, so previous-sync gives the
        // first and next-sync the second.
        assertEquals(1000000, extractor.getSampleTimeAfterSeekTo(1400000, MediaExtractor.SEEK_TO_PREVIOUS_SYNC));
        assertEquals(2000000, extractor.getSampleTimeAfterSeekTo(1400000, MediaExtractor.SEEK_TO_NEXT_SYNC));
        // 1500000 is equally far from both key frames and resolves to the earlier one; 1600000 is
        // nearer 2000000.
        assertEquals(1000000, extractor.getSampleTimeAfterSeekTo(1500000, MediaExtractor.SEEK_TO_CLOSEST_SYNC));
        assertEquals(2000000, extractor.getSampleTimeAfterSeekTo(1600000, MediaExtractor.SEEK_TO_CLOSEST_SYNC));
        // Past the last key frame every mode answers the last one.
        assertEquals(2000000, extractor.getSampleTimeAfterSeekTo(2900000, MediaExtractor.SEEK_TO_NEXT_SYNC));

        // seekTo moves the read position itself, so getSampleTime reports the key frame the seek
        // landed on.
        extractor.seekTo(1400000, MediaExtractor.SEEK_TO_NEXT_SYNC);
        assertEquals(2000000, extractor.getSampleTime());
    }

    @Test
    public void singleFrameClosestTakesTheNearerOfTheTwoSamplesAroundTheTarget() throws IOException {
        MediaExtractor extractor = open("/sdcard/single.mp4");
        // The expected frames are the samples at 1200000 and 1300000 µs on either side of the
        // target. For CLOSEST the earlier one is 30 ms away against 70 ms, so both CLOSEST and
        // PREVIOUS give 1200000.
        FrameTime.Time closest = new FrameTime.Time(1230, FrameTime.Time.Mode.CLOSEST);
        FrameTime.Time previous = new FrameTime.Time(1230, FrameTime.Time.Mode.PREVIOUS);

        assertEquals(Arrays.asList(1200000L), frames(new FrameTime.SingleFrameTime(closest), extractor, 3000000));
        assertEquals(Arrays.asList(1200000L), frames(new FrameTime.SingleFrameTime(previous), extractor, 3000000));
        FrameTime.Time next = new FrameTime.Time(1230, FrameTime.Time.Mode.NEXT);
        // NEXT takes the sample after the target, 1300000, even though the earlier one is nearer.
        assertEquals(Arrays.asList(1300000L), frames(new FrameTime.SingleFrameTime(next), extractor, 3000000));
    }
}
