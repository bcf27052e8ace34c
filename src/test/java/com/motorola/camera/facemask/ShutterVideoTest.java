package com.motorola.camera.facemask;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;
import android.graphics.PointF;
import android.os.Environment;
import android.provider.MediaStore;

import com.motorola.camera.fsm.camera.states.modes.PhotoStates;
import com.motorola.camera.fsm.camera.states.modes.VideoStates;
import com.motorola.camera.ui.widgets.gl.TextureManager;
import com.welnolor.aos.encode.AOSVideoRecorder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

import host.AppHost;

/**
 * The video job: a long press on the shutter records a face-mask video, through MotFaceMask and
 * the SDK's recorder, until the shutter is released or the recording reaches its length.
 */
@RunWith(RobolectricTestRunner.class)
public class ShutterVideoTest {
    private AppHost mHost;
    private PointF mShutter;

    @Test
    public void longPressRecordsUntilReleaseOrItsLength() {
        mHost = AppHost.start();
        assertTrue(mHost.runUntil(PhotoStates.PHOTO_IDLE_KEY, 10000));
        mShutter = mHost.screenPoint(TextureManager.DrawOrder.SHUTTER_BUTTON);

        // Released: the recording stops and is saved.
        press();
        // The encoder's frames reach the recorder's muxer, which writes them to its file.
        for (int i = 0; i < 300 && !muxerWrote(); i++) {
            mHost.run(33);
        }
        assertTrue(muxerWrote());
        // Records a further 1 s before the release stops it.
        mHost.run(1000);
        mHost.touchUp(mShutter.x, mShutter.y);
        assertTrue(mHost.runUntil(PhotoStates.PHOTO_IDLE_KEY, 5000));
        assertSavedVideos(1);

        // Held: at 7.5 s the recording stops and is saved with the finger still down.
        press();
        // At 7 s it is still recording. The stop at 7.5 s must land within the next 2 s.
        mHost.run(7000);
        assertEquals(VideoStates.VIDEO_CAPTURING_KEY, mHost.state());
        assertTrue(mHost.runUntil(PhotoStates.PHOTO_IDLE_KEY, 2000));
        assertSavedVideos(2);
        // The release that follows starts nothing.
        mHost.touchUp(mShutter.x, mShutter.y);
        mHost.run(1000);
        assertEquals(PhotoStates.PHOTO_IDLE_KEY, mHost.state());
        assertSavedVideos(2);
    }

    private void press() {
        // The face-mask engine's surface is ready a moment after the preview.
        mHost.run(1500);
        mHost.touchDown(mShutter.x, mShutter.y);
        assertTrue(mHost.runUntil(VideoStates.VIDEO_CAPTURING_KEY, 5000));
    }

    /**
     * Waits until the recordings are saved, then checks that the videos in MediaStore name MP4
     * files in DCIM/Camera, and that the recorder's own file was handed on and removed.
     */
    private void assertSavedVideos(int count) {
        // Up to 600 steps of 33 ms, about 19.8 s. Waits for both the MediaStore rows and the
        // recorder's folder to be empty.
        for (int i = 0; i < 600 && (videoRows() < count || recorderFiles() > 0); i++) {
            mHost.run(33);
        }
        assertEquals(0, recorderFiles());
        File camera = new File(Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_DCIM), "Camera");
        try (Cursor c = mHost.activity().getContentResolver().query(
                MediaStore.Video.Media.EXTERNAL_CONTENT_URI, null, null, null, null)) {
            assertEquals(count, c.getCount());
            while (c.moveToNext()) {
                // Each row's DATA column gives the file path.
                File video = new File(c.getString(c.getColumnIndex(MediaStore.Video.Media.DATA)));
                assertEquals(camera, video.getParentFile());
                assertTrue(video.getName().endsWith(".mp4"));
                assertTrue(video.exists());
                assertEquals("video/mp4",
                        c.getString(c.getColumnIndex(MediaStore.Video.Media.MIME_TYPE)));
            }
        }
    }

    private int videoRows() {
        try (Cursor c = mHost.activity().getContentResolver().query(
                MediaStore.Video.Media.EXTERNAL_CONTENT_URI, null, null, null, null)) {
            return c.getCount();
        }
    }

    private static int recorderFiles() {
        String[] files = AOSVideoRecorder.TEMP_FOLDER.list();
        // A missing folder counts as no files.
        return files == null ? 0 : files.length;
    }

    private static boolean muxerWrote() {
        // Counts only a file with data in it, not one that was merely created.
        File[] files = AOSVideoRecorder.TEMP_FOLDER.listFiles();
        if (files != null) {
            for (File file : files) {
                if (file.length() > 0) {
                    return true;
                }
            }
        }
        return false;
    }
}
