package com.motorola.camera.ui.widgets.gl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.PointF;
import android.view.View;

import com.motorola.camera.R;
import com.motorola.camera.fsm.camera.StateKey;
import com.motorola.camera.fsm.camera.states.CameraModeSwitch;
import com.motorola.camera.fsm.camera.states.modes.PhotoStates;
import com.motorola.camera.fsm.camera.states.modes.VideoStates;
import com.motorola.camera.settings.SettingsHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import host.AppHost;

/**
 * A drag across the camera screen switches between photo and video, as the mode slider's buttons
 * do; a drag too short to reach the other mode leaves the camera where it was.
 */
@RunWith(RobolectricTestRunner.class)
public class ModeDragTest {

    @Test
    public void aDragAcrossThePreviewSwitchesTheMode() {
        AppHost host = AppHost.start();
        assertTrue(host.runUntil(PhotoStates.PHOTO_IDLE_KEY, 10000));
        host.run(1000);
        // Above the masks list, which takes the touches on its own strip.
        View preview = host.activity().findViewById(R.id.preview_surface);
        // 30% down the preview and from 20% to 80% across it, so each drag spans 60% of the width.
        float y = preview.getHeight() * 0.3f;
        float left = preview.getWidth() * 0.2f;
        float right = preview.getWidth() * 0.8f;
        PointF shutter = host.screenPoint(TextureManager.DrawOrder.SHUTTER_BUTTON);

        // Right to left: video, where the shutter records.
        host.drag(right, y, left, y);
        assertTrue(host.runUntil(VideoStates.VIDEO_IDLE_KEY, 5000));
        // Mode 1 goes with video idle and mode 0 with photo idle, as the two assertions pair them.
        assertEquals(1, SettingsHelper.getCurrentMode());
        host.run(1500);
        host.tap(shutter.x, shutter.y);
        assertTrue(host.runUntil(VideoStates.VIDEO_CAPTURING_KEY, 5000));
        host.run(1000);
        host.tap(shutter.x, shutter.y);
        assertTrue(host.runUntil(VideoStates.VIDEO_IDLE_KEY, 5000));

        // Left to right: back to photo.
        host.drag(left, y, right, y);
        assertTrue(host.runUntil(PhotoStates.PHOTO_IDLE_KEY, 5000));
        assertEquals(0, SettingsHelper.getCurrentMode());

        // A short drag reaches no other mode: the camera comes back to photo, where the shutter
        // takes a picture.
        List<StateKey> dragged = host.watch(CameraModeSwitch.MODE_DRAG_KEY);
        // Only 30 px, far short of the 60% drags above. The watch shows the drag state was still
        // entered exactly once, so the drag was taken but reached no mode.
        host.drag(right, y, right - 30, y);
        assertEquals(1, dragged.size());
        assertTrue(host.runUntil(PhotoStates.PHOTO_IDLE_KEY, 5000));
        assertEquals(0, SettingsHelper.getCurrentMode());
        host.run(1000);
        host.tap(shutter.x, shutter.y);
        // Only the shot taken here counts toward the single picture.
        assertTrue(host.runUntil(() -> AppHost.pictures().size() == 1, 10000));
    }
}
