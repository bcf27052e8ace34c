package com.motorola.camera.ui.widgets.gl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.PointF;
import android.os.Environment;

import com.motorola.camera.ARselfieApp;
import com.motorola.camera.fsm.camera.states.modes.PhotoStates;
import com.motorola.camera.ui.widgets.gl.textures.TextTexture;
import com.motorola.camera.ui.widgets.gl.textures.Texture;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;

import host.AppHost;

/**
 * The help tooltip of a first use on the running program: shown over the shutter while the
 * camera is idle, until the user dismisses it.
 */
@RunWith(RobolectricTestRunner.class)
public class HelpTooltipsTest {
    /**
     * Read later with a default of true, so a missing key counts as still in first use; only an
     * explicit false passes.
     */
    private static final String FIRST_USE = "com.motorola.camera.first_time_use_face_filters";

    private AppHost mHost;

    @Test
    public void onFirstUseTheTooltipShowsAtIdleUntilGotItDismissesItForGood() {
        mHost = AppHost.start();
        assertTrue(mHost.runUntil(PhotoStates.PHOTO_IDLE_KEY, 10000));
        mHost.run(500);
        HelpTooltips tips = (HelpTooltips) mHost.component(TextureManager.DrawOrder.HELP_TOOLTIPS);
        // These private fields are read by name through reflection, so renaming them breaks this
        // test at run time, not at compile time.
        Texture tooltip = ReflectionHelpers.getField(tips, "mTooltipTexture");
        TextTexture text = ReflectionHelpers.getField(tooltip, "mTextTexture");
        TextTexture action = ReflectionHelpers.getField(tooltip, "mActionTexture");
        assertTrue(tooltip.isVisible());
        assertEquals("Touch and hold to record a video", text.getText());
        assertEquals("GOT IT", action.getText());
        // It points at the shutter from above.
        assertTrue(tooltip.getPostTranslation().y > mHost.component(
                TextureManager.DrawOrder.SHUTTER_BUTTON).getPosition().y);

        // A shot hides it; back at idle it shows again, as the first use goes on.
        PointF shutter = mHost.screenPoint(TextureManager.DrawOrder.SHUTTER_BUTTON);
        mHost.touchDown(shutter.x, shutter.y);
        mHost.touchUp(shutter.x, shutter.y);
        // Checked straight after the touch, without running the host, so the state must leave idle
        // within the touch handling itself.
        assertFalse(mHost.state().equals(PhotoStates.PHOTO_IDLE_KEY));
        assertFalse(tooltip.isVisible());
        assertTrue(mHost.runUntil(PhotoStates.PHOTO_IDLE_KEY, 10000));
        mHost.run(500);
        assertTrue(tooltip.isVisible());

        // "Got it" fades it out and ends the first use, also for later starts.
        Vector3F tooltipPosition = tooltip.getPostTranslation();
        Vector3F actionPosition = action.getPostTranslation();
        // The action's translation is relative to the tooltip, so the two are added to get its
        // world point on the z = 0 plane.
        PointF gotIt = mHost.screenPoint(new Vector3F(tooltipPosition.x + actionPosition.x,
                tooltipPosition.y + actionPosition.y, 0f));
        mHost.tap(gotIt.x, gotIt.y);
        assertFalse(tooltip.isVisible());
        assertFalse(RuntimeEnvironment.getApplication().getSharedPreferences(
                ARselfieApp.SETTINGS_PREF_NAME, Context.MODE_PRIVATE).getBoolean(FIRST_USE, true));
        assertEquals(PhotoStates.PHOTO_IDLE_KEY, mHost.state());

        mHost.tap(shutter.x, shutter.y);
        assertTrue(mHost.runUntil(PhotoStates.PHOTO_IDLE_KEY, 10000));
        mHost.run(500);
        assertFalse(tooltip.isVisible());
        // The program is closed only once both shots are saved.
        for (int waited = 0; pictures() < 2 && waited < 30000; waited += 100) {
            // Up to 300 steps of 100 ms, so at most 30 s; the loop asserts nothing, so a missing
            // file does not fail the test here.
            mHost.run(100);
        }
    }

    private static int pictures() {
        File[] saved = new File(Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_DCIM), "Camera").listFiles(
                        file -> file.getName().endsWith(".jpg"));
        // listFiles returns null when the folder does not exist; that counts as no pictures.
        return saved == null ? 0 : saved.length;
    }
}
