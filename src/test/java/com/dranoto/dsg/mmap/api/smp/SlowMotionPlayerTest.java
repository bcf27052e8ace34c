/*
 * Drives SlowMotionPlayer.init() against a clip registered with the sample-table shadow, a
 * pass-through AVC decoder and a duration in the metadata. It checks that init seeks to time 0,
 * reported through the seek-complete listener. It also checks that getDuration() returns the
 * metadata's 3000.
 */
package com.dranoto.dsg.mmap.api.smp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.media.MediaFormat;
import android.media.MediaMetadataRetriever;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;

import java.nio.ByteBuffer;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import stubs.ShadowSampleTableExtractor;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class, shadows = ShadowSampleTableExtractor.class)
public class SlowMotionPlayerTest {

    private static final String CLIP = "/sdcard/slow.mp4";

    @Test
    public void initShowsTheFirstFrameAndReadsTheDuration() throws Exception {
        ShadowSampleTableExtractor.addVideo(CLIP, 30, 100000, 10);
        ShadowMediaCodec.addDecoder(MediaFormat.MIMETYPE_VIDEO_AVC,
                new ShadowMediaCodec.CodecConfig(64, 64, (ByteBuffer in, ByteBuffer out) -> out.put(in)));
        ShadowMediaMetadataRetriever.addMetadata(CLIP, MediaMetadataRetriever.METADATA_KEY_DURATION, "3000");
        CountDownLatch seeked = new CountDownLatch(1);
        // A one-element array lets the lambda write the time; -1 remains if the listener never
        // ran.
        long[] seekTime = {-1};
        SlowMotionPlayer player = new SlowMotionPlayer();
        player.setOnSeekCompleteListener(time -> {
            seekTime[0] = time;
            seeked.countDown();
        });
        SlowMotionPlayerInitParam param = new SlowMotionPlayerInitParam();
        param.videoFilePath = CLIP;

        player.init(param);

        // The listener can be called from another thread, so the test waits up to 30 s on the
        // latch instead of checking at once.
        assertTrue(seeked.await(30, TimeUnit.SECONDS));
        assertEquals(0, seekTime[0]);
        // The duration is the 3000 given under METADATA_KEY_DURATION.
        assertEquals(3000, player.getDuration());
        player.unInit();
    }
}
