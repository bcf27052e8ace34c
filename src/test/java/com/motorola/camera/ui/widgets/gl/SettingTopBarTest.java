/*
 * Three tests each launch the app through start(), which waits for photo idle plus a settling run.
 * They then read the SettingTopBar component's private button map, top-bar list and drop-down list
 * by reflection. Taps go to a texture by its place inside its list, and the camera's state is
 * checked after each step. Stored values are read straight from the app's preferences file through
 * prefs(), under the setting name plus "." plus the camera id.
 */
package com.motorola.camera.ui.widgets.gl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.util.ReflectionHelpers.getField;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.PointF;

import com.motorola.camera.fsm.camera.StateKey;
import com.motorola.camera.fsm.camera.states.SingleShotStates;
import com.motorola.camera.fsm.camera.states.TopBarStates;
import com.motorola.camera.fsm.camera.states.modes.PhotoStates;
import com.motorola.camera.settings.SettingsManager;
import com.motorola.camera.ui.widgets.gl.textures.ListTexture;
import com.motorola.camera.ui.widgets.gl.textures.ResourceTexture;
import com.motorola.camera.ui.widgets.gl.textures.SettingTopBarButtonTexture;
import com.motorola.camera.ui.widgets.gl.textures.TopBarControlsTexture;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import host.AppHost;

