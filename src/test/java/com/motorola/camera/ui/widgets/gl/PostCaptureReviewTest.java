/*
 * Seeds the app's preferences with a 3-second review before launch, then drives one camera-key
 * capture through the app host and checks three things: the recorded state entries, the review
 * component's textures (read by reflection), and the activity's started intents.
 */
package com.motorola.camera.ui.widgets.gl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.ReflectionHelpers.getField;

import android.content.Context;
import android.view.KeyEvent;

import com.motorola.camera.fsm.camera.StateKey;
import com.motorola.camera.fsm.camera.states.SingleShotStates;
import com.motorola.camera.fsm.camera.states.modes.PhotoStates;
import com.motorola.camera.settings.SettingsManager;
import com.motorola.camera.ui.widgets.gl.textures.Texture;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

import host.AppHost;

/**
 * The post-capture review on the running program: this camera offers no review, so a capture
 * goes straight back to the viewfinder even when a review time was stored.
 */
@RunWith(RobolectricTestRunner.class)
public class PostCaptureReviewTest {

    @Test
    public void aStoredReviewTimeIsTurnedOffAndACaptureGoesStraightBackToTheViewfinder() {
        // The value is written before AppHost.start so that start-up reads it. commit, not apply,
        // finishes the write before the next line runs.
        RuntimeEnvironment.getApplication()
                .getSharedPreferences("com.motorola.camera_preferences", Context.MODE_PRIVATE)
                .edit().putInt(SettingsManager.POST_CAPTURE_REVIEW.mName,
                        SettingsManager.POST_CAPTURE_REVIEW_3_SEC).commit();
        AppHost host = AppHost.start();
        assertTrue(host.runUntil(PhotoStates.PHOTO_IDLE_KEY, 10000));
        // Reading off here means start-up replaced the stored 3-second value.
        assertEquals(SettingsManager.POST_CAPTURE_REVIEW_OFF,
                SettingsManager.get(SettingsManager.POST_CAPTURE_REVIEW).getValue().intValue());

        // watch is set up before the key press, so the returned list collects every later entry
        // into these two states.
        List<StateKey> entered = host.watch(SingleShotStates.SS_CAPTURE_KEY,
                PhotoStates.PHOTO_IDLE_KEY);
        host.key(KeyEvent.KEYCODE_CAMERA);
        // The picture file can take many run steps to appear, hence the long limit; the idle state
        // is awaited separately after it.
        assertTrue(host.runUntil(() -> AppHost.pictures().size() == 1, 30000));
        assertTrue(host.runUntil(PhotoStates.PHOTO_IDLE_KEY, 5000));
        // The list holds exactly one capture entry, then one idle entry, so idle was reached once,
        // straight after the capture.
        assertEquals(List.of(SingleShotStates.SS_CAPTURE_KEY, PhotoStates.PHOTO_IDLE_KEY),
                entered);

        // No review frame or buttons came up, and nothing was opened.
        PostCaptureReview review = host.component(TextureManager.DrawOrder.PICTURE_REVIEW);
        // The four review textures are fetched by field name; getField throws if a name no longer
        // exists.
        for (String part : new String[] {"mFrameTexture", "mAcceptBtn", "mPlayBtn",
                "mDeleteBtn"}) {
            // The field name is the failure message, so a failing check names the texture that
            // showed.
            assertFalse(part, ((Texture) getField(review, part)).isVisible());
        }
        // A null next intent means the capture launched no other activity, such as a viewer.
        assertNull(shadowOf(host.activity()).getNextStartedActivity());
    }
}
