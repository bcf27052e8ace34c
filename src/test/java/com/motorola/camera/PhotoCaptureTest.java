package com.motorola.camera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.PointF;
import android.hardware.camera2.CaptureRequest;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.Surface;

import com.motorola.camera.fsm.camera.states.modes.PhotoStates;
import com.motorola.camera.ui.widgets.gl.TextureManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import host.AppHost;
import stubs.StandInCaptureSession;

/**
 * From the program's start, the preview runs, and the shutter and the camera key take pictures
 * that are saved and added to MediaStore.
 */
@RunWith(RobolectricTestRunner.class)
public class PhotoCaptureTest {

    @Test
    public void theStartRunsThePreviewAndTheShutterAndTheCameraKeyTakePictures() {
        AppHost host = AppHost.start();
        assertTrue(host.runUntil(PhotoStates.PHOTO_IDLE_KEY, 10000));

        // The preview streams to the renderer's preview texture.
        List<CaptureRequest> streaming = StandInCaptureSession.repeatingRequests();
        assertTrue(streaming.size() > 0);
        boolean toTexture = false;
        for (Surface target : streaming.get(0).getTargets()) {
            // A surface's string names what backs it, so one target whose name holds
            // "SurfaceTexture" is enough.
            toTexture |= target.toString().contains("SurfaceTexture");
        }
        assertTrue(streaming.get(0).getTargets().toString(), toTexture);

        // Gives the preview time to settle before the shutter is tapped.
        host.run(1000);
        PointF shutter = host.screenPoint(TextureManager.DrawOrder.SHUTTER_BUTTON);
        host.tap(shutter.x, shutter.y);
        // The click sound is checked only once the file exists, since both come from the same
        // capture.
        List<File> pictures = waitForPictures(host, 1);
        assertTrue(AppHost.soundPlayed(R.raw.camera_click));
        assertTrue(host.runUntil(PhotoStates.PHOTO_IDLE_KEY, 5000));

        // The picture is the camera's own frame (tracking is off): a face on a sky, cropped square.
        File picture = pictures.get(0);
        Bitmap saved = BitmapFactory.decodeFile(picture.getPath());
        assertEquals(saved.getWidth(), saved.getHeight());
        // Pixel (5, 5) sits in a corner of the frame, where the sky is and the face is not.
        int sky = saved.getPixel(5, 5);
        assertTrue(Integer.toHexString(sky), Color.blue(sky) > 200 && Color.red(sky) < 170);
        // The MediaStore row can come later than the file, so it is polled. mimeType stays null
        // until the row exists.
        assertTrue(host.runUntil(() -> "image/jpeg".equals(mimeType(host, picture)), 10000));

        host.key(KeyEvent.KEYCODE_CAMERA);
        // The count includes the first picture, so the camera key adds the second.
        assertEquals(2, waitForPictures(host, 2).size());
    }

    /**
     * The MIME type MediaStore holds for the file, or null when it holds no row for it.
     */
    private static String mimeType(AppHost host, File file) {
        try (Cursor row = host.activity().getContentResolver().query(
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                new String[]{MediaStore.Images.Media.MIME_TYPE}, MediaStore.Images.Media.DATA + "=?",
                new String[]{file.getPath()}, null)) {
            // A query that finds no row gives null, and the caller keeps polling.
            return row.moveToFirst() ? row.getString(0) : null;
        }
    }

    /**
     * Returns what it found at the timeout, which may be fewer than count. Callers check the size
     * or index into it.
     */
    private static List<File> waitForPictures(AppHost host, int count) {
        List<File> pictures = new ArrayList<>();
        host.runUntil(() -> {
            // Each poll rescans every saved file, so the list starts empty each time.
            pictures.clear();
            for (File file : AppHost.savedFiles()) {
                // A file is created empty before it is written, so a zero length is not yet a
                // picture.
                if (file.getName().endsWith(".jpg") && file.length() > 0) {
                    pictures.add(file);
                }
            }
            return pictures.size() >= count;
        }, 10000);
        return pictures;
    }
}
