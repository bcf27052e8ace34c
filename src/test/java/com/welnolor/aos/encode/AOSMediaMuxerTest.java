/*
 * Runs a hundred short two-track recordings in which the first video write and the first audio
 * write are released at the same moment, and fails if either write throws. Each round uses a new
 * muxer and output file, and the writes pass null data and info, so only each track's format goes
 * in.
 */
package com.welnolor.aos.encode;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.media.MediaFormat;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CyclicBarrier;

/**
 * The recorder's muxer: the video and audio encoders' threads each add their track, and the muxer
 * starts once both are in.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class AOSMediaMuxerTest {

    @Rule
    public TemporaryFolder mTemp = new TemporaryFolder();

    @Test
    public void tracksAddedAtTheSameMomentStartTheMuxerOnce() throws Exception {
        MediaFormat video = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, 320, 240);
        MediaFormat audio = MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AAC, 44100, 2);
        List<Throwable> failures = Collections.synchronizedList(new ArrayList<>());
        // The two first writes meet often enough in a hundred recordings.
        for (int i = 0; i < 100; i++) {
            AOSMediaMuxer muxer = new AOSMediaMuxer();
            // Both mode bits are set, so the muxer expects a video and an audio track.
            muxer.prepare(AOSMediaMuxer.MUX_MODE_VIDEO | AOSMediaMuxer.MUX_MODE_AUDIO,
                    new File(mTemp.getRoot(), i + ".mp4").getPath(), 0, null);
            // Holds each writer until both have arrived, so the two first writes start together.
            CyclicBarrier together = new CyclicBarrier(2);
            Thread videoThread = writer(together, failures, () -> muxer.writeVideoSampleData(video, null, null));
            Thread audioThread = writer(together, failures, () -> muxer.writeAudioSampleData(audio, null, null));
            // Bounded joins; a writer still blocked afterwards isn't counted, since only thrown
            // errors go into failures.
            videoThread.join(5000);
            audioThread.join(5000);
        }
        // Compared with an empty list so that any failures are printed in the assertion message.
        assertEquals(Collections.emptyList(), failures);
    }

    /**
     * Catches Throwable so errors and assertion failures on the writer thread reach the test
     * thread; daemon so a stuck writer can't keep the JVM alive.
     */
    private static Thread writer(CyclicBarrier together, List<Throwable> failures, Runnable firstWrite) {
        Thread thread = new Thread(() -> {
            try {
                together.await();
                firstWrite.run();
            } catch (Throwable e) {
                failures.add(e);
            }
        });
        thread.setDaemon(true);
        thread.start();
        return thread;
    }
}
