/*
 * Drives the whole app through AppHost to check the gallery thumbnail from start to finish. A
 * camera-key capture must end up as the thumbnail's photo and be indexed in the media store under
 * the same path. A tap on the thumbnail must launch a plain view intent, or, once a photos app
 * with a matching review filter is registered with the package manager and the app restarts, a
 * review intent aimed at that package. Private helpers poll the thumbnail's texture by reflection,
 * consume started intents one at a time, and register the fake photos app.
 */
package com.motorola.camera.ui.widgets.gl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.ReflectionHelpers.getField;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.PointF;
import android.provider.MediaStore;
import android.view.KeyEvent;

import com.motorola.camera.CameraData;
import com.motorola.camera.fsm.camera.states.GalleryStates;
import com.motorola.camera.fsm.camera.states.modes.PhotoStates;
import com.motorola.camera.ui.widgets.gl.photoroll.ThumbnailType;
import com.motorola.camera.ui.widgets.gl.textures.GalleryThumbnailTexture;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

import host.AppHost;

/**
 * The gallery thumbnail on the running program: it shows the last capture, and a tap opens that
 * picture in the gallery.
 */
@RunWith(RobolectricTestRunner.class)
public class GalleryThumbnailTest {
    /**
     * Package of the photos app that installPhotos registers; the review intent must name it as
     * its target.
     */
    private static final String PHOTOS = "com.google.android.apps.photos";
    private static final String ACTION_REVIEW = "com.android.camera.action.REVIEW";

    @Test
    public void theThumbnailShowsTheLastCaptureAndATapOpensItForReview() {
        AppHost host = AppHost.start();
        assertTrue(host.runUntil(PhotoStates.PHOTO_IDLE_KEY, 10000));
        GalleryThumbnail thumbnail = host.component(TextureManager.DrawOrder.GALLERY_THUMBNAIL);
        // Before any capture the thumbnail holds no texture, so it starts out empty.
        assertNull(getField(thumbnail, "mThumbnailTexture"));

        host.key(KeyEvent.KEYCODE_CAMERA);
        // Up to 30 s are allowed for the capture to be written out as exactly one picture;
        // returning to idle is waited for separately.
        assertTrue(host.runUntil(() -> AppHost.pictures().size() == 1, 30000));
        assertTrue(host.runUntil(PhotoStates.PHOTO_IDLE_KEY, 5000));
        File picture = AppHost.pictures().get(0);
        CameraData shown = shownCapture(host, thumbnail);
        assertEquals(picture.getPath(), shown.getFileName());
        // Reading the DATA column of the thumbnail's content URI shows that the media store row
        // points at the same file the thumbnail names.
        assertEquals(picture.getPath(), mediaStorePath(host, shown));

        // With no photos app on the phone, the picture opens in any viewer.
        tap(host, TextureManager.DrawOrder.GALLERY_THUMBNAIL);
        // The tap also moves the state machine into its gallery-open state.
        assertEquals(GalleryStates.GALLERY_OPEN_KEY, host.state());
        Intent view = startedActivity(host);
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(shown.getUri(), view.getData());

        // With one, it gets the picture to review; the next start shows the last capture again.
        installPhotos(host);
        // restart hands back a new host, so the thumbnail is looked up again; the old component
        // belongs to the previous run.
        host = host.restart();
        assertTrue(host.runUntil(PhotoStates.PHOTO_IDLE_KEY, 10000));
        thumbnail = host.component(TextureManager.DrawOrder.GALLERY_THUMBNAIL);
        // After the restart the thumbnail has to find the last capture again, since nothing from
        // the previous run's component carries over.
        assertEquals(picture.getPath(), shownCapture(host, thumbnail).getFileName());
        tap(host, TextureManager.DrawOrder.GALLERY_THUMBNAIL);
        Intent review = startedActivity(host);
        assertEquals(ACTION_REVIEW, review.getAction());
        assertEquals(PHOTOS, review.getPackage());
        // The review intent carries the same URI the first run showed, together with an explicit
        // image MIME type.
        assertEquals(shown.getUri(), review.getData());
        assertEquals("image/*", review.getType());
    }

    /**
     * Polls for up to 5 s until the private texture field holds camera data of the PHOTO type,
     * then reads the field again to return that data. Partial states fail the wait: no texture
     * yet, a texture without data, or another thumbnail type.
     */
    private static CameraData shownCapture(AppHost host, GalleryThumbnail thumbnail) {
        assertTrue(host.runUntil(() -> {
            GalleryThumbnailTexture texture = getField(thumbnail, "mThumbnailTexture");
            return texture != null && texture.getCameraData() != null
                    && texture.getThumbnailType() == ThumbnailType.PHOTO;
        }, 5000));
        return ((GalleryThumbnailTexture) getField(thumbnail, "mThumbnailTexture"))
                .getCameraData();
    }

    /**
     * peekNextStartedActivity only looks, so it is used for waiting; getNextStartedActivity then
     * takes the intent off the queue, so a later call sees only activities started after this one.
     */
    private static Intent startedActivity(AppHost host) {
        assertTrue(host.runUntil(
                () -> shadowOf(host.activity()).peekNextStartedActivity() != null, 3000));
        return shadowOf(host.activity()).getNextStartedActivity();
    }

    private static String mediaStorePath(AppHost host, CameraData capture) {
        // The cursor is closed by try-with-resources; a query with no row fails the moveToFirst
        // assertion instead of returning a path.
        try (Cursor row = host.activity().getContentResolver().query(capture.getUri(),
                new String[] {MediaStore.MediaColumns.DATA}, null, null, null)) {
            assertTrue(row.moveToFirst());
            return row.getString(0);
        }
    }

    /**
     * Converts the control's world position to screen coordinates and taps there.
     */
    private static void tap(AppHost host, TextureManager.DrawOrder control) {
        PointF at = host.screenPoint(control);
        host.tap(at.x, at.y);
    }

    /**
     * Puts a photos app that reviews pictures on the phone.
     */
    private static void installPhotos(AppHost host) {
        // The activity has to be registered before an intent filter can be attached to it.
        ComponentName review = new ComponentName(PHOTOS, PHOTOS + ".Review");
        shadowOf(host.activity().getPackageManager()).addActivityIfNotPresent(review);
        IntentFilter filter = new IntentFilter(ACTION_REVIEW);
        // Android resolves implicit startActivity intents only against filters that declare
        // CATEGORY_DEFAULT, so without it the review intent would not match.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme("content");
        try {
            filter.addDataType("image/*");
        } catch (IntentFilter.MalformedMimeTypeException e) {
            // addDataType throws a checked exception only for a malformed type; here it is
            // rethrown as an assertion error so the test fails loudly.
            throw new AssertionError(e);
        }
        shadowOf(host.activity().getPackageManager()).addIntentFilterForActivity(review, filter);
    }
}