/**
 * The settings top bar on the running program: its buttons open their drop-down lists, and a
 * value picked there goes through the top-bar states to the settings.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingTopBarTest {
    /**
     * The file holding each setting's per-camera value; the tests both seed it and read it back.
     */
    private static final String PREFS = "com.motorola.camera_preferences";
    /** The 3 s timer's top-bar icon (SettingsFactory). */
    private static final int TIMER_3_SEC_ICON = 85;

    @Test
    public void aTimerPickedInTheTopBarTimesTheNextShotForThisSessionOnly() {
        AppHost host = start();
        SettingTopBar bar = host.component(TextureManager.DrawOrder.SETTING_CONTROLS);
        String camera = SettingsManager.getCurrentCameraId();

        // The timer is the one top-bar setting that offers a choice on this camera.
        Map<SettingsManager.Key, SettingTopBarButtonTexture> buttons =
                getField(bar, "mTopBarSettingsList");
        // Comparing as a list checks that the timer is the only key in the map.
        assertEquals(List.of(SettingsManager.TIMER), new ArrayList<>(buttons.keySet()));
        SettingTopBarButtonTexture timer = buttons.get(SettingsManager.TIMER);

        // The button is tapped at its place within the top-bar list; this moves the camera into
        // the top-bar idle state.
        host.tap(getField(bar, "mTopBarTexture"), timer);
        assertEquals(TopBarStates.TOP_BAR_IDLE_KEY, host.state());
        ListTexture dropDown = getField(bar, "mDropDownListTexture");
        List<TopBarControlsTexture> values = getField(bar, "mDropDownList");
        assertTrue(dropDown.isVisible());
        // The drop-down has one entry per timer value.
        assertEquals(SettingsManager.TIMER_VALUES.size(), values.size());

        // 3 s: the preview is updated through the top-bar states, then the camera idles again.
        List<StateKey> entered = host.watch(TopBarStates.TOP_BAR_UPDATE_KEY);
        // Entry 1 is the 3 s value, as the checks on the setting and the icon below confirm.
        host.tap(dropDown, values.get(1));
        assertTrue(host.runUntil(PhotoStates.PHOTO_IDLE_KEY, 3000));
        // The update state is entered exactly once on the way back to idle.
        assertEquals(List.of(TopBarStates.TOP_BAR_UPDATE_KEY), entered);
        assertFalse(dropDown.isVisible());
        assertEquals(SettingsManager.TIMER_3_SEC, SettingsManager.get(SettingsManager.TIMER)
                .getValue().intValue());
        // The pick is also stored under the timer name plus the camera id; the 0 default only
        // matters if the key is missing.
        assertEquals(SettingsManager.TIMER_3_SEC,
                prefs().getInt(SettingsManager.TIMER.mName + "." + camera, 0));
        // The button's icon switches to the 3 s timer's resource.
        assertEquals(TIMER_3_SEC_ICON, ((ResourceTexture) getField(timer, "mIcon")).getResource());

        // The shutter now counts down before the shot.
        PointF shutter = host.screenPoint(TextureManager.DrawOrder.SHUTTER_BUTTON);
        host.tap(shutter.x, shutter.y);
        // The state is read straight after the tap, with no run in between, and is already the
        // timer capture state.
        assertEquals(SingleShotStates.SS_CAPTURE_TIMER_KEY, host.state());
        // 8 s covers the 3 s countdown, the shot and the return to idle.
        assertTrue(host.runUntil(PhotoStates.PHOTO_IDLE_KEY, 8000));

        // The timer holds for a session: the next launch starts without it.
        AppHost again = host.restart();
        assertTrue(again.runUntil(PhotoStates.PHOTO_IDLE_KEY, 10000));
        assertEquals(SettingsManager.TIMER_OFF, SettingsManager.get(SettingsManager.TIMER)
                .getValue().intValue());
        // The value is not merely reset: the per-camera key itself is gone from the file.
        assertFalse(prefs().contains(SettingsManager.TIMER.mName + "." + camera));
    }

    @Test
    public void aSecondTapOnTheOpenSettingClosesItsListUnchanged() {
        AppHost host = start();
        SettingTopBar bar = host.component(TextureManager.DrawOrder.SETTING_CONTROLS);
        Map<SettingsManager.Key, SettingTopBarButtonTexture> buttons =
                getField(bar, "mTopBarSettingsList");
        ListTexture topBar = getField(bar, "mTopBarTexture");
        ListTexture dropDown = getField(bar, "mDropDownListTexture");

        host.tap(topBar, buttons.get(SettingsManager.TIMER));
        assertTrue(dropDown.isVisible());
        // A second tap on the same button while its list is open.
        host.tap(topBar, buttons.get(SettingsManager.TIMER));
        assertTrue(host.runUntil(PhotoStates.PHOTO_IDLE_KEY, 3000));
        assertFalse(dropDown.isVisible());
        // The timer keeps its off value, so closing the list picked nothing.
        assertEquals(SettingsManager.TIMER_OFF, SettingsManager.get(SettingsManager.TIMER)
                .getValue().intValue());
    }

    @Test
    public void aStoredFlashTheCameraDoesNotAllowIsTurnedOffAndNotOffered() {
        // A flash left on by an earlier version of the app, for the front camera that opens.
        prefs().edit().putInt(SettingsManager.FLASH.mName + ".1", SettingsManager.FLASH_ON)
                .commit();
        AppHost host = start();
        // The camera that opens is id "1", the id used in the seeded key.
        assertEquals("1", SettingsManager.getCurrentCameraId());

        assertEquals(SettingsManager.FLASH_OFF, SettingsManager.get(SettingsManager.FLASH)
                .getValue().intValue());
        SettingTopBar bar = host.component(TextureManager.DrawOrder.SETTING_CONTROLS);
        Map<SettingsManager.Key, SettingTopBarButtonTexture> buttons =
                getField(bar, "mTopBarSettingsList");
        // The bar offers no flash button at all.
        assertFalse(buttons.containsKey(SettingsManager.FLASH));
    }

    private static AppHost start() {
        AppHost host = AppHost.start();
        // Up to 10 s of run time for the first photo idle.
        assertTrue(host.runUntil(PhotoStates.PHOTO_IDLE_KEY, 10000));
        // The bar's buttons load on the GL thread after the camera idles.
        host.run(500);
        return host;
    }

    private static SharedPreferences prefs() {
        // Fetched fresh on each call from the Robolectric application, so it also works before
        // AppHost.start, as in the flash test.
        return RuntimeEnvironment.getApplication().getSharedPreferences(PREFS,
                Context.MODE_PRIVATE);
    }
}
