/*
 * Drives FaceMaskEngine under Robolectric, with a shadowed video encoder and a scripted
 * microphone, and records to files in the app's files directory. Each Recording builds the
 * parameters for one startRecord call. It also turns the callbacks it gets into latches and
 * volatile fields that the test thread waits on. Video progress from every recording goes into one
 * shared event list under that list's lock. After both recordings end, the test reads that list to
 * see in what order they received frames.
 */
package com.motorola.camera.facemask;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.dranoto.facemask.FaceMaskEngine;
import com.dranoto.facemask.InitParameters;
import com.dranoto.facemask.StartRecordParameters;
import com.dranoto.facemask.item.MaskType;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAudioRecord;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import stubs.ShadowSurfaceVideoEncoder;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowSurfaceVideoEncoder.class)
public class FaceMaskRecordingTest {
    /**
     * Result codes that onComplete is expected to report: one for a recording that finished, one
     * for a recording that was cancelled.
     */
    private static final int COMPLETED = 1;
    private static final int CANCELED = -2;

    /**
     * Recording names in the order their video progress arrived. Callbacks write to this list and
     * the test thread reads it, so every access holds its lock.
     */
    private final List<String> mEvents = new ArrayList<>();
    private FaceMaskEngine mEngine;
    private Context mContext;

    @Before
    public void setUp() {
        // The microphone gives 20 ms of silence per read, as a real one blocks until it has data.
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInByteArray(byte[] audioData, int offsetInBytes, int sizeInBytes, boolean isBlocking) {
                try {
                    // An interrupt ends the sleep early, and the read then reports no bytes.
                    Thread.sleep(20);
                } catch (InterruptedException e) {
                    return 0;
                }
                // Reports at most 1764 bytes per read, or fewer when the caller asks for less.
                return Math.min(sizeInBytes, 1764);
            }
        });
        mContext = RuntimeEnvironment.getApplication();
        // Index 12 is the 02jaguar folder in the inbuilt order that FaceMaskResourcesTest checks.
        MaskType jaguar = MaskType.getInbuiltMasks(mContext).get(12);
        mEngine = new FaceMaskEngine();
        mEngine.init(new InitParameters()
                .setContext(mContext)
                .setCamera(true, 0, 640, 480)
                .setMaskType(jaguar));
    }

    @After
    public void tearDown() {
        // Closing the engine and clearing the source keeps one test's engine and microphone from
        // leaking into the next.
        mEngine.close();
        ShadowAudioRecord.clearSource();
    }

    @Test
    public void queuedRecordingStartsAfterTheStoppedOneEnds() throws Exception {
        Recording first = new Recording("first");
        Recording second = new Recording("second");

        // The three calls run back to back without waiting, so the second request arrives while
        // the first recording has not yet produced a frame.
        mEngine.startRecord(first.parameters());
        // Stopped before its first frame: the stop waits for that frame.
        mEngine.stopRecord();
        mEngine.startRecord(second.parameters());

        assertTrue(first.mDone.await(30, TimeUnit.SECONDS));
        assertEquals(COMPLETED, first.mResult);
        // It ended only once past the engine's first-frame mark of 166666 us.
        assertTrue(first.mLastVideoUs > 166666);

        // The second recording is stopped only after it has produced a frame, so it can end as
        // completed.
        assertTrue(second.mFirstFrame.await(30, TimeUnit.SECONDS));
        mEngine.stopRecord();
        assertTrue(second.mDone.await(30, TimeUnit.SECONDS));
        assertEquals(COMPLETED, second.mResult);

        // The second recording got no frame while the first one ran.
        synchronized (mEvents) {
            assertTrue(mEvents.lastIndexOf("first") < mEvents.indexOf("second"));
        }
    }

    @Test
    public void cancelledRecordingReportsTheCancel() throws Exception {
        Recording recording = new Recording("cancelled");

        mEngine.startRecord(recording.parameters());
        assertTrue(recording.mFirstFrame.await(30, TimeUnit.SECONDS));
        // The cancel comes after the first frame, so the recording is already under way when it is
        // cancelled.
        mEngine.cancelRecord();

        assertTrue(recording.mDone.await(30, TimeUnit.SECONDS));
        assertEquals(CANCELED, recording.mResult);
    }

    /**
     * One recording request as MotFaceMask makes it, and what its callback was told.
     */
    private class Recording implements StartRecordParameters.CallBack {
        private final String mName;
        private final CountDownLatch mFirstFrame = new CountDownLatch(1);
        private final CountDownLatch mDone = new CountDownLatch(1);
        /**
         * Stays -1 until the first video progress arrives. Volatile because the callback thread
         * writes it and the test thread reads it.
         */
        private volatile long mLastVideoUs = -1;
        private volatile int mResult;

        Recording(String name) {
            mName = name;
        }

        /**
         * Writes <name>.mp4 in the files directory at 720x720, with pitch shift on and a maximum
         * duration of 10000000 us, reporting back to this object.
         */
        StartRecordParameters parameters() {
            return new StartRecordParameters()
                    .setOutputPath(new File(mContext.getFilesDir(), mName + ".mp4").getPath())
                    .setOutputSize(720, 720)
                    .setEnablePitchShift(true)
                    .setMaxOutputDurationUs(10000000)
                    .setCallBack(this);
        }

        @Override
        public void onProgressUpdate(Object... args) {
            // Only progress whose first argument is "video" counts. Its second argument must be a
            // Long, read as the frame time in microseconds.
            if ("video".equals(args[0])) {
                synchronized (mEvents) {
                    mEvents.add(mName);
                }
                mLastVideoUs = (Long) args[1];
                // The latch is counted down after the event and time are stored, so a thread woken
                // by the await sees both.
                mFirstFrame.countDown();
            }
        }

        @Override
        public void onComplete(int result) {
            mResult = result;
            // mResult is written before countDown, so a successful await guarantees the result is
            // visible.
            mDone.countDown();
        }

        @Override
        public void onStartPitchShift() {
        }

        @Override
        public void onPitchShiftProgressUpdate(Object... args) {
        }
    }
}
