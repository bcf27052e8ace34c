package com.motorola.camera.ui.widgets.gl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.PointF;

import com.motorola.camera.fsm.camera.states.modes.PhotoStates;
import com.motorola.camera.fsm.camera.states.modes.VideoStates;
import com.motorola.camera.ui.widgets.gl.textures.TextTexture;
import com.motorola.camera.ui.widgets.gl.textures.Texture;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import host.AppHost;

/**
 * The recording time and indicators on the running program, while a video records from a long
 * press on the shutter until it stops at its length.
 */
@RunWith(RobolectricTestRunner.class)
public class RecordingCounterTest {
    private AppHost mHost;

    @Test
    public void whileAVideoRecordsTheTimeCountsUpAndTheDotBlinksUntilItStops() {
        mHost = AppHost.start();
        assertTrue(mHost.runUntil(PhotoStates.PHOTO_IDLE_KEY, 10000));
        RecordingCounter counter =
                (RecordingCounter) mHost.component(TextureManager.DrawOrder.RECORDING_COUNTER);
        RecordingIndicator indicator = (RecordingIndicator) mHost.component(
                TextureManager.DrawOrder.RECORDING_INDICATOR);
        TextTexture time = ReflectionHelpers.getField(counter, "mCounter");
        Texture dot = ReflectionHelpers.getField(counter, "mRecInd");
        Texture flash = ReflectionHelpers.getField(indicator, "mIcon");

        // The finger stays on the shutter: the long press records a video.
        PointF shutter = mHost.screenPoint(TextureManager.DrawOrder.SHUTTER_BUTTON);
        // No touchUp follows; the held press is what turns the shot into a recording.
        mHost.touchDown(shutter.x, shutter.y);
        assertTrue(mHost.runUntil(VideoStates.VIDEO_CAPTURING_KEY, 5000));
        // The indicator flashes as the recording is set up; the time shows from 00:00.
        assertTrue(flash.isVisible());
        // All read straight after recording starts, before any frame of the loop below.
        assertEquals("00:00", time.getText());
        assertTrue(time.isVisible());
        assertTrue(dot.isVisible());

        float dimmest = 1f;
        float brightest = 0f;
        // 76 frames of 33 ms is 2508 ms, just past two seconds, so the time reads 00:02. dimmest
        // starts at 1 and brightest at 0 so the first sample replaces both.
        for (int frame = 0; frame < 76; frame++) {
            mHost.run(33);
            dimmest = Math.min(dimmest, dot.getAlpha());
            brightest = Math.max(brightest, dot.getAlpha());
        }
        assertEquals(VideoStates.VIDEO_CAPTURING_KEY, mHost.state());
        assertEquals("00:02", time.getText());
        // The red dot pulses; the indicator flashed once only.
        assertTrue(dimmest + " to " + brightest, brightest - dimmest > .3f);
        // After about 2.5 s the flash has ended, while the dot still pulses.
        assertFalse(flash.isVisible());

        // The recording stops by itself at its length of 7.5 s: the time stops and, with the
        // dot, fades out.
        assertTrue(mHost.runUntil(PhotoStates.PHOTO_IDLE_KEY, 15000));
        // Up to 15 s covers the 7.5 s length from the start of recording.
        String stopped = time.getText();
        // Zero-padded mm:ss strings compare in time order, e.g. "00:08" is after "00:07".
        assertTrue(stopped, stopped.compareTo("00:07") >= 0);
        mHost.run(1500);
        // 1.5 s later the text has not moved on.
        assertEquals(stopped, time.getText());
        assertFalse(time.isVisible());
        assertFalse(dot.isVisible());
    }
}
