package com.motorola.camera.ui.widgets.gl.photoroll;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.ReflectionHelpers.getField;

import android.app.KeyguardManager;
import android.content.Intent;
import android.graphics.PointF;
import android.view.KeyEvent;

import com.motorola.camera.CameraAR;
import com.motorola.camera.fsm.camera.states.PhotoRollStates;
import com.motorola.camera.fsm.camera.states.modes.PhotoStates;
import com.motorola.camera.ui.widgets.gl.GalleryThumbnail;
import com.motorola.camera.ui.widgets.gl.TextureManager;
import com.motorola.camera.ui.widgets.gl.Vector3F;
import com.motorola.camera.ui.widgets.gl.textures.ThumbnailTexture;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import host.AppHost;

/**
 * The photo roll on the running program, over a locked screen: the thumbnail opens the roll of
 * this session's captures, and drags move along it and back to the camera.
 */
@RunWith(RobolectricTestRunner.class)
public class PhotoRollTest {

    @Test
    public void overTheLockScreenTheThumbnailOpensARollOfTheSessionsCapturesToDragAlong() {
        AppHost host = lockedStart();
        for (int shots = 1; shots <= 2; shots++) {
            final int taken = shots;
            host.key(KeyEvent.KEYCODE_CAMERA);
            assertTrue(host.runUntil(() -> AppHost.pictures().size() == taken, 30000));
            assertTrue(host.runUntil(PhotoStates.PHOTO_IDLE_KEY, 5000));
        }
        host.run(500);
        PhotoRoll roll = host.component(TextureManager.DrawOrder.PHOTO_ROLL);
        ThumbnailQueue<ThumbnailTexture> photos = getField(roll, "mPhotos");

        // Newest first, then the entry that asks to unlock for the rest.
        List<String> files = new ArrayList<>();
        for (ThumbnailTexture photo : photos.getList()) {
            files.add(photo.getCameraData() == null ? photo.getThumbnailType().name()
                    : new File(photo.getCameraData().getFileName()).getName());
        }
        List<File> pictures = AppHost.pictures();
        assertEquals(List.of(pictures.get(1).getName(), pictures.get(0).getName(),
                ThumbnailType.SECURE_LOCK.name()), files);

        PointF thumbnail = host.screenPoint(TextureManager.DrawOrder.GALLERY_THUMBNAIL);
        host.tap(thumbnail.x, thumbnail.y);
        assertTrue(host.runUntil(PhotoRollStates.PHOTO_ROLL_SECURE_KEY, 3000));
        assertEquals(0, shownPhoto(roll, photos));

        // A drag to the left brings the older capture, one to the right comes back.
        host.drag(250, 120, 90, 120);
        assertTrue(host.runUntil(PhotoRollStates.PHOTO_ROLL_SECURE_KEY, 3000));
        assertEquals(1, shownPhoto(roll, photos));
        host.drag(90, 120, 250, 120);
        assertTrue(host.runUntil(PhotoRollStates.PHOTO_ROLL_SECURE_KEY, 3000));
        assertEquals(0, shownPhoto(roll, photos));

        // Past the newest capture, the camera is back.
        host.drag(90, 120, 250, 120);
        assertTrue(host.runUntil(PhotoStates.PHOTO_IDLE_KEY, 3000));
        assertEquals(-1, shownPhoto(roll, photos));
    }

    @Test
    public void overTheLockScreenAnEarlierSessionsCapturesStayOutOfTheRoll() {
        AppHost host = lockedStart();
        host.key(KeyEvent.KEYCODE_CAMERA);
        assertTrue(host.runUntil(() -> AppHost.pictures().size() == 1, 30000));
        assertTrue(host.runUntil(PhotoStates.PHOTO_IDLE_KEY, 5000));

        host = host.restart();
        assertTrue(host.runUntil(PhotoStates.PHOTO_IDLE_KEY, 10000));
        GalleryThumbnail thumbnail = host.component(TextureManager.DrawOrder.GALLERY_THUMBNAIL);
        assertTrue(host.runUntil(() -> getField(thumbnail, "mThumbnailTexture") != null, 5000));
        assertEquals(ThumbnailType.EMPTY, ((ThumbnailTexture) getField(thumbnail,
                "mThumbnailTexture")).getThumbnailType());

        // The roll holds only the entry that asks to unlock, and opens on it.
        PhotoRoll roll = host.component(TextureManager.DrawOrder.PHOTO_ROLL);
        ThumbnailQueue<ThumbnailTexture> photos = getField(roll, "mPhotos");
        assertEquals(1, photos.size());
        assertEquals(ThumbnailType.SECURE_LOCK, photos.get(0).getThumbnailType());
        PointF at = host.screenPoint(TextureManager.DrawOrder.GALLERY_THUMBNAIL);
        host.tap(at.x, at.y);
        assertTrue(host.runUntil(PhotoRollStates.PHOTO_ROLL_SECURE_KEY, 3000));
        assertEquals(0, shownPhoto(roll, photos));
        // Its icon is drawn padded to the photo's frame: a strip over a grid of 4 x 4 vertices of
        // 5 floats, not the plain sprite's 4 vertices.
        float[] iconVertices = getField(getField(photos.get(0), "mIconTex"), "mVerticesData");
        assertTrue(iconVertices.length > 4 * 5);

        host.key(KeyEvent.KEYCODE_BACK);
        assertTrue(host.runUntil(PhotoStates.PHOTO_IDLE_KEY, 3000));

        // Opened again, a tap on the entry opens the gallery at once: nothing is being saved.
        host.tap(at.x, at.y);
        assertTrue(host.runUntil(PhotoRollStates.PHOTO_ROLL_SECURE_KEY, 3000));
        CameraAR activity = host.activity();
        host.tap(at.x, at.y);
        assertTrue(host.runUntil(() -> shadowOf(activity).peekNextStartedActivity() != null, 3000));
        assertEquals(Intent.ACTION_MAIN, shadowOf(activity).getNextStartedActivity().getAction());
    }

    private static AppHost lockedStart() {
        KeyguardManager keyguard =
                RuntimeEnvironment.getApplication().getSystemService(KeyguardManager.class);
        shadowOf(keyguard).setKeyguardLocked(true);
        shadowOf(keyguard).setIsKeyguardSecure(true);
        AppHost host = AppHost.start();
        assertTrue(host.runUntil(PhotoStates.PHOTO_IDLE_KEY, 10000));
        return host;
    }

    /**
     * The photo the roll's view is on, or -1 for the camera.
     */
    private static int shownPhoto(PhotoRoll roll, ThumbnailQueue<ThumbnailTexture> photos) {
        Vector3F at = getField(roll, "mCurrentPos");
        for (int i = 0; i < photos.size(); i++) {
            if (Math.abs(photos.get(i).getPostTranslation().x + at.x) < 1f) {
                return i;
            }
        }
        return -1;
    }
}
