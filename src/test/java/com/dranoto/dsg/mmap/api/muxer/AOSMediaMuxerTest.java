/*
 * Drives AOSMediaMuxer as a two-track save does, then checks the finished file and the progress
 * and completion callbacks. A second case gives it a save path that can't be created and checks
 * that writes still return, with no completion and no output. Each test makes its own muxer on a
 * file under a temporary folder and calls prepare, then sample writes per track, each track
 * closing with an end-of-stream write. Callback results go into thread-safe holders, since they
 * can arrive from the writer threads.
 */
package com.dranoto.dsg.mmap.api.muxer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.media.MediaCodec;
import android.media.MediaFormat;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class AOSMediaMuxerTest {

    /**
     * Each test gets a fresh root folder that is deleted afterwards, so output never carries over
     * between tests.
     */
    @Rule
    public TemporaryFolder mTemp = new TemporaryFolder();

    /**
     * Offset is always 0; size must match the bytes in the wrapped buffer, and the closing write
     * passes size 0 with BUFFER_FLAG_END_OF_STREAM.
     */
    private static MediaCodec.BufferInfo info(long timeUs, int size, int flags) {
        MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
        info.set(0, size, timeUs, flags);
        return info;
    }

    @Test
    public void muxesVideoAndAudioAndCompletesOnceBothHaveEnded() throws Exception {
        // The saved folder doesn't exist beforehand, so the final length check passes only if the
        // parent folder gets made during the save.
        File out = new File(mTemp.getRoot(), "saved/edit.mp4");
        // Each call's varargs are kept as a list so they compare equal to Arrays.asList in the
        // assertions.
        List<List<Object>> progress = Collections.synchronizedList(new ArrayList<>());
        // Counts every completion, so a second call would fail the equality check even after the
        // latch has opened.
        AtomicInteger completions = new AtomicInteger();
        CountDownLatch completed = new CountDownLatch(1);
        AOSMediaMuxer muxer = new AOSMediaMuxer();
        // The way the video editor's save uses it: both tracks, each written from its own thread.
        muxer.prepare(AOSMediaMuxer.MUX_MODE_VIDEO | AOSMediaMuxer.MUX_MODE_AUDIO, out.getPath(),
                new MediaMuxerCallBack() {
                    @Override
                    public void onProgressUpdate(Object... progresses) {
                        progress.add(Arrays.asList(progresses));
                    }

                    @Override
                    public void onCompleted() {
                        completions.incrementAndGet();
                        completed.countDown();
                    }
                });
        MediaFormat videoFormat = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, 320, 240);
        MediaFormat audioFormat = MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AAC, 44100, 2);
        // Video is fed from this thread while audio is written from the test thread, so both
        // tracks arrive concurrently.
        Thread video = new Thread(() -> {
            muxer.writeVideoSampleData(videoFormat, ByteBuffer.wrap(new byte[]{1, 2, 3}), info(1000000, 3, 0));
            muxer.writeVideoSampleData(videoFormat, ByteBuffer.wrap(new byte[]{4, 5, 6}), info(1033333, 3, 0));
            muxer.writeVideoSampleData(videoFormat, null, info(0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM));
        });
        video.start();
        muxer.writeAudioSampleData(audioFormat, ByteBuffer.wrap(new byte[]{7, 8}), info(500, 2, 0));
        muxer.writeAudioSampleData(audioFormat, ByteBuffer.wrap(new byte[]{9, 10}), info(900, 2, 0));
        // The streams end one after the other: two ends at the same moment can both finish the
        // file, which this muxer doesn't guard against.
        Thread.sleep(200);
        muxer.writeAudioSampleData(audioFormat, null, info(0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM));
        // Bounded join; whether the video writes finished is judged by the completion latch below.
        video.join(30000);

        assertTrue(completed.await(30, TimeUnit.SECONDS));
        assertEquals(1, completions.get());
        // Video times start at its first frame; audio times count whole AAC frames from zero.
        assertTrue(progress.contains(Arrays.asList("video", 0L)));
        // The first video frame at 1000000 us reports 0, and the second reports 1033333 - 1000000
        // = 33333.
        assertTrue(progress.contains(Arrays.asList("video", 33333L)));
        assertTrue(progress.contains(Arrays.asList("audio", 0L)));
        // The second audio sample, given at 900 us, reports 23219, which matches one frame of 1024
        // samples at 44100 Hz: 1024 * 1000000 / 44100 is about 23219.95, truncated.
        assertTrue(progress.contains(Arrays.asList("audio", 23219L)));
        // Exactly one entry per data sample; the end-of-stream writes add none.
        assertEquals(4, progress.size());
        assertTrue(out.length() > 0);
    }

    @Test
    public void writesReturnWithoutWritingWhenTheMuxerCantBeMade() throws Exception {
        // The save path lies under a file, so no folder can be made for it.
        File out = new File(mTemp.newFile("taken"), "edit.mp4");
        // Counted to prove the callback never fires when the muxer can't be made.
        AtomicInteger completions = new AtomicInteger();
        AOSMediaMuxer muxer = new AOSMediaMuxer();
        muxer.prepare(AOSMediaMuxer.MUX_MODE_VIDEO, out.getPath(), new MediaMuxerCallBack() {
            @Override
            public void onProgressUpdate(Object... progresses) {
            }

            @Override
            public void onCompleted() {
                completions.incrementAndGet();
            }
        });
        MediaFormat videoFormat = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, 320, 240);
        Thread video = new Thread(() -> {
            muxer.writeVideoSampleData(videoFormat, ByteBuffer.wrap(new byte[]{1, 2, 3}), info(0, 3, 0));
            muxer.writeVideoSampleData(videoFormat, null, info(0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM));
        });
        // Daemon, so a write that never returned can't keep the test JVM alive.
        video.setDaemon(true);
        video.start();
        video.join(10000);

        // The thread has ended within 10 s, so the writes returned instead of blocking.
        assertFalse(video.isAlive());
        assertEquals(0, completions.get());
        // Nothing was written at the path under the plain file.
        assertFalse(out.exists());
    }
}
